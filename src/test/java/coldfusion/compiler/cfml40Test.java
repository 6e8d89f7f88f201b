package coldfusion.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.PageRunner;
import coldfusion.server.ServiceFactory;
import coldfusion.tools.AnalyzerApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CFML grammar through NeoTranslator: a tag page, a script component, the position of a
 * syntax error, and script forms that only a whole page run shows working.
 */
class cfml40Test
{
    @TempDir
    static Path dir;

    private static NeoTranslator translator;

    @BeforeAll
    static void translator() throws Exception
    {
        AnalyzerApp app = new AnalyzerApp();
        app.setWebRoot(new File("src/main/webapp").getAbsolutePath());
        app.setInitParameter("cftags", "/WEB-INF/cftags.tld");
        app.setInitParameter("coldfusion.compiler.outputDir", dir.resolve("classes").toString());
        translator = new NeoTranslator(app);
        PageRunner.h2DataSource("builtins");
    }

    @AfterAll
    static void noDataSource()
    {
        ServiceFactory.setDataSourceService(null);
    }

    private static String page(String name, String text) throws Exception
    {
        Path p = dir.resolve(name);
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
        return p.toFile().getCanonicalPath();
    }

    /** The error page of the page at path says message and names the page's line. */
    private static void assertPageError(String path, String source, String message, int line) throws Exception
    {
        String out = PageRunner.page(path, source);
        assertTrue(out.contains(message) && out.contains(path.substring(path.lastIndexOf('/') + 1) + ": line " + line), out);
    }

    @Test
    void tagPage() throws Exception
    {
        String path = page("page.cfm", "<!--- note ---><cfset x = 1><cfoutput>#x# ## <b></cfoutput>\n"
                        + "<cfif x GT 1>a<cfelseif x EQ 1>b<cfelse>c</cfif>"
                        + "<cfloop from=\"1\" to=\"#x#\" index=\"i\">#i#</cfloop>");
        ASTstart root = translator.translateToASTNode(path);
        ASTcfscriptStatement set = (ASTcfscriptStatement) root.jjtGetChild(0);
        assertEquals(3, set.getStatementType());
        assertEquals("cfset", set.getStartToken().image);

        ASTcftag output = (ASTcftag) root.jjtGetChild(1);
        assertEquals("cfoutput", output.getTagName());
        assertTrue(output.jjtGetChild(0) instanceof ASTevalcfoutput);
        assertEquals(" # <b>", ((ASTpcdata) output.jjtGetChild(1)).buffer.toString());

        ASTcfscriptStatement cfif = (ASTcfscriptStatement) root.jjtGetChild(3);
        assertEquals(220, cfif.getNamedAttribute("PREDICATE").id);
        Node elseif = cfif.getNamedAttribute("ELSE");
        assertEquals("cfelseif", elseif.getStartToken().image);
        assertTrue(elseif.getNamedAttribute("ELSE") instanceof ASTcfscript);

        ASTcfloop loop = (ASTcfloop) root.jjtGetChild(4);
        assertEquals(3, loop.attrList.jjtGetNumChildren());
        // the attribute map walked as ordinary map code walks it, in the order written
        List<Object> names = new ArrayList<Object>();
        loop.getAttrNames();
        loop.attrMap.forEach((name, value) -> names.add(name));
        assertEquals(List.of("from", "to", "index"), names);
        // outside cfoutput, #i# is text
        assertEquals("#i#", ((ASTpcdata) loop.jjtGetChild(0)).buffer.toString());

        translator.translateAndTransformToASTNode(path);
    }

    @Test
    void scriptComponent() throws Exception
    {
        String path = page("Person.cfc", "/** A person. */\ncomponent accessors=true {\n"
                        + "  property name=\"name\" type=\"string\";\n"
                        + "  public string function greet(required string who, numeric n = 1) {\n"
                        + "    var s = {a: [1, 2], b: who & \"!#n#\"};\n"
                        + "    for (var k in s) { if (k == \"a\") continue; }\n"
                        + "    var f = (x) => x * 2;\n"
                        + "    try { throw \"x\"; } catch (any e) { s.err = len(e.message); }\n"
                        + "    return f(n) ?: s.b;\n"
                        + "  }\n}");
        ASTstart root = translator.translateToASTNode(path);
        assertTrue(root.parser.isComponent());
        assertEquals("true", EvaluateEngine._String(root.getAttrNode("accessors")));
        assertEquals("A person.", EvaluateEngine._String(root.getAttrNode("hint")).trim());
        assertTrue(root.jjtGetChild(0) instanceof ASTcfproperty);

        ASTcffunction greet = (ASTcffunction) root.jjtGetChild(1);
        assertEquals("greet", greet.getUserName());
        assertEquals(2, greet.getParameterdefinition().jjtGetNumChildren());
        assertTrue(greet.jjtGetChild(1) instanceof ASTvariableDefinition);
        assertEquals(10, ((ASTcfscriptStatement) greet.jjtGetChild(2)).getStatementType());
        ASTcftry tryNode = (ASTcftry) greet.jjtGetChild(4);
        assertEquals(1, tryNode.catchBlocks.size());
        assertEquals(237, greet.jjtGetChild(5).getNamedAttribute("RVAL").id);

        // the passes reach the catch block: its call of len is bound to the built-in
        List<ASTruntimeCall> calls = new ArrayList<ASTruntimeCall>();
        translator.translateAndTransformToASTNode(path).accept(new JJTreeVisitor() {
            public void visit(ASTruntimeCall call)
            {
                if ("len".equalsIgnoreCase(call.getFunctionName()))
                    calls.add(call);
            }
        });
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).getArguments().getMethod() != null);
    }

    @Test
    void syntaxErrorLine() throws Exception
    {
        ParseException pex = assertThrows(ParseException.class, () -> translator.translateToASTNode(
                        page("bad.cfm", "<cfset x = 1>\n<p>text</p>\n<cfif x GT>\n</cfif>")));
        assertEquals(3, pex.getLine());
        assertEquals(">", pex.errorToken.image);
        assertTrue(pex.getSnippet().contains("<cfif x GT>"));

        pex = assertThrows(ParseException.class, () -> translator.translateToASTNode(
                        page("open.cfm", "<cfoutput>\n<!--- open")));
        assertEquals(2, pex.getLine());
        // a # left open is reported at the #, not at the next line read as its expression
        pex = assertThrows(ParseException.class, () -> translator.translateToASTNode(
                        page("openhash.cfm", "<cfoutput>\nvalue #x and more\nline\n</cfoutput>")));
        assertEquals(2, pex.getLine());
        // and so is a string that ends in a lone #, in script and in a tag
        pex = assertThrows(ParseException.class, () -> translator.translateToASTNode(
                        page("strhash.cfm", "<cfscript>\nx = 1;\nlabel = \"Item #\";\ny = 2;\nwriteOutput(label);\n</cfscript>")));
        assertEquals(3, pex.getLine());
        assertEquals(15, pex.getColumn());
        pex = assertThrows(ParseException.class, () -> translator.translateToASTNode(
                        page("taghash.cfm", "<p>\n<cfset label = \"Item #\">\n<cfoutput>#label#</cfoutput>\n</p>")));
        assertEquals(2, pex.getLine());
        // a string left open is reported at its quote, not at the end of the page
        pex = assertThrows(ParseException.class, () -> translator.translateToASTNode(
                        page("openstr.cfm", "<cfscript>\nx = 1;\ns = 'abc;\ny = 2;\n</cfscript>\n")));
        assertEquals(3, pex.getLine());
        assertEquals(5, pex.getColumn());

        // a cf tag that the tag library doesn't know is a tag, reported by the analysis
        String unknown = page("unknown.cfm", "a <cfnosuchtag x=\"1\"> b");
        assertTrue(translator.translateToASTNode(unknown).jjtGetChild(1) instanceof ASTcftag);
        assertThrows(TagInfoNotFoundException.class, () -> translator.translateAndTransformToASTNode(unknown));
    }

    /**
     * Forms whose trees the later passes and the assemblers must take as they are: java: types,
     * calls on literals and on function expressions, destructuring a literal, a catch body,
     * cffunction output="true" text, loop in script, and integer literals that stay integers;
     * spreading a struct variable, rest parameters, a var array pattern's rest, a dotted component
     * name before ::, and a struct or array literal as a whole attribute value.
     */
    @Test
    void scriptFormsRun() throws Exception
    {
        String out = PageRunner.page("parser/forms.cfm", "<cfscript>\n"
                        + "l = new java:java.util.ArrayList(); l.add(\"a\");\n"
                        + "w = l.size() & \"abc\".len() & [1, 2, 3].len() & [7, 8][2] & {a: 4}.a & (\" q \").trim();\n"
                        + "w &= (function(x) { return x + 1; })(1) & (() => 3)();\n"
                        + "[a, b] = [4, 5]; {c, d = 7} = {c: 6};\n"
                        + "loop from=1 to=2 index=\"i\" { w &= i; }\n"
                        + "try { x = nosuch; } catch (any e) { w &= \"!\"; }\n"
                        + "writeOutput(w & a & b & c & d & serializeJSON([3, 1.5]));\n"
                        + "</cfscript><cffunction name=\"hi\" output=\"true\">[#w#]</cffunction><cfset hi()>");
        assertEquals("13384q2312!4567[3,1.5][13384q2312!]", out.trim());
        PageRunner.write("parser/model/Circle.cfc", "component { static { made = 7; } static function unit() { return 'u'; } }");
        out = PageRunner.page("parser/forms2.cfm", "<cfscript>\n"
                        + "s = {a: 1, b: 1}; m = {x: 0, ...s, b: 2}; o = {...s};\n"
                        + "writeOutput(m.x & m.a & m.b & structCount(m) & o.b & structCount(s));\n"
                        + "function f(a, ...more) { return a & arrayLen(more) & arrayToList(arguments.more); }\n"
                        + "g = (...xs) => arrayToList(xs, '-');\n"
                        + "writeOutput(' ' & f(1) & ' ' & f(1, 2, 3) & ' ' & g(4, 5));\n"
                        + "function r() { var [h, ...t] = [1, 2, 3]; return h & arrayToList(t); }\n"
                        + "writeOutput(' ' & r());\n"
                        + "writeOutput(' ' & model.Circle::unit() & model.Circle::made);\n"
                        + "</cfscript><cfset w = ''><cfloop array=\"#[1, 2]#\" index=\"v\"><cfset w &= v></cfloop>"
                        + "<cfloop collection=\"#{a: 1}#\" item=\"k\"><cfset w &= k></cfloop><cfoutput> #w#</cfoutput>");
        assertEquals("012312 10 122,3 4-5 12,3 u7 12A", out.trim());
    }

    // constructs the compiler takes, each on a page of its own

    /** A #expr# attribute value where the tag takes a number or a boolean is read at run time. */
    @Test
    void expressionAttributeValues() throws Exception
    {
        String out = PageRunner.page("parser/hashattr.cfm", "<cfset n = 3><cfset a = 2><cfset t = 5><cfset b = true>"
                        + "<cfoutput><cfloop from=\"#a#\" to=\"#n#\" index=\"i\"><cfloop from=\"#i#\" to=\"#n#\" index=\"j\">#i##j# "
                        + "</cfloop></cfloop><cflock name=\"l\" timeout=\"#t#\" throwontimeout=\"#b#\">L</cflock></cfoutput>");
        assertEquals("22 23 33 L", out.trim());
    }

    @Test
    void emptyTagBody() throws Exception
    {
        String out = PageRunner.page("parser/emptybody.cfm", "<cfset a = [5, 6]><cfloop from=\"1\" to=\"3\" index=\"i\"></cfloop>"
                        + "<cfloop array=\"#a#\" index=\"v\"></cfloop><cfoutput>#i# #v#</cfoutput>");
        assertEquals("4 6", out.trim());
    }

    /** Array and struct literals as operands: they are filled right before they are read. */
    @Test
    void literalsInExpressions() throws Exception
    {
        String out = PageRunner.page("parser/literalops.cfm", "<cfscript>\n"
                        + "x = y = [1, 2]; z = {k: 3} ?? 0; w = x[2] & y[1] & z.k & ([5] === [5]);\n"
                        + "try { v = [1, 2] & 'a'; } catch (any e) { v = e.message; }\n"
                        + "writeOutput(w & ' ' & v);\n</cfscript>");
        assertEquals("213YES Complex object types cannot be converted to simple values.", out.trim());
    }

    @Test
    void functionExpressionsInCfset() throws Exception
    {
        String out = PageRunner.page("parser/cfsetfunction.cfm", "<cfset f = function(x) { if (x > 1) { return x * 2; } return 0; }>"
                        + "<cfset g = (x) => x + 1><cfset h = () => { return '{}'; }><cfoutput>#f(4)# #g(4)# #h()#</cfoutput>");
        assertEquals("8 5 {}", out.trim());
    }

    /** An arrow function whose body is a call of a void built-in: the call's value is null. */
    @Test
    void arrowBodyCallingVoidBuiltIn() throws Exception
    {
        String out = PageRunner.page("parser/arrowvoid.cfm", "<cfscript>o = {a: 1}; o.each((k, v) => writeOutput(k & v));"
                        + "f = () => writeOutput('x'); writeOutput(isNull(f()));</cfscript>");
        assertEquals("A1xYES", out.trim());
    }

    /** `{` after `=>` opens a body, also when it starts with an assignment or is empty. */
    @Test
    void arrowFunctionBlockBody() throws Exception
    {
        String out = PageRunner.page("parser/arrowblock.cfm", "<cfscript>total = 0; [1, 2, 3].each((v) => { total = total + v; });"
                        + "c = () => { x = 99; }; c(); e = () => {}; writeOutput(total & x & isNull(e()));</cfscript>");
        assertEquals("699YES", out.trim());
    }

    @Test
    void safeNavigationThenIndex() throws Exception
    {
        String out = PageRunner.page("parser/safeindex.cfm", "<cfscript>s = {arr: [1, 2]}; x = s?.arr[1];"
                        + "writeOutput(s?.arr[2] & x & (s?.nope[1] ?: 'd'));</cfscript>");
        assertEquals("21d", out.trim());
    }

    /** a?.b of an undefined name or member is null, on a page and in a function. */
    @Test
    void safeNavigationOfMissingNames() throws Exception
    {
        String out = PageRunner.page("parser/safemissing.cfm", "<cfscript>o = {a: 1}; x = nope?.z; y = o?.zz?.b;"
                        + "function f(p) { var r = p?.q; return isNull(r); }"
                        + "writeOutput(isNull(x) & isNull(y) & f({}) & o?.a);</cfscript>");
        assertEquals("YESYESYES1", out.trim());
    }

    /** A tag with a body in the cffinally of a cftry inside another cftry. */
    @Test
    void tagInFinallyOfNestedTry() throws Exception
    {
        String out = PageRunner.page("parser/nestedfinally.cfm", "<cftry><cftry><cfthrow message='x'>"
                        + "<cffinally><cfoutput>f</cfoutput></cffinally></cftry><cfcatch>c</cfcatch></cftry>");
        assertEquals("fc", out.trim());
    }

    /** The line of an error in a function's first statement is the statement's, not the function's. */
    @Test
    void firstStatementLineInFunction() throws Exception
    {
        String out = PageRunner.page("parser/firstline.cfm", "<cfscript>\nfunction inner2() {\nreturn nope2;\n}\n"
                        + "try { inner2(); } catch (any e) { writeOutput(e.tagContext[1].line); }</cfscript>");
        assertEquals("3", out.trim());
        // an argument's check without a default has its cfargument's line
        out = PageRunner.page("parser/argline.cfm", "<cffunction name=\"f\">\n<cfargument name=\"a\" required=\"true\">\n"
                        + "<cfargument name=\"b\" default=\"1\">\n<cfargument name=\"c\" type=\"array\">\n</cffunction>\n"
                        + "<cftry><cfset f()><cfcatch><cfoutput>#cfcatch.tagContext[1].line#</cfoutput></cfcatch></cftry>"
                        + "<cftry><cfset f(1, 2, 3)><cfcatch><cfoutput>#cfcatch.tagContext[1].line#</cfoutput></cfcatch></cftry>");
        assertEquals("24", out.trim());
    }

    /** A function expression with a body inside #expr#, in an attribute value and in output text. */
    @Test
    void functionBodyInHashExpression() throws Exception
    {
        String out = PageRunner.page("parser/hashfunction.cfm", "<cfset a = [1, 2, 3]><cfoutput>"
                        + "<cfloop array=\"#arrayFilter(a, function(x) { return x > 1; })#\" index=\"v\">#v#</cfloop>"
                        + " #arrayFind(a, function(x) { return x == 3; })#</cfoutput>");
        assertEquals("23 3", out.trim());
    }

    @Test
    void cfreturnOfFunctionExpression() throws Exception
    {
        String out = PageRunner.page("parser/returnfunction.cfm", "<cffunction name=\"adder\"><cfargument name=\"n\">"
                        + "<cfreturn function(x) { return x + n; }></cffunction><cfoutput>#adder(2)(3)#</cfoutput>");
        assertEquals("5", out.trim());
    }

    @Test
    void literalParameterDefaults() throws Exception
    {
        String out = PageRunner.page("parser/literaldefaults.cfm", "<cfscript>"
                        + "function f(struct o = {k: 'v'}, array a = [1]) { arrayAppend(a, 2); return o.k & arrayLen(a); }"
                        + "writeOutput(f() & f());</cfscript>");
        assertEquals("v2v2", out.trim());
    }

    @Test
    void returnWithoutValueIsNull() throws Exception
    {
        String out = PageRunner.page("parser/emptyreturn.cfm", "<cfscript>function r() { return; } x = r();"
                        + "writeOutput(isNull(r()) & isDefined('x'));</cfscript>");
        assertEquals("YESNO", out.trim());
    }

    @Test
    void arraySpreadOfArrayLiteral() throws Exception
    {
        String out = PageRunner.page("parser/arrayspread.cfm", "<cfscript>a = [0, ...[1, 2], ...[[3]], 4];"
                        + "writeOutput(serializeJSON(a));</cfscript>");
        assertEquals("[0,1,2,[3],4]", out.trim());
    }

    /** Assignments through brackets create the missing members on the way, as the dot form does. */
    @Test
    void bracketAssignmentCreatesNestedStruct() throws Exception
    {
        String out = PageRunner.page("parser/bracketnested.cfm", "<cfscript>t = {}; t['c']['d'] = 3; u = {}; u['a'].b['c'] = 1;"
                        + "writeOutput(serializeJSON(t) & serializeJSON(u));</cfscript>");
        assertEquals("{\"c\":{\"d\":3}}{\"a\":{\"B\":{\"c\":1}}}", out.trim());
    }

    @Test
    void twoDimensionalArrayGrows() throws Exception
    {
        String out = PageRunner.page("parser/array2d.cfm", "<cfscript>m = arrayNew(2); m[1][1] = 'a'; m[1][2] = 'b';"
                        + "writeOutput(serializeJSON(m));</cfscript>");
        assertEquals("[[\"a\",\"b\"]]", out.trim());
    }

    /** Tag mistakes a user makes, each reported with its own message and the line it is on. */
    @Test
    void missingEndTag() throws Exception
    {
        assertPageError("parser/noend.cfm", "<cfset x = 1>\n<cfloop from=\"1\" to=\"3\" index=\"i\">x", "The start tag cfloop must have a matching end tag.", 2);
        String out = PageRunner.page("parser/noendoutput.cfm", "<cfoutput>#1 + 1#");
        assertTrue(out.contains("The start tag cfoutput must have a matching end tag."), out);
        assertPageError("parser/noendif.cfm", "<cfset x = 1>\n<cfif 1 EQ 1>yes", "The start tag cfif must have a matching end tag.", 2);
        out = PageRunner.page("parser/nocatch.cfm", "<cftry>yes</cftry>");
        assertTrue(out.contains("A try block must have a catch or a finally block."), out);
        out = PageRunner.page("parser/opencomment.cfm", "<cfset x = 1>\n<!--- open");
        assertTrue(out.contains("The comment started on line 2 must have a matching end"), out);
        assertPageError("parser/unknowntag.cfm", "<cfset x = 1>\n<cfbogus a=\"1\">", "The tag cfbogus is not a known tag.", 2);
        assertPageError("parser/noendcatch.cfm", "<cfset x = 1>\n<cftry>x\n<cfcatch>y", "The start tag cfcatch must have a matching end tag.", 3);
        out = PageRunner.page("parser/NoEnd.cfc", "<cfcomponent>\n<cffunction name=\"f\"><cfreturn 1></cffunction>\n");
        assertTrue(out.contains("The start tag cfcomponent must have a matching end tag."), out);
        assertPageError("parser/strayendif.cfm", "<cfset x = 1>\n</cfif>", "The end tag cfif has no matching start tag.", 2);
        assertPageError("parser/opentry.cfm", "<cfset x = 1>\n<cfif x>\n<cftry>x\n</cfif>", "The start tag cftry must have a matching end tag.", 3);
    }

    /** Errors found while translating a page name its line: a call's argument count, a tag's attribute value. */
    @Test
    void translationErrorLine() throws Exception
    {
        assertPageError("parser/argcount.cfm", "<cfscript>\na = 1;\nb = 2;\nc = arrayLen([1], 2);\n</cfscript>", "The function arrayLen takes 1 arguments, but 2 were given.", 4);
        String out = PageRunner.page("parser/argrange.cfm", "<cfoutput>#listLen('a', ',', true, 4, 5)#</cfoutput>");
        assertTrue(out.contains("The function listLen takes 1 to 3 arguments, but 5 were given."), out);
        assertPageError("parser/isnullcount.cfm", "<cfscript>\na = 1;\nb = isNull(a, 2);\n</cfscript>", "The function isNull takes exactly one argument.", 3);
        assertPageError("parser/typedcount.cfm", "<cfscript>\na = arrayNew[\"string\"]();\n</cfscript>", "The function arrayNew takes 1 to 2 arguments, but 0 were given.", 2);
        assertPageError("parser/attrvalue.cfm", "<cfset a = 1>\n<cflock name=\"l\" timeout=\"abc\">x</cflock>", "The value abc cannot be converted to a number.", 2);
        assertPageError("parser/noattr.cfm", "<cfset a = 1>\n<cflog text=\"x\" nosuch=\"1\">", "The tag cflog has no attribute nosuch.", 2);
        assertPageError("parser/paramattr.cfm", "<cfset a = 1>\n<cfparam name=\"q\" defualt=\"2\">", "The tag cfparam has no attribute defualt.", 2);
        assertPageError("parser/paramline.cfm", "<cfset a = 1>\n<cfif a>\n<cfparam name=\"q\">\n</cfif>", "The required parameter Q was not provided.", 3);
        assertPageError("parser/argnoname.cfm", "<cfset a = 1>\n<cffunction name=\"f\">\n<cfargument required=\"true\">\n</cffunction>", "The tag CFARGUMENT requires the attribute name.", 3);
        assertPageError("parser/funcnoname.cfm", "<cfset a = 1>\n<cffunction>\n<cfreturn 1>\n</cffunction>", "The tag cffunction requires the attribute NAME.", 2);
        assertPageError("parser/switchnoexpr.cfm", "<cfset a = 1>\n<cfswitch>\n<cfcase value=\"1\">x</cfcase>\n</cfswitch>", "The tag cfswitch requires the attribute EXPRESSION.", 2);
    }

    /** A function expression standing alone as a statement (a function without a name) is a syntax error at its line. */
    @Test
    void functionExpressionAsStatement() throws Exception
    {
        assertPageError("parser/loneclosure.cfm", "<cfscript>\nx = 1;\nfunction(a) { return a; };\n</cfscript>", "Invalid CFML construct found on line 3 at column 1.", 3);
    }

    /** A number, boolean or expression is no variable to assign to. */
    @Test
    void literalAsAssignmentTarget() throws Exception
    {
        String out = PageRunner.page("parser/literallhs.cfm", "<cfscript>\nx = 1;\ntrue = 2;\n</cfscript>");
        assertTrue(out.contains("Invalid CFML construct found on line 3 at column 1."), out);
        // nor is an expression: = in an expression (meant as ==) is told at the =
        assertPageError("parser/exprlhs.cfm", "<cfset x = 1>\n<cfif x + 1 = 2>y</cfif>", "Invalid CFML construct found on line 2 at column 13.", 2);
    }

    @Test
    void duplicateDefaultCaseLine() throws Exception
    {
        String out = PageRunner.page("parser/twodefaults.cfm", "<cfswitch expression=\"a\">\n<cfdefaultcase>d</cfdefaultcase>\n"
                        + "<cfdefaultcase>e</cfdefaultcase>\n</cfswitch>");
        assertTrue(out.contains("A switch has more than one default case.") && out.contains("twodefaults.cfm: line 3"), out);
    }

    /** writeDump, writeLog, throw and location as the statement of a cfset, as in a cfscript block. */
    @Test
    void scriptTagFunctionsInCfset() throws Exception
    {
        String out = PageRunner.page("parser/cfsetdump.cfm", "<cfset writeDump('d')><cftry><cfset throw(message='m')>"
                        + "<cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>");
        assertEquals("dm", out.trim());
    }

    @Test
    void breakOutsideLoop() throws Exception
    {
        String out = PageRunner.page("parser/strandedbreak.cfm", "<cfif true><cfbreak></cfif>");
        assertTrue(out.contains("The tag cfbreak must be nested inside a CFLOOP tag."), out);
    }

    @Test
    void loopWithoutTo() throws Exception
    {
        String out = PageRunner.page("parser/loopnoto.cfm", "<cfloop from=\"1\" index=\"i\">x</cfloop>");
        assertTrue(out.contains("The tag cfloop requires the attribute TO."), out);
    }

    @Test
    void orderedStructStartingWithSpread() throws Exception
    {
        String out = PageRunner.page("parser/orderedspread.cfm", "<cfscript>o = [a: 1, b: 2]; "
                        + "writeOutput(serializeJSON([...o, e: 5]));</cfscript>");
        assertEquals("{\"A\":1,\"B\":2,\"E\":5}", out.trim());
        // assigned to a name given as a string, a spread literal's entries land in place
        out = PageRunner.page("parser/dynamicspread.cfm", "<cfscript>n = 'v'; '#n#' = [...{'b': 2}, 'c': 3];"
                        + "writeOutput(serializeJSON(v));</cfscript>");
        assertEquals("{\"b\":2,\"c\":3}", out.trim());
    }

    /** Unquoted keys of a struct literal inside an array literal are upper-cased like all others. */
    @Test
    void structKeysInArrayLiteral() throws Exception
    {
        String out = PageRunner.page("parser/arraystructkeys.cfm", "<cfscript>"
                        + "writeOutput(serializeJSON([{deep: 1}]));</cfscript>");
        assertEquals("[{\"DEEP\":1}]", out.trim());
    }

    /** Quoted keys of a struct literal assigned to a member or nested in another literal land in it. */
    @Test
    void quotedKeysOfNestedStruct() throws Exception
    {
        String out = PageRunner.page("parser/quotedkeys.cfm", "<cfscript>x = {a: {'k': 1}}; s = {}; s.inner = {'m': [2]};"
                        + "writeOutput(serializeJSON(x) & serializeJSON(s));</cfscript>");
        assertEquals("{\"A\":{\"k\":1}}{\"INNER\":{\"m\":[2]}}", out.trim());
    }

    /** Unquoted keys of a ${...} literal keep their case, at the top of an assignment too. */
    @Test
    void caseSensitiveStructKeys() throws Exception
    {
        String out = PageRunner.page("parser/casesensitivekeys.cfm", "<cfscript>s = ${aB: 1, 'cD': 2};"
                        + "writeOutput(serializeJSON(s) & serializeJSON([${aB: 1}]) & serializeJSON({aB: 1}));</cfscript>");
        assertEquals("{\"aB\":1,\"cD\":2}[{\"aB\":1}]{\"AB\":1}", out.trim());
        // and so do those of a $[...] literal assigned to a name given as a string
        out = PageRunner.page("parser/casesensitivedynamic.cfm", "<cfscript>n = 'v'; '#n#' = $[aB: 1, Ab: 2];"
                        + "writeOutput(serializeJSON(v));</cfscript>");
        assertEquals("{\"aB\":1,\"Ab\":2}", out.trim());
    }

    @Test
    void restParameterByName() throws Exception
    {
        String out = PageRunner.page("parser/restnamed.cfm", "<cfscript>function r(...args) { return serializeJSON(args); } "
                        + "writeOutput(r(args = [1, 2]) & r(1, 2));</cfscript>");
        assertEquals("[1,2][1,2]", out.trim());
    }

    // array and struct literals passed to functions: each is filled where it stands, once each
    // time its expression runs

    @Test
    void literalArgumentInWhileCondition() throws Exception
    {
        String out = PageRunner.page("parser/argwhile.cfm", "<cfscript>i = 0; while (arraySum([i]) < 3) { i++; if (i > 9) break; }"
                        + "writeOutput(i);</cfscript>");
        assertEquals("3", out.trim());
    }

    @Test
    void literalArgumentInDoWhileCondition() throws Exception
    {
        String out = PageRunner.page("parser/argdowhile.cfm", "<cfscript>n = 0; do { n++; if (n > 9) break; } while (arraySum([n]) < 3);"
                        + "writeOutput(n);</cfscript>");
        assertEquals("3", out.trim());
    }

    @Test
    void literalArgumentInForCondition() throws Exception
    {
        String out = PageRunner.page("parser/argfor.cfm", "<cfscript>for (k = 1; arrayLen([k]) == 1 && k < 3; k++) {}"
                        + "writeOutput(k);</cfscript>");
        assertEquals("3", out.trim());
    }

    @Test
    void literalArgumentInTernaryBranch() throws Exception
    {
        String out = PageRunner.page("parser/argternary.cfm", "<cfscript>p = {};"
                        + "x = structKeyExists(p, 'id') ? serializeJSON({id: p.id}) : 'none'; writeOutput(x);</cfscript>");
        assertEquals("none", out.trim());
    }

    @Test
    void literalArgumentInElvisRightSide() throws Exception
    {
        String out = PageRunner.page("parser/argelvis.cfm", "<cfscript>p = {id: 1}; calls = 0;"
                        + "function c(v) { calls++; return v; } x = p.id ?: serializeJSON({v: c(p.other)});"
                        + "writeOutput(x & calls);</cfscript>");
        assertEquals("10", out.trim());
    }

    @Test
    void literalArgumentEvaluationOrder() throws Exception
    {
        String out = PageRunner.page("parser/argorder.cfm", "<cfscript>order = [];"
                        + "function log(s) { arrayAppend(order, s); return s; }"
                        + "y = log('first') & serializeJSON({k: log('second')}); writeOutput(arrayToList(order));</cfscript>");
        assertEquals("first,second", out.trim());
    }

    @Test
    void errorLineInLiteralArgument() throws Exception
    {
        String out = PageRunner.page("parser/arglineerror.cfm", "<cfset a = 1>\n<cfset b = 2>\n<cfset c = 3>\n"
                        + "<cfset y = serializeJSON({a: missingVar})>");
        assertTrue(out.contains("arglineerror.cfm: line 4"), out);
    }

    @Test
    void errorLineInReturnedLiteral() throws Exception
    {
        String out = PageRunner.page("parser/returnlineerror.cfm", "<cfscript>\nfunction f() {\nvar q = 1;\nreturn {a: missingVar};\n}\n"
                        + "try { f(); } catch (any e) { writeOutput(e.tagContext[1].line); }</cfscript>");
        assertEquals("4", out.trim());
    }

    // whole numbers too large for an int, new with a computed name, Name::x = v, lines after cfimport

    /** A long literal reaches a function, an array and a struct as a number, not a String. */
    @Test
    void longLiteralArguments() throws Exception
    {
        String out = PageRunner.page("parser/longarg.cfm", "<cfscript>function f(a) { return a.getClass().getName(); }"
                        + "writeOutput(f(3000000000) & ' ' & [3000000000][1].getClass().getName() & ' ' & {n: 3000000000}.n.getClass().getName());"
                        + "</cfscript><cfset y = f(-3000000000)><cfoutput> #y#</cfoutput>");
        assertEquals("java.lang.Long java.lang.Long java.lang.Long java.lang.Long", out.trim());
    }

    /** A long literal picks a Java constructor's long parameter: Date(long), not Date(String). */
    @Test
    void longLiteralToJavaMethod() throws Exception
    {
        String out = PageRunner.page("parser/longjava.cfm", "<cfscript>d = createObject('java', 'java.util.Date').init(1579046400000);"
                        + "writeOutput(d.getTime() EQ 1579046400000);</cfscript>");
        assertEquals("YES", out.trim());
    }

    /** new "#name#"() and new "pkg.#name#"() make the component, in script and in cfset. */
    @Test
    void newWithComputedName() throws Exception
    {
        PageRunner.write("parser/NewUtil.cfc", "component { function hi() { return 'u'; } }");
        PageRunner.write("parser/newpkg/NewUtil.cfc", "component { function hi() { return 'p'; } }");
        String out = PageRunner.page("parser/newcomputed.cfm", "<cfscript>cn = 'NewUtil'; u = new \"#cn#\"(); v = new \"newpkg.#cn#\"();"
                        + "writeOutput(u.hi() & v.hi());</cfscript><cfset t = new \"#cn#\"()><cfoutput>#t.hi()#</cfoutput>");
        assertEquals("upu", out.trim());
    }

    /** Name::x = v writes the static, in a component's function and on a page. */
    @Test
    void staticAccessorAssignment() throws Exception
    {
        PageRunner.write("parser/Z8.cfc", "component { static { n = 1; } function setIt(v) { Z8::n = v; return static.n; } }");
        String out = PageRunner.page("parser/staticset.cfm", "<cfscript>r = new Z8().setIt(5); writeOutput(r & Z8::n);"
                        + "Z8::n = 7; writeOutput(Z8::n);</cfscript>");
        assertEquals("557", out.trim());
    }

    /**
     * Struct and array literals stay in the static scope: nested in a static block, as an argument
     * or a stem there, in Name::x = {..}, and in a static function.
     */
    @Test
    void staticLiterals() throws Exception
    {
        PageRunner.write("parser/Z9.cfc", "component { static { d = {a: 1, b: [1, 2]}; arrayAppend(d.b, {c: [4]});"
                        + " j = serializeJSON({s: [1]}); e = {s: [1]}.s[1]; static.n = 0; }"
                        + " function get() { Z9::n = {v: [5]}; return static.d.b[2] & static.d.b[3].c[1] & static.j & static.e & Z9::n.v[1]; }"
                        + " static function sf() { var x = {a: [3]}; return x.a[1]; } }");
        String out = PageRunner.page("parser/staticlit.cfm", "<cfscript>writeOutput(new Z9().get() & Z9::sf() & Z9::d.b[1]);</cfscript>");
        assertEquals("24{\"S\":[1]}1531", out.trim());
    }

    /** A missing custom tag right after a cfimport is reported at its own line. */
    @Test
    void missingTagLineAfterCfimport() throws Exception
    {
        PageRunner.write("parser/i31tags/hello.cfm", "hello");
        assertPageError("parser/i31/imported.cfm", "<p>a</p>\n<cfimport taglib=\"../i31tags\" prefix=\"u\">\n<u:nosuch/>\n", "nosuch.cfm was not found", 3);
        assertPageError("parser/i31/cfunderscore.cfm", "<p>a</p>\n<cfimport taglib=\"../i31tags\" prefix=\"u\">\n<cf_nosuch>\n", "nosuch.cfm was not found", 3);
    }

    // built-ins that the compiler and parser name

    /** queryExecute runs its SQL as cfquery does: an array's values for ?, a struct's for :name. */
    @Test
    void queryExecute() throws Exception
    {
        String out = PageRunner.page("parser/queryexecute.cfm", "<cfscript>q = queryExecute('select ? as n', [5], {datasource: 'builtins'});"
                        + "r = queryExecute('select :a as a, '':a'' as b', {a: {value: 7, cfsqltype: 'integer'}}, {datasource: 'builtins', result: 'res'});"
                        + "writeOutput(q.n & r.a & r.b & res.recordCount);</cfscript>");
        assertEquals("57:a1", out.trim());
    }

    /** Named arguments of a built-in go to its parameters of those names, in any order. */
    @Test
    void namedArgumentsOfBuiltIns() throws Exception
    {
        String out = PageRunner.page("parser/namedbuiltin.cfm", "<cfscript>q = queryExecute(params = {v: 'x'}, sql = 'select :v as v', options = {datasource: 'builtins'});"
                        + "writeOutput(listLen(delimiters = ';', list = 'a;b') & q.v & listSort(list = 'b,a', sortType = 'text'));</cfscript>");
        assertEquals("2xa,b", out.trim());
    }

    @Test
    void valueListsOfAColumn() throws Exception
    {
        String out = PageRunner.page("parser/valuelist.cfm", "<cfquery name='q' datasource='builtins'>select 'a' as v union all select 'b'</cfquery>"
                        + "<cfoutput>#valueList(q.v)# #quotedValueList(q.v)#</cfoutput>");
        assertEquals("a,b 'a','b'", out.trim());
    }

    @Test
    void preserveSingleQuotesInQuery() throws Exception
    {
        String out = PageRunner.page("parser/preservequotes.cfm", "<cfset c = \"v = 'a'\"><cfquery name='q' datasource='builtins'>"
                        + "select count(*) as n from (select 'a' as v) t where #preserveSingleQuotes(c)#</cfquery><cfoutput>#q.n#</cfoutput>");
        assertEquals("1", out.trim());
    }

    @Test
    void typedArrayNew() throws Exception
    {
        String out = PageRunner.page("parser/typedarray.cfm", "<cfscript>names = arrayNew['String'](1); names[1] = 'x'; n = arrayNew['numeric'](1);"
                        + "try { n[1] = 'abc'; } catch (any e) { names[2] = 'E'; } writeOutput(serializeJSON(names));</cfscript>");
        assertEquals("[\"x\",\"E\"]", out.trim());
    }

    /** isNull of a value, of a member or element that is there or not, of a safe call on nothing. */
    @Test
    void isNullOfExpressions() throws Exception
    {
        String out = PageRunner.page("parser/isnull.cfm", "<cfscript>s = {a: 1, c: {d: 2}}; x = 1; a = [1]; e = {};"
                        + "function f() { var t = {a: 1}; return isNull(t.a); }"
                        + "writeOutput(isNull(s.a) & isNull(s?.a) & isNull(s.c.d) & f() & isNull(1) & isNull(x + 1) & isNull(variables.x ?: 1));"
                        + "writeOutput(' ' & isNull(a[2]) & isNull(e['nokey']) & isNull(t?.f()));</cfscript>");
        assertEquals("NONONONONONONO YESYESYES", out.trim());
    }

    @Test
    void outputEncodeFor() throws Exception
    {
        String out = PageRunner.page("parser/encodefor.cfm", "<cfset s = '<b>'><cfoutput encodefor='html'>#s#</cfoutput> <cfoutput encodefor='url'>#s#</cfoutput>"
                + " <cfset t = 'a b'><cfoutput encodefor='htmlattribute'><i title=#t#></cfoutput>");
        assertEquals("&lt;b&gt; %3Cb%3E <i title=a&#x20;b>", out.trim());
    }

    /** A comparison with a literal gives what it gives between variables: "yes" and true as booleans, text as text. */
    @Test
    void comparisonWithLiterals() throws Exception
    {
        String out = PageRunner.page("parser/literalcompare.cfm", "<cfscript>x = 'yes'; t = true; o = 1;"
                        + "writeOutput((x == 'yes') & (x == true) & ('true' == t) & (true == 1) & (t == o) & (false lt true));</cfscript>"
                        + "<cfset url.flag = 'yes'><cfif url.flag EQ true>T</cfif>");
        assertEquals("YESYESYESYESYESYEST", out.trim());
    }

    /** An assignment inside an expression runs its right side once: a call in it is made once. */
    @Test
    void assignmentInExpressionRunsOnce() throws Exception
    {
        String out = PageRunner.page("parser/assignonce.cfm", "<cfscript>n = 0; function f() { n = n + 1; return n * 10; }"
                        + "x = (y = f()); writeOutput(n & ' ' & x & ' ' & y);</cfscript>");
        assertEquals("1 10 10", out.trim());
    }

    /** An attribute of a function or component whose value is known only at run time leaves the metadata of the others as written. */
    @Test
    void runtimeAttributeKeepsOtherMetadata() throws Exception
    {
        PageRunner.write("parser/RuntimeAttr.cfc", "<cfcomponent displayname=\"#now()#\" hint=\"h\">"
                        + "<cfscript>function f() hint=\"#now()#\" description=\"d\" { return 1; }</cfscript></cfcomponent>");
        String out = PageRunner.page("parser/runtimeattr.cfm", "<cfscript>c = new RuntimeAttr();"
                        + "writeOutput(getMetadata(c).hint & getMetadata(c.f).description);</cfscript>");
        assertEquals("hd", out.trim());
    }
}
