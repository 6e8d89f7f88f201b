/*
 * Callback that ConfigList calls with itself after each change it reports.
 */
package coldfusion.server;

/**
 * Told after a ConfigList's elements changed.
 */
public interface ConfigListListener
{
    void listModified(ConfigList list);
}
