/*
 * Tells a validation-rule field from a data field by a case-insensitive match of the name's ending
 * against a fixed list of suffixes.
 */
package coldfusion.filter;

/**
 * The form fields that carry server-side validation rules for another field rather than data: a
 * field name ending in a rule suffix such as _required, _integer or _cfformemail.
 */
public final class FieldValidator
{
    private static final String[] SUFFIXES = { "_required", "_integer", "_float", "_range", "_date", "_time",
            "_eurodate", "_cfformrequired", "_cfforminteger", "_cfformfloat", "_cfformnumeric", "_cfformrange",
            "_cfformdate", "_cfformusdate", "_cfformeurodate", "_cfformtime", "_cfformcreditcard", "_cfformssn",
            "_cfformsocial_security_number", "_cfformtelephone", "_cfformzipcode", "_cfformemail", "_cfformurl",
            "_cfformboolean", "_cfformuuid", "_cfformguid", "_cfformregex", "_cfformregular_expression",
            "_cfformmaxlength", "_cfformnoblanks" };

    private FieldValidator()
    {
    }

    public static boolean isSpecialValidator(String fieldName)
    {
        // The name is lower-cased first, so Email_CFFORMEMAIL matches _cfformemail.
        String name = fieldName.toLowerCase();
        for (String suffix : SUFFIXES) {
            // The name must be longer than the suffix: "_required" alone is an ordinary field,
            // while "age_required" is a rule for age.
            if (name.endsWith(suffix) && name.length() > suffix.length())
                return true;
        }
        return false;
    }
}
