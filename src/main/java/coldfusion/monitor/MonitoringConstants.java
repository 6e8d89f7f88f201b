/*
 * Constants and two helpers for the datastore side of monitoring. SCRIPTTOUPDATERMDFROMTMD is
 * built once, when the class loads, by joining one listAppend fragment per list field. The six
 * field names serve both as stored field names and as the script's params keys.
 */
package coldfusion.monitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Names shared by the monitor and its datastore documents: the parameters of the update script
 * that adds a finished thread's data to its request's stored record, that script, and the
 * GraphQL keys lifted out of a call's attributes.
 */
public class MonitoringConstants {

    public static final String TAGLIST = "tag_list";
    public static final String FUNCTIONLIST = "function_list";
    public static final String QUERYLIST = "query_list";
    public static final String EXTERNALSERVICESLIST = "external_services_list";
    public static final String CLOUDSERVICESLIST = "cloud_services_list";
    public static final String GRAPHQLQUERYLIST = "graphql_query_list";

    /** Appends each list given in params to the stored list of the same name. */
    public static final String SCRIPTTOUPDATERMDFROMTMD =
            listAppend(TAGLIST) + listAppend(FUNCTIONLIST) + listAppend(QUERYLIST)
            + listAppend(EXTERNALSERVICESLIST) + listAppend(CLOUDSERVICESLIST) + listAppend(GRAPHQLQUERYLIST);

    /**
     * Unmodifiable, so callers of getGraphQlESKeys share this list but can't change it.
     */
    private static final List<String> GRAPHQL_ES_KEYS = Collections.unmodifiableList(Arrays.asList(
            "operation_name", "operation_type", "endpoint"));

    /**
     * For tag_list, the fragment first sets ctx._source.tag_list to a new ArrayList when it is
     * missing or null, then appends every item of params.tag_list, doing nothing for a null param.
     * Each fragment ends in a space so the joined fragments stay separate statements.
     */
    private static String listAppend(String field) {
        return "if (!ctx._source.containsKey('" + field + "') || ctx._source." + field + " == null) { "
                + "ctx._source." + field + " = new ArrayList() } "
                + "if (params." + field + " != null) { for (def item : params." + field + ") { ctx._source." + field + ".add(item) } } ";
    }

    public static List<String> getGraphQlESKeys() {
        return GRAPHQL_ES_KEYS;
    }

    /**
     * Shortens a text to at most maxLen characters for storing, marking the cut with "...";
     * null stays null and a maxLen of 0 or less leaves the text whole.
     */
    public static String truncateForPersistence(String text, int maxLen) {
        if (text == null || maxLen <= 0 || text.length() <= maxLen) {
            return text;
        }
        // With maxLen of 3 or less there is no room for the marker, so the text is only cut:
        // "abcdef" at 3 gives "abc", while at 5 the longer path keeps two characters and gives
        // "ab...".
        if (maxLen <= 3) {
            return text.substring(0, maxLen);
        }
        return text.substring(0, maxLen - 3) + "...";
    }
}
