package coldfusion.runtime;

/**
 * A source of values that a loop or a member function walks one by one.
 */
public interface CFIterable<T> extends Iterable<T> {
}
