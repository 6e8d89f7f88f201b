/*
 * Checks cflocation tags in two ways. checkUrl uses start to find the first part of the url that
 * settles how the address begins. If that part is a run-time expression whose resolved type counts
 * as user input, it is an error; any other run-time start is marked as passing. A constant start,
 * or no start at all, records nothing. addtoken is reported as a warning when it is a single
 * constant that Cast._boolean reads as true.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASToperator;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.runtime.Cast;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;
import coldfusion.util.RB;

import java.util.List;

/**
 * Checks cflocation (and location() in script): a redirect address that begins with user input
 * can send the user to any site (open redirect), and addtoken set to true puts the session
 * identifiers into the URL. Findings are reported under "cflocationvalidations".
 */
public class LocationRule {

    public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
        // The tag name is compared without regard to case; other tags return.
        if (!SecurityAnalyzerConstants.CFLOCATION.equalsIgnoreCase(node.getTagName()))
            return;
        checkUrl(node.getNamedAttribute("url"), validator);
        Node addtoken = node.getNamedAttribute(SecurityAnalyzerConstants.ADDTOKEN);
        if (addtoken instanceof ASTliteral) {
            List tokens = ((ASTliteral) addtoken).tokens;
            // Only a one-token literal of String, Boolean or Number is cast. addtoken="#x#" (a
            // Node token) is left alone, and addtoken="true" is reported.
            if (tokens.size() == 1 && (tokens.get(0) instanceof String || tokens.get(0) instanceof Boolean || tokens.get(0) instanceof Number) && Cast._boolean(tokens.get(0))) {
                validator.collectValidationResult(SecurityAnalyzerConstants.CFLOCATIONKEY, RB.getString(LocationRule.class, "AddToken"), null, "warning", addtoken);
                validator.collectInvalidValidationResult(SecurityAnalyzerConstants.CFLOCATIONKEY, false, addtoken);
            }
        }
    }

    /**
     * The host of an address is chosen by its start: a constant start other than "/" or "\" alone
     * fixes it (a relative address, or one with its own host), while a start taken from user input
     * lets the input choose it.
     */
    private static void checkUrl(Node url, CFMLSecurityAnalyzerValidator validator) {
        Object first = start(url);
        // A String start or a null start ends the check. A null start is what a missing url
        // attribute gives.
        if (!(first instanceof Node))
            return;
        VariableType type = RulesCommon.getVariableReferenceTypeFromNode(first);
        if (type != null && RulesCommon.isUserControlledInput(type)) {
            validator.collectValidationResult(SecurityAnalyzerConstants.CFLOCATIONKEY, RB.getString(LocationRule.class, "OpenRedirect"), type, "error", url);
            validator.collectInvalidValidationResult(SecurityAnalyzerConstants.CFLOCATIONKEY, false, url);
        } else {
            // A run-time start that doesn't resolve to user input is marked as passing under the
            // key.
            validator.collectInvalidValidationResult(SecurityAnalyzerConstants.CFLOCATIONKEY, true, url);
        }
    }

    /**
     * The first part of a value that decides its start: text (a String) that is not empty or a
     * lone slash, or a value computed at run time (a Node); literals and concatenations are read
     * part by part. Null when there is none.
     */
    private static Object start(Object value) {
        if (value instanceof String) {
            String text = ((String) value).trim();
            // A lone slash or backslash doesn't settle the start, so the next part is read.
            // url="/#url.next#" has tokens ["/", node]; "/" gives null, so the node is returned
            // and checked. url="/home?x=#url.a#" returns "/home?x=" and records nothing.
            return text.isEmpty() || text.equals("/") || text.equals("\\") ? null : text;
        }
        List parts = null;
        if (value instanceof ASTliteral)
            parts = ((ASTliteral) value).tokens;
        else if (value instanceof ASToperator)
            parts = ((ASToperator) value).getDirectChildren();
        // Any other node, such as a variable or a call, is its own start, and a null value comes
        // back as null.
        if (parts == null)
            return value;
        for (Object part : parts) {
            Object first = start(part);
            if (first != null)
                return first;
        }
        // Every part was empty or a lone slash, so nothing decides the start.
        return null;
    }
}
