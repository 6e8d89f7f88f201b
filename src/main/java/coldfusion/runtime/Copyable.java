/*
 * Lets any copyable runtime value be cloned through a public clone() call, whatever its class.
 */
package coldfusion.runtime;

/**
 * A value whose clone is public, so that callers can copy it without knowing its class.
 */
public interface Copyable extends Cloneable {

    Object clone();
}
