/*
 * Scans lib/updates under the given root with one regular expression and caches the resulting
 * level string in a map shared by all threads.
 */
package coldfusion.server;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The update level of an installation: the highest level among the update packages installed in
 * its lib/updates folder, whose files are named hf-&lt;version&gt;-&lt;level&gt;.jar (such as
 * hf-2025-00003.jar for update 3); "0" when none is installed. The answer is kept per root
 * folder until asked to reload.
 */
public final class UpdateUtil
{
    /**
     * 0* drops leading zeros and \d{1,9} keeps the rest, at most nine digits, so parseInt can't
     * overflow; hf-2025-00003.jar gives 3, hf-2025-00000.jar backtracks to the last 0 and gives 0,
     * and the version part may not contain a hyphen.
     */
    private static final Pattern UPDATE_FILE = Pattern.compile("hf-[^-]+-0*(\\d{1,9})\\.jar", Pattern.CASE_INSENSITIVE);
    /**
     * Keyed by root exactly as given: ConcurrentHashMap rejects a null root with
     * NullPointerException, and two spellings of one folder are cached separately.
     */
    private static final Map<String, String> levels = new ConcurrentHashMap<>();

    private UpdateUtil()
    {
    }

    public static String getUpdateLevel(String root)
    {
        return getUpdateLevel(root, false);
    }

    public static String getUpdateLevel(String root, boolean reload)
    {
        if (!reload) {
            String known = levels.get(root);
            if (known != null)
                return known;
        }
        int level = 0;
        // A missing or unreadable folder makes listFiles return null, which gives 0.
        File[] files = new File(new File(root, "lib"), "updates").listFiles();
        if (files != null) {
            for (File f : files) {
                Matcher m = UPDATE_FILE.matcher(f.getName());
                if (m.matches())
                    level = Math.max(level, Integer.parseInt(m.group(1)));
            }
        }
        String result = String.valueOf(level);
        // Stored even after a reload, including a 0 from a missing folder, so a later install is
        // only seen when reload is true; concurrent scans may overlap, and the last put wins.
        levels.put(root, result);
        return result;
    }
}
