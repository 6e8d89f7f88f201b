/*
 * Checks that a field value converts to a non-negative int, and treats null and blank strings as
 * absent and valid. The value is converted with Cast._int. A conversion failure, an out-of-bounds
 * failure and a negative value are all reported with the same message.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.Objects;

public class CFNonNegativeIntegerValidator implements Validator {
    private String fieldName;

    public CFNonNegativeIntegerValidator(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean validate(Object obj) {
        try {
            if(Objects.isNull(obj) || obj instanceof String && ((String) obj).trim().length() == 0) {
                return true;
            }
            // Zero is accepted, while "-3" converts to -3 and fails.
            int value = Cast._int(obj);
            if(value < 0) {
                throw new FieldValidationFailedException(RB.getString(CFNonNegativeIntegerValidator.class, "INTEGER_VALUE_VALIDATION_ERROR", fieldName, obj));
            }
        } catch (Cast.NumberConversionException | Cast.OutOfBoundsException e) {
            throw new FieldValidationFailedException(RB.getString(CFNonNegativeIntegerValidator.class, "INTEGER_VALUE_VALIDATION_ERROR", fieldName, obj), e);
        }
        return true;
    }
}
