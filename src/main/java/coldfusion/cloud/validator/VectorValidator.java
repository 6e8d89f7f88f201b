/*
 * Shared validator that accepts null or a non-empty Array whose items are all Numbers, returning
 * false for anything else.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Array;

public enum VectorValidator implements Validator {
    INSTANCE;

    @Override
    public boolean validate(Object object) {
        if (object == null) {
            return true;
        }
        return isVectorArray(object);
    }

    private boolean isVectorArray(Object object) {
        if (object instanceof Array array) {
            // An empty array fails, since allMatch alone would pass it.
            return !array.isEmpty() && array.stream().allMatch(item -> item instanceof Number);
        }
        return false;
    }
}
