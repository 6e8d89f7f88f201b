/*
 * Walks the alias list from the current monitor settings on every call, so a changed alias list is
 * seen on the next lookup. The first alias whose path matches wins, and a null list or path gives
 * no alias.
 */
package coldfusion.monitor.aliasing;

import coldfusion.monitor.Configuration;

import java.util.List;

/**
 * Finds the monitoring alias of a template among the aliases of the current monitor settings.
 * Template paths compare without regard to case or to the kind of path separator.
 */
public class AliasManager {

    private static final AliasManager instance = new AliasManager();

    public static AliasManager getinstance() {
        return instance;
    }

    public boolean isAliased(String templatePath) {
        return getAliasDetail(templatePath) != null;
    }

    public AliasDetail getAliasDetail(String templatePath) {
        List<AliasDetail> aliases = Configuration.INSTANCE.getMonitorSettings().getAliasList();
        if (aliases == null || templatePath == null) {
            return null;
        }
        // Backslashes become forward slashes on both sides before a case-insensitive compare, so
        // C:\app\Index.cfm matches c:/app/index.cfm.
        String path = templatePath.replace('\\', '/');
        for (AliasDetail d : aliases) {
            if (d.getTemplatePath() != null && d.getTemplatePath().replace('\\', '/').equalsIgnoreCase(path)) {
                return d;
            }
        }
        return null;
    }
}
