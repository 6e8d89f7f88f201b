/*
 * Recognizes built-in tag names by checking the cf prefix and looking up the rest of the name in
 * the translator's tag library description.
 */
package coldfusion.tagext.validation;

import coldfusion.compiler.NeoTranslator;
import coldfusion.jsp.JRunTagLibraryInfo;

/**
 * Answers questions about the built-in tags of the tag library.
 */
public class CFMLTagLibrary
{
    private CFMLTagLibrary()
    {
    }

    /**
     * True for the name of a built-in tag, such as "cfoutput" (any case).
     */
    public static boolean isCFTag(String tagName)
    {
        JRunTagLibraryInfo lib = NeoTranslator.getCftaglibInfo();
        // The prefix is compared ignoring case and is dropped before the lookup, so "CFOutput"
        // looks up "Output"; "cf" alone, a null name or no loaded library gives false.
        return lib != null && tagName != null && tagName.length() > 2
                && tagName.regionMatches(true, 0, "cf", 0, 2) && lib.getTag(tagName.substring(2)) != null;
    }
}
