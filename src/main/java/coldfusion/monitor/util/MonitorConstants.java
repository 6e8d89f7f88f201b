/*
 * Two fixed, unmodifiable name sets; code that tests membership must use the exact spelling and
 * case listed.
 */
package coldfusion.monitor.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Names the monitor treats specially: the tags that reach outside services (their attributes are
 * recorded and their time counts as external-service overhead) and the file functions that are
 * reported together as one cffile external service.
 */
public class MonitorConstants {

    /**
     * Lookups in these HashSets are case-sensitive, so a tag name must be lowercase, as listed, to
     * match.
     */
    public static final Set<String> TAGS_WITH_ATTRIBUTES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "cfhttp", "cffile", "cfftp", "cfmail", "cfpop", "cfimap", "cfldap", "cfinvoke", "cfobject",
            "cffeed", "cfdirectory", "cfcontent", "cftransaction")));

    /**
     * Function names match only in the mixed case listed; "fileread" would not be found.
     */
    public static final Set<String> FUNCTIONS_FOR_EXTERNAL_SERVICES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "FileRead", "FileReadBinary", "FileReadLine", "FileWrite", "FileWriteLine", "FileAppend",
            "FileOpen", "FileClose", "FileCopy", "FileMove", "FileDelete", "FileUpload", "FileUploadAll",
            "FileSetAccessMode", "FileSetAttribute", "FileSetLastModified")));
}
