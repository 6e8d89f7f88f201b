/*
 * Accepts a field value only if it is a whole number of at least 1, and optionally no more than a
 * fixed maximum; null and blank strings pass. validate first skips absent values.
 * toStrictPositiveInt then converts Numbers through their double value and Strings by parsing, and
 * checkUpperLimit applies the maximum. A value below 1 or of the wrong form throws through fail,
 * while one over the maximum throws a range message naming 1 and the maximum.
 */
package coldfusion.cloud.validator;

import coldfusion.util.RB;

import java.util.Objects;

public class CFStrictPositiveIntegerValidator implements Validator<Object> {

    private static final int MIN_POSITIVE_VALUE = 1;

    private final String fieldName;
    /**
     * Null means no upper limit, which the one-argument constructor sets through the private
     * constructor.
     */
    private final Integer maxValue;

    public CFStrictPositiveIntegerValidator(final String fieldName) {
        this(fieldName, null);
    }

    public CFStrictPositiveIntegerValidator(final String fieldName, final int maxValue) {
        this(fieldName, Integer.valueOf(maxValue));
    }

    private CFStrictPositiveIntegerValidator(final String fieldName, final Integer maxValue) {
        this.fieldName = fieldName;
        this.maxValue = maxValue;
    }


    @Override
    public boolean validate(final Object obj) {
        if (isNullOrBlank(obj)) return true;

        final int value = toStrictPositiveInt(obj);

        checkUpperLimit(value, obj);

        return true;
    }

    private static boolean isNullOrBlank(final Object obj) {
        return Objects.isNull(obj) || (obj instanceof String && ((String) obj).trim().isEmpty());
    }

    /**
     * Any type other than Number or String, such as a Boolean, fails. The return after fail is
     * never reached because fail always throws.
     */
    private int toStrictPositiveInt(final Object obj) {
        if (obj instanceof Number) {
            return fromDouble(((Number) obj).doubleValue(), obj);
        }

        if (obj instanceof String) {
            return fromString((String) obj, obj);
        }

        fail(obj);
        return 0;
    }

    private int fromDouble(final double value, final Object obj) {
        // Rejects NaN and infinities, fractions such as 2.5, values under 1 and values above
        // Integer.MAX_VALUE, so the cast below never truncates or overflows; 3.0 passes as 3.
        final boolean invalid =
                !Double.isFinite(value)
                        || value != Math.floor(value)
                        || value < MIN_POSITIVE_VALUE
                        || value > Integer.MAX_VALUE;

        if (invalid) fail(obj);

        return (int) value;
    }

    private int fromString(final String s, final Object obj) {
        final String trimmed = s.trim();

        try {
            // Plain integer text like "42" is parsed directly. Text that is not an int, such as
            // "3.0", "1e3" or "99999999999", falls back to double parsing, where 3.0 and 1000 pass
            // and the too-large value fails.
            final int value = Integer.parseInt(trimmed);
            if (value < MIN_POSITIVE_VALUE) fail(obj);
            return value;
        } catch (final NumberFormatException ignored) {
            try {
                final double d = Double.parseDouble(trimmed);
                return fromDouble(d, obj);
            } catch (final NumberFormatException ex) {
                fail(obj);
                return 0;
            }
        }
    }

    private void checkUpperLimit(final int value, final Object obj) {
        // value is already at least 1 here, so only the upper side needs checking.
        if (maxValue != null && value > maxValue) {
            throw new FieldValidationFailedException(
                    RB.getString(
                            CFStrictPositiveIntegerValidator.class,
                            "INTEGER_RANGE_VALIDATION_ERROR",
                            obj,
                            fieldName,
                            MIN_POSITIVE_VALUE,
                            maxValue));
        }
    }

    private void fail(final Object obj) {
        throw new FieldValidationFailedException(
                RB.getString(
                        CFStrictPositiveIntegerValidator.class,
                        "STRICT_POSITIVE_INTEGER_VALUE_VALIDATION_ERROR",
                        fieldName,
                        obj));
    }
}
