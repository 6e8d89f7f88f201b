/*
 * Shared singleton accepting null or a UDFMethod; any other value yields false instead of an
 * exception.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.UDFMethod;

public enum UDFMethodValidator implements Validator {
    INSTANCE;

    @Override
    public boolean validate(Object obj) {
        if(obj != null && !(obj instanceof UDFMethod)) return false;
        return true;
    }
}
