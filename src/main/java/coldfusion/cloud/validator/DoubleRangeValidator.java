/*
 * Checks that a field value converts to a double inside an optional range, where a null minimum or
 * maximum leaves that side open; null and blank strings pass. The message key is chosen up front
 * from which bounds are set. That key is used both for out-of-range values and for values
 * Cast._double cannot convert.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.Objects;

public class DoubleRangeValidator implements Validator {
    private final String fieldName;
    private final Double minRange;
    private final Double maxRange;

    public DoubleRangeValidator(String fieldName, Double minRange, Double maxRange) {
        this.fieldName = fieldName;
        this.minRange = minRange;
        this.maxRange = maxRange;
    }

    public boolean validate(Object obj) {
        if(Objects.isNull(obj) || obj instanceof String && ((String) obj).trim().isEmpty()) {
            return true;
        } else {
            // an open side leaves its bound out of the message
            String key = maxRange == null ? "RANGE_MIN_VALIDATION_ERROR" : minRange == null ? "RANGE_MAX_VALIDATION_ERROR" : "INTEGER_RANGE_VALIDATION_ERROR";
            try {
                double val = Cast._double(obj);
                // Bounds are inclusive: with minRange 0.0 and maxRange 1.5, 1.5 passes and 1.6
                // fails. If both bounds are null no number fails here, though a non-numeric value
                // still does.
                if (minRange != null && val < minRange || maxRange != null && val > maxRange) {
                    throw new FieldValidationFailedException(RB.getString(DoubleRangeValidator.class, key, obj, fieldName, minRange, maxRange));
                }
            } catch (Cast.NumberConversionException e) {
                throw new FieldValidationFailedException(RB.getString(DoubleRangeValidator.class, key, obj, fieldName, minRange, maxRange), e);
            }
        }
        return true;
    }
}
