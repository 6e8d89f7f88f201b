/*
 * Three checks report under one key through report, each as a warning with a failed mark. The
 * first is a cfapplication tag whose name is missing or an empty constant. The second is a script
 * assignment of an empty constant to this.name, checked in any file. The third applies to
 * statements in a file named Application.cfc: the whole tree is searched for any this.name
 * assignment, once per file. checkedRoot remembers the last tree searched on the thread, and root
 * finds the tree through the validator or by climbing parents.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASTstart;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Flags applications without a name, which share their application, session and client scopes
 * with every other unnamed application: cfapplication without a name, this.name set to "", and
 * an Application.cfc that never sets this.name. Findings are reported under "unnamedapp".
 */
public class UnnamedappRule {

    /** The Application.cfc tree last checked for this.name on this thread, so each is checked once. */
    private static final ThreadLocal<WeakReference<ASTstart>> checkedRoot = new ThreadLocal<WeakReference<ASTstart>>();

    public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
        if (!"cfapplication".equalsIgnoreCase(node.getTagName()))
            return;
        Node name = node.getNamedAttribute(SecurityAnalyzerConstants.NAME);
        // Both a missing name and name="" (or blanks only) are reported; name="#x#" is not.
        if (name == null || isEmptyConstant(name))
            report(SecurityAnalyzerConstants.UNNAMEDAPPMESSAGE, node, validator);
    }

    public static void validate(ASTcfscriptStatement node, CFMLSecurityAnalyzerValidator validator) {
        // This runs before the Application.cfc filter, so it applies to statements in every file.
        if (isThisNameAssignment(node) && isEmptyConstant(node.getNamedAttribute("RVAL")))
            report(SecurityAnalyzerConstants.UNNAMEDAPPMESSAGE, node, validator);

        File page = node.getPageFile();
        // The file name is compared without regard to case, so "application.cfc" matches. A
        // statement with no page file is skipped.
        if (page == null || !page.getName().equalsIgnoreCase("Application.cfc"))
            return;
        ASTstart root = root(node);
        WeakReference<ASTstart> last = checkedRoot.get();
        // Trees are compared by identity. A tree equal to the last one searched on this thread has
        // already been checked, so later statements of the same file return here.
        if (root == null || (last != null && last.get() == root))
            return;
        // The tree is marked before the search, so only the first statement visited in the file
        // triggers the search.
        checkedRoot.set(new WeakReference<ASTstart>(root));
        // reported at the file's first statement
        if (!setsThisName(root))
            report(SecurityAnalyzerConstants.UNNAMEDAPP_NO_CFC_MESSAGE, node, validator);
    }

    private static ASTstart root(Node node) {
        ASTstart root = CFMLSecurityAnalyzerValidator.getCurrentFileRoot();
        if (root != null)
            return root;
        Node n = node;
        // This is the fallback when the validator holds no root. If no ASTstart lies above the
        // node, it returns null, and the caller skips the search.
        while (n != null && !(n instanceof ASTstart))
            n = n.jjtGetParent();
        return (ASTstart) n;
    }

    private static boolean setsThisName(Node node) {
        // Any this.name assignment anywhere in the tree counts, whatever value it sets and however
        // deeply it is nested.
        if (node instanceof ASTcfscriptStatement && isThisNameAssignment((ASTcfscriptStatement) node))
            return true;
        for (Node child : node.getAllChildren()) {
            if (setsThisName(child))
                return true;
        }
        return false;
    }

    private static boolean isThisNameAssignment(ASTcfscriptStatement node) {
        String target = RulesCommon.getVariableReferenceNameFromNode(node.getNamedAttribute("LVAL"));
        // The name is compared without regard to case, so "THIS.NAME" matches.
        return target != null && target.equalsIgnoreCase("this.name");
    }

    private static boolean isEmptyConstant(Node value) {
        if (!(value instanceof ASTliteral))
            return false;
        List tokens = ((ASTliteral) value).tokens;
        // For example, "" has no tokens and "   " has one blank String, so both are empty. "#x#"
        // holds a Node token, so it is not.
        return tokens.isEmpty() || (tokens.size() == 1 && tokens.get(0) instanceof String && ((String) tokens.get(0)).trim().isEmpty());
    }

    private static void report(String message, Node node, CFMLSecurityAnalyzerValidator validator) {
        validator.collectValidationResult(SecurityAnalyzerConstants.UNNAMEDAPPKEY, message, null, "warning", node);
        validator.collectInvalidValidationResult(SecurityAnalyzerConstants.UNNAMEDAPPKEY, false, node);
    }
}
