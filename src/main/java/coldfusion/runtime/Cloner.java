/*
 * Copies any Cloneable by reflection, calling its public clone method. Reflection failures are
 * turned into the exceptions a direct call would throw.
 */
package coldfusion.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls the public clone() of any Cloneable value (StructCopy and SetCopy on maps and sets of
 * other classes).
 */
public final class Cloner
{
    private Cloner()
    {
    }

    /**
     * @throws CloneNotSupportedException when the class has no public clone() or refuses to be
     * cloned
     */
    public static Object clone(Cloneable value) throws CloneNotSupportedException
    {
        try {
            // getMethod finds only public methods, so a class that relies on the protected
            // Object.clone fails here and gets a CloneNotSupportedException naming it.
            Method clone = value.getClass().getMethod("clone");
            return clone.invoke(value);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            CloneNotSupportedException failure = new CloneNotSupportedException(value.getClass().getName());
            failure.initCause(e);
            throw failure;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Unwraps the exception thrown inside clone. Its own CloneNotSupportedException and
            // unchecked exceptions are rethrown unchanged; anything else, errors included, is
            // wrapped in an IllegalStateException.
            if (cause instanceof CloneNotSupportedException) {
                throw (CloneNotSupportedException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}
