/*
 * Gives out the per-class ObjectHandler, typed as an Introspectable.
 */
package coldfusion.runtime.java;

/**
 * One ObjectHandler per class, built on first use and kept as long as the class itself (a class
 * value, so classes of an application's loader can still be unloaded).
 */
public final class ReflectionCache
{
    private static final ClassValue<ObjectHandler> handlers = new ClassValue<ObjectHandler>() {
        protected ObjectHandler computeValue(Class<?> type) {
            // Runs on the first get for a class; later gets return the same handler.
            return new ObjectHandler(type);
        }
    };

    private ReflectionCache() {
    }

    public static Introspectable get(Class type) {
        return handlers.get(type);
    }
}
