/*
 * The check that ConsumerValidator runs on each value, in list order, before storing it.
 */
package coldfusion.cloud.validator;

/**
 * Checks one configuration field value. An implementation either returns false for a value it
 * rejects or throws FieldValidationFailedException with a message that names the field.
 */
public interface Validator<T> {

    boolean validate(T obj);
}
