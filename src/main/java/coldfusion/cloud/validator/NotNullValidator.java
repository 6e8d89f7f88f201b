/*
 * A stateless single instance that checks a configuration value is present.
 */
package coldfusion.cloud.validator;

/**
 * Rejects null. It holds no field name, so it answers false and the caller reports the field.
 */
public enum NotNullValidator implements Validator {
    INSTANCE;

    @Override
    public boolean validate(Object obj) {
        return obj != null;
    }
}
