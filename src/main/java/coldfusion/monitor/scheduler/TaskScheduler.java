/*
 * Single-instance enum whose getJvm reads two standard system properties on each call, with
 * nothing cached.
 */
package coldfusion.monitor.scheduler;

/**
 * Facts about the running server that monitoring records carry, such as the Java runtime.
 */
public enum TaskScheduler {
    INSTANCE;

    /** The Java runtime as vendor name and version. */
    public String getJvm() {
        // A missing property appears as the text "null", as string concatenation renders it.
        return System.getProperty("java.vm.name") + " " + System.getProperty("java.version");
    }
}
