/*
 * Static accessors that read server-wide settings from the runtime service, fetched from
 * ServiceFactory on every call, and fall back to defaults when a setting is absent. The file also
 * defines the file-not-found error.
 */
package coldfusion.runtime;

import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

import java.nio.charset.Charset;

/**
 * The runtime service of the server, with the server-wide defaults that the runtime reads
 * statically: the default charset ("defaultCharset", else the JVM's default) and whether long
 * integers are formatted as numbers of double precision ("defaultLongIntegerFormat", default true).
 */
public class RuntimeServiceImpl extends RuntimeService
{
    private static Object setting(String name)
    {
        // Looked up each time and never cached, so a changed setting takes effect at the next
        // call.
        return ServiceFactory.getRuntimeService().getProperty(name);
    }

    public static String getDefaultCharset()
    {
        Object charset = setting("defaultCharset");
        // A missing or empty setting falls back to the canonical name of the JVM's default
        // charset.
        return charset == null || charset.toString().isEmpty() ? Charset.defaultCharset().name() : charset.toString();
    }

    public static boolean getDefaultLongIntegerFormat()
    {
        Object format = setting("defaultLongIntegerFormat");
        // An absent setting means true; otherwise Cast._boolean decides.
        return format == null || Cast._boolean(format);
    }

    /**
     * The file {file} was not found.
     */
    public static class FileNotFoundException extends ApplicationException
    {
        public String file;

        public FileNotFoundException(String file)
        {
            this.file = file;
        }
    }
}
