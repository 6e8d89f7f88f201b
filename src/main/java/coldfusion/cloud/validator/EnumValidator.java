/*
 * Checks that a field value, once converted to text with Cast._String, is one of a fixed set of
 * allowed strings; null passes. A miss throws with the allowed values sorted and joined by commas.
 * A value that cannot become text throws a wrong-type message.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.Set;
import java.util.stream.Collectors;

public class EnumValidator implements Validator {
    Set<String> allowedValues;
    String fieldName;

    public EnumValidator(Set<String> allowedValues, String fieldName) {
        this.allowedValues = allowedValues;
        this.fieldName = fieldName;
    }

    public boolean validate(Object obj) {
        try{
            if (obj == null) {
                return true;
            } else {
                String val = Cast._String(obj);
                // Matching goes through the set's contains, with no trimming or case folding here.
                // Unlike the other validators a blank string is not skipped, so it fails unless
                // the set holds it.
                if(!allowedValues.contains(val)) {
                    String validValues = allowedValues.stream()
                            .sorted()
                            .collect(Collectors.joining(", "));
                    // Blank and whitespace-only values get their own message key.
                    String key = val.trim().isEmpty() ? "ENUM_EMPTY_VALUE_VALIDATION_ERROR" : "ENUM_VALUE_VALIDATION_ERROR";
                    throw new FieldValidationFailedException(RB.getString(EnumValidator.class, key, val, fieldName, validValues));
                }
            }
        } catch (ClassCastException | coldfusion.runtime.CfJspPage.ComplexObjectException ex) {
            // a value that has no text (a list, a struct) is of the wrong type
            throw new FieldValidationFailedException("Incorrect type for field name " + fieldName, ex);
        }
        return true;
    }
}
