/*
 * Callback that ConfigMap calls with itself after each change; ServiceBase implements it to store
 * its settings.
 */
package coldfusion.server;

/**
 * Told after a ConfigMap's entries changed.
 */
public interface ConfigMapListener
{
    void mapModified(ConfigMap map);
}
