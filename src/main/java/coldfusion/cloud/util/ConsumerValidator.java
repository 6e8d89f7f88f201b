/*
 * Pairs a setter with a list of validators, so a configuration value is stored on a target only
 * after every validator accepts it.
 */
package coldfusion.cloud.util;

import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.cloud.validator.Validator;
import coldfusion.util.RB;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * One configuration field: the validators its value must pass and the setter that stores it on the
 * target object.
 */
public class ConsumerValidator<T> {

    /**
     * Called only after all validators pass, with the value passed to accept, unconverted.
     */
    private final BiConsumer<T, Object> consumer;
    /**
     * Run in list order. An empty list lets every value through, null included.
     */
    private final List<? extends Validator> validators;

    public ConsumerValidator(BiConsumer<T, Object> consumer, List<? extends Validator> validators) {
        this.consumer = consumer;
        this.validators = validators;
    }

    /**
     * Runs the validators in order and then the setter. A validator that answers false, rather than
     * throwing its own message, fails with a message naming the field.
     */
    @SuppressWarnings("unchecked")
    public void accept(String field, T target, Object value) {
        for (Validator validator : validators) {
            if (!validator.validate(value)) {
                // The message is looked up under INVALID_FIELD_VALUE with the field name and value
                // as arguments. The setter is skipped, so the target keeps whatever it held for
                // this field.
                throw new FieldValidationFailedException(RB.getString(ConsumerValidator.class, "INVALID_FIELD_VALUE", field, value));
            }
        }
        consumer.accept(target, value);
    }
}
