package coldfusion.runtime;

/**
 * Marks a value that is invoked rather than copied, such as a function or a method reference;
 * duplicate() returns such a value itself.
 */
public interface Invokable {
}
