/*
 * Loads settings into the Configuration.INSTANCE singleton and checks the MonitorSettings and
 * profiler values derived from them. Each load starts from the shipped defaults in
 * SETTINGS_RESOURCE, overlaid with the test's own properties. The singleton keeps its state
 * between tests, so after each test the shipped settings are loaded again.
 */
package coldfusion.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Properties;

class MonitorSettingsTest
{
    /**
     * The second load overrides keys set by the first, so only the given text differs from the
     * defaults. Properties.load throws NullPointerException on a null stream, so the resource must
     * be on the classpath.
     */
    private static Properties settings(String text) throws Exception
    {
        Properties p = new Properties();
        try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream(Configuration.SETTINGS_RESOURCE)) {
            p.load(in);
        }
        p.load(new StringReader(text));
        return p;
    }

    @AfterEach
    void restoreShippedSettings() throws Exception
    {
        Configuration.INSTANCE.load(settings(""));
    }

    @Test
    void settingsAsConfigurationGivesThem() throws Exception
    {
        // as shipped, monitoring is off
        assertFalse(Configuration.INSTANCE.isMonitoringEnabled());

        // The exclude list is split on commas with the spaces trimmed. An alias reads as
        // name|path|parameters, and its parameters are split on semicolons, so id;mode gives two.
        Configuration.INSTANCE.load(settings("monitoring.enabled=true\nmonitoring.responseTimeThreshold=500\n"
                + "monitoring.include=/app/x.cfm\nmonitoring.exclude=/app/ , /admin/\nmonitoring.queryMetrics=true\n"
                + "monitoring.aliases=orders|/app/orders.cfm|id;mode\n"));
        MonitorSettings s = Configuration.INSTANCE.getMonitorSettings();
        assertTrue(s.isMonitoringEnabled());
        assertEquals(500, s.getResponseTimeThreshold());
        assertEquals(Arrays.asList("/app/", "/admin/"), s.getExcludeList());
        assertEquals("orders", s.getAliasList().get(0).getAliasName());
        assertEquals(2, s.getAliasList().get(0).getParameters().length);
        assertTrue(s.getAdvancedMonitoring().isQueryMetrics());
        assertFalse(s.getAdvancedMonitoring().isTagMetrics());
        // Keys that are not set keep their shipped values.
        assertEquals(10000, s.getAdvancedMonitoring().getAiPersistedStringMaxLength());
        assertFalse(Configuration.INSTANCE.isCodeProfilerOn());
    }

    @Test
    void codeProfilerOverridesTheStoredFlags() throws Exception
    {
        // Turning the profiler on also turns on tag, query and AI metrics and GC metrics, although
        // none of them is set here. The level given as url is reported in upper case.
        Configuration.INSTANCE.load(settings("monitoring.enabled=true\nprofiler.enabled=true\nprofiler.level=url\n"
                + "profiler.list=http://localhost/app/a.cfm?id=7\nprofiler.responseTimeThreshold=100\n"));
        MonitorSettings.AdvancedMonitoring a = Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring();
        assertTrue(Configuration.INSTANCE.isCodeProfilerOn());
        assertTrue(a.isTagMetrics() && a.isQueryMetrics() && a.isAiMetrics());
        assertTrue(Configuration.INSTANCE.getMonitorSettings().getBasicMonitoring().isGcmetrics());
        assertFalse(a.isJitMetrics()); // not overridden
        assertEquals("URL", Configuration.INSTANCE.getprofilingLevel());
        assertEquals(100, Configuration.INSTANCE.getCodeProfilingRecord().getResponseTimeThreshold());
        // A profiled URL matches only a request whose query parameters carry the same values, so
        // id=7 matches and id=8 does not.
        assertTrue(Configuration.INSTANCE.validateUrlForProfiling("http://localhost/app/a.cfm",
                java.util.Map.of("id", new String[] {"7"})));
        assertFalse(Configuration.INSTANCE.validateUrlForProfiling("http://localhost/app/a.cfm",
                java.util.Map.of("id", new String[] {"8"})));
    }

    @Test
    void mistakesInTheSettingsAreRefused() throws Exception
    {
        // An unknown level, a threshold that is not a number and an alias without its fields each
        // throw, and the settings already in force stay as they were.
        assertThrows(IllegalArgumentException.class,
                () -> Configuration.INSTANCE.load(settings("profiler.enabled=true\nprofiler.level=everything\n")));
        assertThrows(IllegalArgumentException.class,
                () -> Configuration.INSTANCE.load(settings("monitoring.responseTimeThreshold=2s\n")));
        assertThrows(IllegalArgumentException.class,
                () -> Configuration.INSTANCE.load(settings("monitoring.aliases=orders\n")));
        // the settings in force are kept
        assertFalse(Configuration.INSTANCE.isMonitoringEnabled());
        // a mistake in the settings file, read as at startup, is logged, not thrown
        java.nio.file.Path file = java.nio.file.Files.createTempFile("monitoring", ".properties");
        java.nio.file.Files.writeString(file, "monitoring.enabled=true\nmonitoring.responseTimeThreshold=2s\n");
        // A load without arguments reads the file named by this property; the finally block clears
        // it so that later loads read the defaults.
        System.setProperty(Configuration.SETTINGS_PROPERTY, file.toString());
        try {
            Configuration.INSTANCE.load();
        } finally {
            System.clearProperty(Configuration.SETTINGS_PROPERTY);
        }
        assertFalse(Configuration.INSTANCE.isMonitoringEnabled());
    }
}
