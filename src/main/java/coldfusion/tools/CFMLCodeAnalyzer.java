/*
 * Accumulates findings one file at a time: analyze records the path, walks the tree with this
 * visitor, whose visit methods pass tag, function and variable names to check, and then, when
 * enabled, walks it again with a CFMLCodeValidator that reports back through
 * collectValidationResult. Callers read both result collections after analyze and call reset
 * before the next file; without reset, the findings of several files pile up together.
 */
package coldfusion.tools;

import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstart;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.compiler.validation.CFMLCodeValidator;
import coldfusion.compiler.validation.CFMLValidationException;
import coldfusion.compiler.validation.ValidationResultCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Walks the tree of a parsed page and reports, as CompatibilityExceptions, every tag, function
 * call and other feature (a variable or keyword name) that compatibility.xml lists as changed
 * after the version the code was written for, within the analysis scope. With validation on, the
 * page is also checked like the compiler does (required tag attributes), and those problems,
 * like the parse errors the caller collects, are the validation result. The results belong to
 * the current file until reset.
 */
public class CFMLCodeAnalyzer extends coldfusion.compiler.JJTreeVisitor implements ValidationResultCollector
{
    private final AnalysisScope scope;

    private final CompatibilityMetaInfo metaInfo;

    private final boolean validation;

    /**
     * Not final because reset swaps in new lists instead of clearing these.
     */
    private List<CFMLValidationException> compatibilityResult = new ArrayList<CFMLValidationException>();

    private List<CFMLValidationException> validationResult = new ArrayList<CFMLValidationException>();

    private String path;

    public CFMLCodeAnalyzer(AnalysisScope scope, CompatibilityMetaInfo metaInfo, boolean validation)
    {
        this.scope = scope;
        this.metaInfo = metaInfo;
        this.validation = validation;
    }

    /**
     * Analyzes the tree of the page at path, adding to the current results.
     */
    public void analyze(ASTstart root, String path)
    {
        this.path = path;
        // Compatibility findings are gathered before validation ones, and both lists keep the
        // order found.
        root.accept(this);
        if (validation)
            root.accept(new CFMLCodeValidator(this));
    }

    /**
     * The page last analyzed.
     */
    public String getPath()
    {
        return path;
    }

    public void visit(TagNode tag)
    {
        String name = tag.getTagName();
        // custom tags (cf_x) and imported prefixes (ui:x) are the application's own
        if (name == null || name.regionMatches(true, 0, "cf_", 0, 3) || name.indexOf(':') >= 0)
            return;
        check(CompatibilityIssue.TAG, name, tag);
    }

    public void visit(ASTruntimeCall call)
    {
        check(CompatibilityIssue.FUNCTION, call.getFunctionName(), call);
    }

    /**
     * The first name of a variable reference (a scope, a keyword such as static, a variable).
     */
    public void visit(ASTsimpleVariableReference ref)
    {
        // Only references with no stem and a start token are checked, with the token's text as the
        // name; any other reference adds nothing.
        if (ref.getStem() == null && ref.getStartToken() != null)
            check(CompatibilityIssue.OTHER, ref.getStartToken().image, ref);
    }

    private void check(String category, String name, Node node)
    {
        // The scope filter runs before the lookup, so names outside it never reach the
        // compatibility data.
        if (name == null || !scope.isInScope(category, name))
            return;
        for (CompatibilityIssue issue : metaInfo.lookup(name, scope.getCodeVersion())) {
            // The lookup can return issues of other categories under the same name, so only those
            // of this category count, and each must also fall in the version window and the
            // severity scope; every passing issue adds its own exception, carrying the node's
            // lines.
            if (category.equals(issue.getCategory()) && scope.checkForCompatibility(issue.getVersion())
                    && scope.isInSeverityScope(issue.getSeverity())) {
                CompatibilityException found = new CompatibilityException(issue);
                found.setLineNumbers(node);
                compatibilityResult.add(found);
            }
        }
    }

    /**
     * The remedy compatibility.xml gives for the feature called name (an "other" feature first),
     * or null.
     */
    public String lookUpRemedy(String name)
    {
        String remedy = null;
        for (CompatibilityIssue issue : metaInfo.lookup(name, null)) {
            // Takes the first issue's remedy, or a later one while it is still null, and any OTHER
            // issue overrides it; e.g. TAG r1 then OTHER r3 gives r3, while TAG r1 then FUNCTION
            // r2 gives r1.
            if (remedy == null || CompatibilityIssue.OTHER.equals(issue.getCategory()))
                remedy = issue.getRemedy();
        }
        return remedy;
    }

    public Collection getCompatibilityResult()
    {
        // Returns the live list, so it keeps growing if another file is analyzed before reset.
        return compatibilityResult;
    }

    public void collectValidationResult(CFMLValidationException error)
    {
        validationResult.add(error);
    }

    public Collection getValidationResult()
    {
        return validationResult;
    }

    /**
     * Starts the results of the next file; the collections handed out before stay as they are.
     */
    public void reset()
    {
        compatibilityResult = new ArrayList<CFMLValidationException>();
        validationResult = new ArrayList<CFMLValidationException>();
        path = null;
    }
}
