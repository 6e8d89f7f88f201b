/*
 * Two checks report under one key, both through report, which adds a warning and a failed mark for
 * the node. The tag check reads a cfform's method attribute and reports only a constant "get". The
 * text check scans the raw page text with two regular expressions: FORM_TAG finds each form tag,
 * and METHOD looks for a method within its attributes.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASTpcdata;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;
import coldfusion.util.RB;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Flags forms sent with the GET method, which puts the fields (passwords and tokens among them)
 * into the URL, the server logs and the browser history: a cfform with method="get", and an HTML
 * form in the page text whose method is get or left out (GET is the default). Findings are
 * reported under "getvspost".
 */
public class GetvspostRule {

    /**
     * Group 1 is the attribute text up to '>' or the end of the text. Group 2 is ">" when the tag
     * closes within this text and empty when the text ends first.
     */
    private static final Pattern FORM_TAG = Pattern.compile("<form\\b([^>]*)(>|$)", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the letters and '#' after "method=". For example, method = "Get" gives "Get", while
     * method="#m#" gives "#m", which is not "get" and so is not reported.
     */
    private static final Pattern METHOD = Pattern.compile("\\bmethod\\s*=\\s*[\"']?\\s*([a-z#]*)", Pattern.CASE_INSENSITIVE);

    public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
        // The tag name is compared without regard to case; other tags return.
        if (!SecurityAnalyzerConstants.CFFORM.equalsIgnoreCase(node.getTagName()))
            return;
        Node method = node.getNamedAttribute("method");
        // cfform posts unless told otherwise
        if (method instanceof ASTliteral && !((ASTliteral) method).tokens.isEmpty()
                && "get".equalsIgnoreCase(String.valueOf(((ASTliteral) method).tokens.get(0)).trim()))
            report(node, validator);
    }

    /**
     * Checks the form tags in page text. A tag whose text is cut by an expression (its method
     * computed at run time) is judged only by a method written before the cut.
     */
    public static void validate(ASTpcdata node, CFMLSecurityAnalyzerValidator validator) {
        Matcher form = FORM_TAG.matcher(node.buffer);
        while (form.find()) {
            Matcher method = METHOD.matcher(form.group(1));
            // For example, <form action="x"> with no method is complete and is reported. A tag cut
            // before its '>' with no method written yet is not.
            boolean complete = form.group(2).equals(">");
            if (method.find()) {
                // A method found is reported only when it is "get", in any case; "post" and
                // computed methods pass.
                if ("get".equalsIgnoreCase(method.group(1)))
                    report(node, validator);
            } else if (complete) {
                report(node, validator);
            }
        }
    }

    private static void report(Node node, CFMLSecurityAnalyzerValidator validator) {
        validator.collectValidationResult(SecurityAnalyzerConstants.GETVSPOSTKEY, RB.getString(GetvspostRule.class, "FormGet"), null, "warning", node);
        validator.collectInvalidValidationResult(SecurityAnalyzerConstants.GETVSPOSTKEY, false, node);
    }
}
