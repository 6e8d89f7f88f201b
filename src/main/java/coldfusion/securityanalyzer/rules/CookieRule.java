/*
 * Checks cookies in two ways, one per node kind. The tag check acts only on cfcookie and passes
 * httponly and then secure to RulesCommon.checkBooleanAttribute at warning level. The script check
 * takes the name of an assignment's target and reports any that begins with "cookie.", recording
 * both a warning and a failed mark under the cookie key.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;
import coldfusion.util.RB;

/**
 * Checks that cookies are set httponly (out of reach of page scripts) and secure (sent over HTTPS
 * only): a cfcookie tag must set both attributes to true, and a cookie set by assigning into the
 * cookie scope, which can set neither, is reported too. Findings are reported under
 * "cookiesvalidations".
 */
public class CookieRule {

    public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
        // The tag name is compared without regard to case, and any other tag returns at once.
        if (!SecurityAnalyzerConstants.CFCOOKIE.equalsIgnoreCase(node.getTagName()))
            return;
        RulesCommon.checkBooleanAttribute(SecurityAnalyzerConstants.COOKIEKEY, node, validator, SecurityAnalyzerConstants.HTTPONLY, "warning");
        RulesCommon.checkBooleanAttribute(SecurityAnalyzerConstants.COOKIEKEY, node, validator, SecurityAnalyzerConstants.SECURE, "warning");
    }

    /** Reports an assignment such as cookie.id = x (or cookie["id"] = x). */
    public static void validate(ASTcfscriptStatement node, CFMLSecurityAnalyzerValidator validator) {
        Node target = node.getNamedAttribute("LVAL");
        // A statement with no LVAL is not an assignment and is ignored.
        if (target == null)
            return;
        String name = RulesCommon.getVariableReferenceNameFromNode(target);
        if (name == null) {
            // an array-style reference names its stem
            name = RulesCommon.getVariableReferenceNameFromNode(target.getNamedAttribute("STEM"));
        }
        // The prefix test lower-cases the name, so "Cookie.ID = x" matches. A bare "cookie"
        // without the dot does not.
        if (name != null && name.toLowerCase().startsWith("cookie.")) {
            validator.collectValidationResult(SecurityAnalyzerConstants.COOKIEKEY, RB.getString(CookieRule.class, "CookieScope"), null, "warning", node);
            validator.collectInvalidValidationResult(SecurityAnalyzerConstants.COOKIEKEY, false, node);
        }
    }
}
