/*
 * Validates a scan request's JSON once, in the constructor, and exposes the result as final fields
 * and unmodifiable lists. Scalars are read by setting, with a fallback. Path-like values are read
 * by list, from an array or a ';' string. Any bad value stops construction with an
 * IllegalArgumentException naming the setting, so no partly built config escapes.
 */
package coldfusion.securityanalyzer;

import coldfusion.util.RB;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The settings of one scan, read from the JSON object of the request: path (the files and folders
 * to scan, an array or a ';'-separated list), rules (the rule keys to run; all when left out),
 * priority (the lowest rule priority to run, 1 to 3; 1 when left out), type (the findings to keep:
 * all, error or warning), recurse (into subfolders; true), threadcount (files parsed at once; 1),
 * logcode (log each finding's source lines; false) and exclude (files and folders to skip).
 */
public class SecurityAnalyzerConfig
{
    /**
     * Upper bound for threadcount; 0 and 17 are both rejected.
     */
    private static final int MAX_THREADS = 16;

    private final List<String> paths;
    private final List<String> ruleslist;
    private final int priority;
    private final String type;
    private final boolean recurse;
    private final int threadcount;
    private final boolean logcode;
    private final List<String> excludes;

    /** Reads the settings; a setting of the wrong form throws IllegalArgumentException naming it. */
    public SecurityAnalyzerConfig(JsonObject settings)
    {
        paths = list(settings, SecurityAnalyzerConstants.FILEPATH);
        // path is the only required setting, and a value of only blanks such as " ; " counts as
        // missing.
        if (paths.isEmpty())
            throw invalid(SecurityAnalyzerConstants.FILEPATH);
        List<String> rules = new ArrayList<String>();
        if (settings.has(SecurityAnalyzerConstants.RULES)) {
            for (String rule : list(settings, SecurityAnalyzerConstants.RULES)) {
                // Keys are matched lower-cased, so "ABC" and "abc" name the same rule, and the
                // stored list holds the lower-case form. The error message quotes the key as
                // given.
                String key = rule.toLowerCase(Locale.ROOT);
                if (!SecurityAnalyzerConstants.RULESSET.contains(key))
                    throw new IllegalArgumentException(RB.getString(SecurityAnalyzerConfig.class, "UnknownRule", rule));
                rules.add(key);
            }
        } else {
            // Without a rules setting every known rule runs, while an explicit empty value runs
            // none.
            rules.addAll(SecurityAnalyzerConstants.RULESSET);
        }
        ruleslist = Collections.unmodifiableList(rules);
        // Parsed first and then range-checked, so a non-number and an out-of-range number are both
        // rejected.
        priority = setting(settings, SecurityAnalyzerConstants.PRIORITY, SecurityAnalyzerConstants.PRIORITY1, settings::getInt);
        if (priority < SecurityAnalyzerConstants.PRIORITY1 || priority > SecurityAnalyzerConstants.PRIORITY3)
            throw invalid(SecurityAnalyzerConstants.PRIORITY);
        // Lower-cased before the check, so the case in the request doesn't matter, and the stored
        // type is the lower-case form.
        type = settings.optString(SecurityAnalyzerConstants.RULETYPE, SecurityAnalyzerConstants.RULETYPEALL).toLowerCase(Locale.ROOT);
        if (!type.equals(SecurityAnalyzerConstants.RULETYPEALL) && !type.equals(SecurityAnalyzerConstants.RULETYPEERROR)
                && !type.equals(SecurityAnalyzerConstants.RULETYPEWARNING))
            throw invalid(SecurityAnalyzerConstants.RULETYPE);
        recurse = setting(settings, SecurityAnalyzerConstants.RECURSE, true, settings::getBoolean);
        threadcount = setting(settings, SecurityAnalyzerConstants.THREADCOUNT, 1, settings::getInt);
        if (threadcount < 1 || threadcount > MAX_THREADS)
            throw invalid(SecurityAnalyzerConstants.THREADCOUNT);
        logcode = setting(settings, SecurityAnalyzerConstants.LOGCODE, false, settings::getBoolean);
        // Optional: absent or null gives an empty list.
        excludes = list(settings, SecurityAnalyzerConstants.EXCLUDE);
    }

    private static IllegalArgumentException invalid(String setting)
    {
        return new IllegalArgumentException(RB.getString(SecurityAnalyzerConfig.class, "InvalidSetting", setting));
    }

    /** The setting as get reads it, or fallback when it is left out or null ("priority": "high" throws). */
    private static <T> T setting(JsonObject settings, String key, T fallback, java.util.function.Function<String, T> get)
    {
        // A missing key and an explicit JSON null both yield the fallback.
        if (settings.isNull(key))
            return fallback;
        // Any runtime failure of the getter, such as text where a number is expected, becomes the
        // InvalidSetting error for the key.
        try {
            return get.apply(key);
        } catch (RuntimeException e) {
            throw invalid(key);
        }
    }

    /** The entries of a setting given as an array or as a ';'-separated string; empty ones are dropped. */
    private static List<String> list(JsonObject settings, String key)
    {
        List<String> result = new ArrayList<String>();
        // A missing key or JsonObject.NULL gives an empty list, while a number, boolean or object
        // is rejected.
        Object value = settings.opt(key);
        if (value instanceof JsonArray) {
            JsonArray array = (JsonArray) value;
            // Each entry is trimmed and blanks are dropped: [" a ", ""] gives [a].
            for (int i = 0; i < array.length(); i++)
                add(result, array.optString(i));
        } else if (value instanceof String) {
            // Example: "src/a.cfm; ;lib" gives [src/a.cfm, lib].
            for (String entry : ((String) value).split(";"))
                add(result, entry);
        } else if (value != null && value != JsonObject.NULL) {
            throw invalid(key);
        }
        return Collections.unmodifiableList(result);
    }

    private static void add(List<String> list, String entry)
    {
        if (entry != null && !entry.trim().isEmpty())
            list.add(entry.trim());
    }

    public List<String> getPaths()
    {
        return paths;
    }

    public List<String> getRuleslist()
    {
        return ruleslist;
    }

    public int getPriority()
    {
        return priority;
    }

    public String getType()
    {
        return type;
    }

    public boolean isRecurse()
    {
        return recurse;
    }

    public int getThreadcount()
    {
        return threadcount;
    }

    public boolean isLogcode()
    {
        return logcode;
    }

    public List<String> getExcludes()
    {
        return excludes;
    }
}
