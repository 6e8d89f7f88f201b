/*
 * Reports an invalid value for one security setting; SecuritySetting catches it, logs it and uses
 * the default instead.
 */
package coldfusion.security.settings;

import coldfusion.runtime.ApplicationException;

/**
 * The security setting {key} is invalid: {reason}.
 */
public class SecuritySettingException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public String key;
    public String reason;

    public SecuritySettingException(String key, String reason) {
        this.key = key;
        this.reason = reason;
    }
}
