/*
 * Checks that a field value converts to an int greater than zero, and lets null and blank strings
 * pass untouched. A value from Cast._int that is zero or negative fails. So does a value Cast
 * cannot convert or one outside the int range, all with one message.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.Objects;

public class CFPositiveIntegerValidator implements Validator {
    private String fieldName;

    public CFPositiveIntegerValidator(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean validate(Object obj) {
        try {
            if(Objects.isNull(obj) || obj instanceof String && ((String) obj).trim().length() == 0) {
                return true;
            }
            int value = Cast._int(obj);
            // Unlike the non-negative checks, 0 fails here.
            if(value <= 0) {
                throw new FieldValidationFailedException(RB.getString(CFPositiveIntegerValidator.class, "POSITIVE_INTEGER_VALUE_VALIDATION_ERROR", fieldName, obj));
            }
        } catch (Cast.NumberConversionException | Cast.OutOfBoundsException e) {
            throw new FieldValidationFailedException(RB.getString(CFPositiveIntegerValidator.class, "POSITIVE_INTEGER_VALUE_VALIDATION_ERROR", fieldName, obj), e);
        }
        return true;
    }
}
