/*
 * One setting's secure and current values, kept together for comparison.
 */
package coldfusion.security;

import java.util.Objects;

/**
 * One setting the secure profile governs: its name, the value the secure profile sets and the
 * value in force.
 */
public record SecureProfileSetting(String name, Object secureValue, Object currentValue) {

    /**
     * Compares string forms, so the Integer 5 and the String "5" count as equal.
     */
    public boolean isSecure() {
        return Objects.equals(String.valueOf(secureValue), String.valueOf(currentValue));
    }
}
