/*
 * Checks that a field value converts to an int inside an optional inclusive range, where either
 * bound may be null for an open side. Only null is skipped, so a blank string is passed to
 * Cast._int rather than accepted. A conversion failure gets the same range message as an
 * out-of-range value.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.Objects;

public class IntegerRangeValidator implements Validator {

    String fieldName;
    Integer minRange;
    Integer maxRange;

    public boolean validate(Object obj) {
        if(Objects.isNull(obj)) {
            return true;
        }

        // an open side leaves its bound out of the message
        String key = maxRange == null ? "RANGE_MIN_VALIDATION_ERROR" : minRange == null ? "RANGE_MAX_VALIDATION_ERROR" : "INTEGER_RANGE_VALIDATION_ERROR";

        try {
            int val = Cast._int(obj);
            // With minRange 1 and maxRange 10, 10 passes and 11 fails.
            if ((minRange != null && val < minRange) || (maxRange != null && val > maxRange)) {
                throw new FieldValidationFailedException(RB.getString(IntegerRangeValidator.class, key, obj,fieldName, minRange, maxRange));
            }
        }catch (ClassCastException | Cast.NumberConversionException | Cast.OutOfBoundsException ex){
           throw  new FieldValidationFailedException(RB.getString(IntegerRangeValidator.class, key, obj,fieldName, minRange, maxRange), ex);
        }

        return true;
    }


    public IntegerRangeValidator(String fieldName, Integer minRange, Integer maxRange) {
        this.fieldName = fieldName;
        this.minRange = minRange;
        this.maxRange = maxRange;
    }
}
