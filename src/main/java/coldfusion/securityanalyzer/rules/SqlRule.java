/*
 * Two entry points feed checkValue. The cfquery check walks the tag body with checkBody and sends
 * each #expression# found there. The function check picks the SQL argument of queryExecute or
 * ormExecuteQuery, either the first positional argument or the one named sql. checkValue splits
 * literals and operators into their parts and judges each leaf by its RulesCommon type. Listed
 * built-ins record nothing, type "function" warns, other function types are errors, types that are
 * not vulnerable are marked as passing, and the rest are errors.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTevalcfoutput;
import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASToperator;
import coldfusion.compiler.ASTtagAttribute;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.util.RB;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Flags SQL built from values that are not passed as parameters: #expressions# in the body of a
 * cfquery (outside cfqueryparam) and expressions in the SQL text of queryExecute and
 * ormExecuteQuery. Values that resolve to constants, and functions that can only return a number,
 * date or boolean, are safe; values of user-defined functions give a warning. Findings are
 * reported under "sqlinjection".
 */
public class SqlRule {

    private static final String KEY = "sqlinjection";

    /**
     * Built-in functions whose result can't carry SQL text, whatever their arguments. Lower case.
     */
    private static final Set<String> SQL_SAFE_FUNCTIONS = new HashSet<String>(Arrays.asList(
            "val", "int", "fix", "round", "ceiling", "abs", "len", "arraylen", "listlen", "structcount",
            "isnumeric", "isvalid", "isdefined", "isnull", "createodbcdate", "createodbcdatetime",
            "createodbctime", "now", "gettickcount", "createuuid", "hash", "numberformat",
            "decimalformat", "yesnoformat", "booleanformat"));

    /**
     * Names are compared after lower-casing, so QueryExecute and ORMExecuteQuery both match.
     */
    private static final Set<String> QUERY_FUNCTIONS = new HashSet<String>(Arrays.asList(
            "queryexecute", "ormexecutequery"));

    /**
     * Checks every #expression# in a cfquery's body. cfqueryparam tags (whose values are bound as
     * parameters) and nested cfquery tags (checked on their own visit) are not walked into.
     */
    public static void validateCfquerySqlInjection(TagNode node, CFMLSecurityAnalyzerValidator validator) {
        // The tag name is compared without regard to case; other tags return.
        if (!"cfquery".equalsIgnoreCase(node.getTagName()))
            return;
        checkBody(node, validator);
    }

    private static void checkBody(Node parent, CFMLSecurityAnalyzerValidator validator) {
        for (Node child : parent.getDirectChildren()) {
            // The budget is checked before each child. Once it is exceeded, the rest of the body
            // goes unchecked and no finding notes it. analyze resets the budget per page.
            if (RulesCommon.isAnalysisBudgetExceeded())
                return;
            if (child instanceof TagNode) {
                String tag = ((TagNode) child).getTagName();
                if ("cfqueryparam".equalsIgnoreCase(tag) || "cfquery".equalsIgnoreCase(tag))
                    continue;
            }
            if (child instanceof ASTevalcfoutput) {
                List<Node> expr = child.getDirectChildren();
                // An expression node with no children is checked itself.
                checkValue(expr.isEmpty() ? child : expr.get(0), validator);
            } else {
                // Any other node is walked into, so a #x# inside a cfif within the cfquery is
                // still checked.
                checkBody(child, validator);
            }
        }
    }

    /**
     * Checks the SQL argument (the first) of queryExecute and ormExecuteQuery. A literal is checked
     * for the #expressions# inside it; any other expression is checked as a value.
     */
    public static void validateQueryexecuteSqlInjection(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator) {
        String name = node.getFunctionName();
        // A call whose function name is null, or any other function, is ignored.
        if (name == null || !QUERY_FUNCTIONS.contains(name.toLowerCase()))
            return;
        List<Node> args = node.getDirectChildren();
        if (args.isEmpty())
            return;
        Node sql = args.get(0);
        // called with named arguments, the SQL is the value of the one named sql
        if (sql instanceof ASTtagAttribute) {
            sql = null;
            for (Node arg : args) {
                if (arg instanceof ASTtagAttribute && "sql".equalsIgnoreCase(((ASTtagAttribute) arg).getName()))
                    sql = ((ASTtagAttribute) arg).getValueNode();
            }
            if (sql == null)
                return;
        }
        checkValue(sql, validator);
    }

    /**
     * Reports the value when it can carry text from outside: a literal is checked part by part
     * (its strings are constant), an operator operand by operand, anything else by its resolved
     * type.
     */
    private static void checkValue(Node value, CFMLSecurityAnalyzerValidator validator) {
        // A literal's String tokens are constant text and are skipped. For "SELECT * FROM t WHERE
        // id = #url.id#", only the url.id node is checked.
        if (value instanceof ASTliteral) {
            for (Object token : ((ASTliteral) value).tokens) {
                if (token instanceof Node)
                    checkValue((Node) token, validator);
            }
            return;
        }
        if (value instanceof ASToperator) {
            // For example, "a" & form.x checks the "a" literal and form.x separately, each on its
            // own.
            for (Node operand : value.getDirectChildren())
                checkValue(operand, validator);
            return;
        }
        VariableType type = RulesCommon.getVariableReferenceTypeFromNode(value);
        // A reference that can't be resolved is given the type "variablenotfound" and judged like
        // any other type below.
        if (type == null) {
            type = new VariableType();
            type.setType("variablenotfound");
        }
        if (RulesCommon.isFunctionType(type)) {
            String function = type.getValue() == null ? "" : type.getValue().toLowerCase();
            // A listed built-in such as val(url.id) returns here without recording any mark,
            // passing or failing. The name is lower-cased, and a null value becomes "".
            if (SQL_SAFE_FUNCTIONS.contains(function))
                return;
            // Only the type "function" warns; other function types that are not listed fall
            // through to the error below.
            if ("function".equals(type.getType())) {
                validator.collectValidationResult(KEY, RB.getString(SqlRule.class, "SqlInjectionFunction"), type, "warning", value);
                validator.collectInvalidValidationResult(KEY, false, value);
                return;
            }
        } else if (!RulesCommon.isVulnerableType(type)) {
            validator.collectInvalidValidationResult(KEY, true, value);
            return;
        }
        // What is left is a vulnerable type, or a function type that is neither listed nor
        // "function"; both are errors.
        validator.collectValidationResult(KEY, RB.getString(SqlRule.class, "SqlInjection"), type, "error", value);
        validator.collectInvalidValidationResult(KEY, false, value);
    }
}
