/*
 * Holds the monitoring configuration as a single enum instance, whose constructor loads the
 * settings and registers the instance with ServiceFactory as the MonitoringService unless one is
 * already set. load() gathers the properties, and load(Properties) parses them into a fresh
 * MonitorSettings and an optional CodeProfilingRecord. Both are swapped in through volatile
 * fields, so readers see either the old or the new whole object. The profiler accessors each read
 * the record field once into a local. The application and datasource sets are filled through their
 * update methods and are left alone by every reload.
 */
package coldfusion.monitor;

import coldfusion.log.CFLogs;
import coldfusion.monitor.aliasing.AliasDetail;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.server.CFService;
import coldfusion.server.MonitoringService;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * The server's monitoring configuration: the MonitorSettings, the code profiler, the datastore
 * address and this instance's identity. It is read at startup from lib/monitoring.properties under
 * the server root or, when that file doesn't exist, from the shipped coldfusion/monitor/
 * monitoring.properties, then from the file named by the system property
 * coldfusion.monitor.settings, if any. It also serves as the server's MonitoringService.
 */
public enum Configuration implements MonitoringService {
    /**
     * The only instance; enum initialisation runs the constructor, and so the first settings load,
     * once, on first use of the class.
     */
    INSTANCE;

    public static final String SETTINGS_RESOURCE = "coldfusion/monitor/monitoring.properties";
    /**
     * System property naming an extra file whose keys are loaded over the base settings, so its
     * value wins for any key both files give.
     */
    public static final String SETTINGS_PROPERTY = "coldfusion.monitor.settings";
    static final String SETTINGS_FILE = "monitoring.properties";

    /**
     * Starts as a plain MonitorSettings so getMonitorSettings never returns null, even before a
     * load succeeds; load(Properties) replaces it whole.
     */
    private volatile MonitorSettings monitorSettings = new MonitorSettings();
    /**
     * Null whenever the profiler is off; isCodeProfilerOn tests exactly that.
     */
    private volatile CodeProfilingRecord codeProfilingRecord;
    private volatile String datastoreUrl;
    private volatile String instanceName;
    private volatile String instanceId;
    private volatile String clusterId;
    private volatile String groupId;
    /**
     * Set only through setPartOfCluster and never from the settings files, so a reload leaves it
     * as it was.
     */
    private volatile boolean partOfCluster;
    /**
     * Wrapped so every add and contains call is synchronized on the set; neither set is ever
     * emptied here.
     */
    private final Set<String> appList = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> dbList = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Loads before registering, so the service handed to ServiceFactory already has its settings;
     * an existing MonitoringService is left in place.
     */
    Configuration() {
        load();
        if (ServiceFactory.getMonitoringService() == null) {
            ServiceFactory.setMonitoringService(this);
        }
    }

    /** Reads the settings files again, as at startup, and applies them. */
    public void load() {
        // If readSettings throws, p stays empty and every key takes its default; if only the extra
        // file fails, the base keys already read are kept.
        Properties p = new Properties();
        try {
            p = CFService.readSettings(SETTINGS_FILE, Configuration.class);
            String file = System.getProperty(SETTINGS_PROPERTY);
            // A missing path or a directory is skipped without a log entry; only a failure reading
            // an existing file is logged.
            if (file != null && new File(file).isFile()) {
                try (InputStream fin = new FileInputStream(file)) {
                    p.load(fin);
                }
            }
        } catch (IOException | ServiceException e) {
            CFLogs.MONITOR_LOG.error("Could not read the monitoring settings", e);
        }
        try {
            load(p);
        } catch (IllegalArgumentException e) {
            // a mistake in the files keeps the settings in force (at startup the defaults), so pages still run
            CFLogs.MONITOR_LOG.error("The monitoring settings were refused: " + e.getMessage());
            // datastoreUrl is still null only when no load has ever reached its assignment, so
            // this all-defaults fallback runs only at startup; a later refused reload keeps the
            // previous settings.
            if (datastoreUrl == null) {
                load(new Properties());
            }
        }
    }

    /**
     * Applies settings in the form of monitoring.properties; keys not given take their defaults.
     */
    public synchronized void load(Properties p) {
        // Everything is built into locals, and every check that can throw comes before the first
        // field is assigned, so a refused Properties leaves the current configuration untouched.
        MonitorSettings s = new MonitorSettings();
        s.setMonitoringEnabled(bool(p, "monitoring.enabled"));
        s.setCfMemoryMonitoringEnabled(bool(p, "monitoring.cfMemoryMonitoring"));
        s.setCfadminMonitoringEnabled(bool(p, "monitoring.cfadminMonitoring"));
        // 2000 applies when the key is missing or blank; a non-numeric value throws and refuses
        // the whole load.
        s.setResponseTimeThreshold(number(p, "monitoring.responseTimeThreshold", 2000));
        s.setIncludeList(list(p, "monitoring.include"));
        s.setExcludeList(list(p, "monitoring.exclude"));
        List<AliasDetail> aliases = new ArrayList<AliasDetail>();
        // Each entry is name|templatePath|params, with params split on ';':
        // "home|/index.cfm|id;lang" gives name home, path /index.cfm and params [id, lang], while
        // "home|/index.cfm" gives no params. Because list() splits on commas, no entry can contain
        // one.
        for (String entry : list(p, "monitoring.aliases")) {
            String[] parts = entry.split("\\|");
            if (parts.length < 2) {
                throw new IllegalArgumentException("Monitoring alias \"" + entry + "\" needs name|templatePath|params");
            }
            String[] params = parts.length > 2 && parts[2].trim().length() > 0 ? parts[2].trim().split(";") : new String[0];
            aliases.add(new AliasDetail(parts[0].trim(), parts[1].trim(), params));
        }
        s.setAliasList(aliases);
        // Marks when this set of settings was built.
        s.setTimeStamp(System.currentTimeMillis());
        MonitorSettings.AdvancedMonitoring a = s.getAdvancedMonitoring();
        // Advanced monitoring is switched by the same monitoring.enabled key as basic monitoring,
        // so the two are always on or off together.
        a.setEnabled(bool(p, "monitoring.enabled"));
        a.setTagMetrics(bool(p, "monitoring.tagMetrics"));
        a.setUdfMetrics(bool(p, "monitoring.udfMetrics"));
        a.setQueryMetrics(bool(p, "monitoring.queryMetrics"));
        a.setExternalServicesMetrics(bool(p, "monitoring.externalServicesMetrics"));
        a.setCloudServiceMetrics(bool(p, "monitoring.cloudServiceMetrics"));
        a.setGraphqlMetrics(bool(p, "monitoring.graphqlMetrics"));
        a.setAiMetrics(bool(p, "monitoring.aiMetrics"));
        a.setAiPersistInputOutput(bool(p, "monitoring.aiPersistInputOutput"));
        a.setAiPersistedStringMaxLength((int) number(p, "monitoring.aiPersistedStringMaxLength", 10000));
        a.setAiRagIngestionMetrics(bool(p, "monitoring.aiRagIngestionMetrics"));
        a.setMetricsCollectionInterval(number(p, "monitoring.metricsCollectionInterval", 60));

        // Stays null unless profiler.enabled is true; the null record is how "profiler off" is
        // represented.
        CodeProfilingRecord record = null;
        if (bool(p, "profiler.enabled")) {
            // The level is trimmed and upper-cased first, so " url " becomes URL; any other word
            // refuses the load.
            String level = p.getProperty("profiler.level", "SERVER").trim().toUpperCase();
            if (!Arrays.asList("SERVER", "APPLICATION", "URL").contains(level)) {
                throw new IllegalArgumentException("Profiling level must be SERVER, APPLICATION or URL, not " + level);
            }
            String id = p.getProperty("profiler.id", "").trim();
            // A blank or missing profiler.id gets a random UUID, so each load of an unnamed
            // session yields a new profile id.
            record = new CodeProfilingRecord(id.isEmpty() ? UUID.randomUUID().toString() : id,
                    level, list(p, "profiler.list"),
                    bool(p, "profiler.memory"), number(p, "profiler.responseTimeThreshold", 0));
        }
        datastoreUrl = p.getProperty("datastore.url", "http://localhost:9200").trim();
        instanceName = p.getProperty("instance.name", "cfusion").trim();
        String id = p.getProperty("instance.id", "").trim();
        // Without instance.id, the id joins the host name and the instance name: host app1 with no
        // instance.name gives "app1:cfusion".
        instanceId = id.isEmpty() ? getServerHostName() + ":" + instanceName : id;
        clusterId = p.getProperty("cluster.id", "").trim();
        groupId = p.getProperty("group.id", "").trim();
        // The settings and the record are assigned only after all parsing has succeeded, so
        // readers never see a partly built MonitorSettings.
        monitorSettings = s;
        codeProfilingRecord = record;
        // Memory tracking is on when either CF memory monitoring or the profiler's memory option
        // asks for it; isMemoryProfilerOn reads the record assigned just above.
        MemoryTrackerProxy.setEnabled(s.isCfMemoryMonitoringEnabled() || isMemoryProfilerOn());
    }

    /**
     * Anything but "true" in any letter case, including a missing key or a misspelling, counts as
     * false instead of refusing the load.
     */
    private static boolean bool(Properties p, String key) {
        return Boolean.parseBoolean(p.getProperty(key, "false").trim());
    }

    /**
     * A missing or blank value gives dflt and "1500" gives 1500, while "15s" throws
     * IllegalArgumentException, which load() logs before keeping the previous settings.
     */
    private static long number(Properties p, String key, long dflt) {
        String v = p.getProperty(key, "").trim();
        if (v.isEmpty()) {
            return dflt;
        }
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Monitoring setting " + key + " is not a number: " + v);
        }
    }

    /**
     * Splits on commas and drops blanks and surrounding spaces: " a, ,b " gives [a, b], and a
     * missing key gives an empty list.
     */
    private static List<String> list(Properties p, String key) {
        List<String> l = new ArrayList<String>();
        for (String v : p.getProperty(key, "").split(",")) {
            if (v.trim().length() > 0) {
                l.add(v.trim());
            }
        }
        return l;
    }

    public MonitorSettings getMonitorSettings() {
        return monitorSettings;
    }

    public boolean isMonitoringEnabled() {
        return monitorSettings.isMonitoringEnabled();
    }

    public void setPartOfCluster(boolean partOfCluster) {
        this.partOfCluster = partOfCluster;
    }

    public boolean isPartOfCluster() {
        return partOfCluster;
    }

    // ----- code profiler

    public boolean isCodeProfilerOn() {
        return codeProfilingRecord != null;
    }

    public CodeProfilingRecord getCodeProfilingRecord() {
        return codeProfilingRecord;
    }

    /** SERVER, APPLICATION or URL; null while the profiler is off. */
    public String getprofilingLevel() {
        // Read once into a local so that a reload between the null check and the getter call can't
        // turn into a null dereference; the other profiler accessors do the same.
        CodeProfilingRecord r = codeProfilingRecord;
        return r != null ? r.getLevel() : null;
    }

    public List<String> getListToProfile() {
        CodeProfilingRecord r = codeProfilingRecord;
        // Returns an empty list rather than null, so callers can iterate without a check.
        return r != null ? r.getList() : Collections.<String>emptyList();
    }

    public boolean isMemoryProfilerOn() {
        CodeProfilingRecord r = codeProfilingRecord;
        return r != null && r.isMemoryProfiling();
    }

    public String getProfileId() {
        CodeProfilingRecord r = codeProfilingRecord;
        return r != null ? r.getProfileId() : null;
    }

    /**
     * A URL to profile matches the request when its path (without query string) is the request's
     * and every parameter it names has the same value in the request's parameters.
     */
    public boolean validateUrlForProfiling(String url, Map paramMap) {
        if (url == null) {
            return false;
        }
        // Entries are tried in order and the first full match wins. For example,
        // "/shop/cart.cfm?step=2&mode" matches the URL "/SHOP/cart.cfm" only when step has the
        // value 2 and mode is present with an empty value.
        for (String entry : getListToProfile()) {
            int q = entry.indexOf('?');
            String path = q == -1 ? entry : entry.substring(0, q);
            // The path is compared ignoring case.
            if (!path.equalsIgnoreCase(url)) {
                continue;
            }
            boolean all = true;
            // An entry without '?' matches on its path alone.
            if (q != -1) {
                for (String pair : entry.substring(q + 1).split("&")) {
                    // Empty pairs, from doubled or trailing '&', are skipped.
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String name = eq == -1 ? pair : pair.substring(0, eq);
                    String value = eq == -1 ? "" : pair.substring(eq + 1);
                    // A parameter may arrive as a String[] of several values or as a single
                    // object, and a match on any one of its values counts; with a null map, every
                    // named parameter fails.
                    Object given = paramMap != null ? paramMap.get(name) : null;
                    String[] values = given instanceof String[] ? (String[]) given
                            : given != null ? new String[] {given.toString()} : new String[0];
                    // Values are compared case-sensitively, unlike the path.
                    if (!Arrays.asList(values).contains(value)) {
                        all = false;
                        break;
                    }
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    // ----- applications and datasources seen by monitored requests

    public boolean checkIfAppExists(String appName) {
        // Exact, case-sensitive lookup; a REST application is found under both its plain name and
        // the "rest:" one.
        return appList.contains(appName);
    }

    /** REST applications are kept under a "rest:" prefix, apart from web applications of the same name. */
    public void updateAppList(String appName, boolean rest) {
        appList.add(appName);
        if (rest) {
            appList.add("rest:" + appName);
        }
    }

    public boolean checkIfDBExists(String dsn) {
        // A null dsn is reported as known, which matches updateDBList never storing null.
        return dsn == null || dbList.contains(dsn);
    }

    public void updateDBList(String dsn) {
        if (dsn != null) {
            dbList.add(dsn);
        }
    }

    // ----- instance identity and datastore

    public String getDatastoreUrl() {
        return datastoreUrl;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getClusterId() {
        return clusterId;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Looked up on every call rather than cached; an unknown host, an IOException subclass, gives
     * "localhost".
     */
    public String getServerHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    /**
     * A running code-profiling session: what it profiles (the whole server, some applications or
     * some URLs), whether it profiles memory, and the response time above which a profiled request
     * is recorded.
     */
    public static class CodeProfilingRecord {
        private final String profileId;
        private final String level;
        /**
         * Kept as the reference passed in, so getListToProfile hands out the same list that
         * load(Properties) built.
         */
        private final List<String> list;
        private final boolean memoryProfiling;
        /**
         * From profiler.responseTimeThreshold, which defaults to 0.
         */
        private final long responseTimeThreshold;

        public CodeProfilingRecord(String profileId, String level, List<String> list, boolean memoryProfiling, long responseTimeThreshold) {
            this.profileId = profileId;
            this.level = level;
            this.list = list;
            this.memoryProfiling = memoryProfiling;
            this.responseTimeThreshold = responseTimeThreshold;
        }

        public String getProfileId() {
            return profileId;
        }

        public String getLevel() {
            return level;
        }

        public List<String> getList() {
            return list;
        }

        public boolean isMemoryProfiling() {
            return memoryProfiling;
        }

        public long getResponseTimeThreshold() {
            return responseTimeThreshold;
        }
    }
}
