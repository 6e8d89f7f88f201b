/*
 * Checks that a field value is a non-negative number, and lets null and blank strings pass. Any
 * other value is converted with Cast._double. A negative result or a failed conversion throws
 * FieldValidationFailedException with the same message, so validate either returns true or throws.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.Objects;

public class CFNonNegativeDoubleValidator implements Validator {
    private String fieldName;

    public CFNonNegativeDoubleValidator(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean validate(Object obj) {
        try {
            if(Objects.isNull(obj) || obj instanceof String && ((String) obj).trim().length() == 0) {
                return true;
            }
            double value = Cast._double(obj);
            // Zero passes: -0.5 is rejected but 0 is not.
            if(value < 0) {
                throw new FieldValidationFailedException(RB.getString(CFNonNegativeDoubleValidator.class, "NON_NEGATIVE_NUMBER_VALIDATION_ERROR", fieldName, obj));
            }
        } catch (Cast.NumberConversionException e) {
            throw new FieldValidationFailedException(RB.getString(CFNonNegativeDoubleValidator.class, "NON_NEGATIVE_NUMBER_VALIDATION_ERROR", fieldName, obj), e);
        }
        return true;
    }
}
