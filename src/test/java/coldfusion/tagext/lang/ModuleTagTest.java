/*
 * Tests custom tags by writing tag templates and pages with PageRunner and comparing the trimmed
 * output. Each tag template branches on thisTag.executionMode, running once at the start tag and
 * once at the end tag when there is one. It talks to the page through attributes, caller and
 * thisTag.generatedContent. Tags are found in the page's folder (cf_), in a path set in
 * Application.cfc (cfmodule name) and in a folder bound to a prefix by cfimport. The later tests
 * check that a tag's variables last from its start run to its end run, and where the end run's
 * output lands.
 */
package coldfusion.tagext.lang;

import coldfusion.PageRunner;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Custom tags: cf_name from the page's folder, cfmodule name from the application's custom
 * tag paths, and a folder imported with cfimport as a prefix; attributes, caller and thisTag.
 */
public class ModuleTagTest
{
    @Test
    void runsCustomTags() throws Exception
    {
        // The start run writes "title:". The end run wraps the body's generated content in
        // parentheses and sets boxed in the calling page.
        String box = "<cfif thisTag.executionMode eq 'start'><cfoutput>#attributes.title#:</cfoutput>"
                + "<cfelse><cfset thisTag.generatedContent = '(' & thisTag.generatedContent & ')'><cfset caller.boxed = true></cfif>";
        PageRunner.write("customtags/box.cfm", box);
        // price.cfm lives outside the page's folder, so cfmodule name='price' can find it only
        // through customTagPaths.
        PageRunner.write("customtaglib/price.cfm", "<cfoutput>$#attributes.amount * 2#</cfoutput>");
        PageRunner.write("customtags/ui/badge.cfm", "<cfif thisTag.executionMode eq 'start'><cfoutput>[#attributes.label#:#thisTag.hasEndTag#]</cfoutput></cfif>");
        // The tag path is the absolute location of customtaglib under the web root.
        PageRunner.write("customtags/Application.cfc", "<cfcomponent><cfset this.name='tags'>"
                + "<cfset this.customTagPaths='" + PageRunner.webRoot().resolve("customtaglib") + "'></cfcomponent>");
        String out = PageRunner.page("customtags/page.cfm",
                "<cfimport prefix='ui' taglib='ui'><cf_box title='Hi'>small text</cf_box>"
                + "<cfmodule name='price' amount='3'><ui:badge label='new'/><cfoutput>#boxed#</cfoutput>");
        // Trace: cf_box gives "Hi:(small text)". price with amount 3 gives "$6". The self-closing
        // badge counts as having an end tag, giving "[new:YES]", and boxed, set by box's end run,
        // prints "YES".
        assertEquals("Hi:(small text)$6[new:YES]YES", out.trim());
        // cfmodule in script without a body has no end tag
        assertEquals("[s:NO][t:NO]", PageRunner.page("customtags/script.cfm",
                "<cfscript>module template='ui/badge.cfm' label='s'; cfmodule(template='ui/badge.cfm', label='t');</cfscript>").trim());
        // taglib='./' is the page's folder, not the web root
        PageRunner.write("customtags/dot/here.cfm", "<cfoutput>here:#thisTag.hasEndTag#</cfoutput>");
        // <d:here> has no closing tag, so the tag runs once with hasEndTag NO.
        assertEquals("here:NO", PageRunner.page("customtags/dot/page.cfm", "<cfimport prefix='d' taglib='./'><d:here>").trim());

        PageRunner.write("customtags/missing.cfm", "<cf_nosuchtag>");
        var missing = PageRunner.get("/customtags/missing.cfm");
        assertEquals(500, missing.statusCode());
        // The error names the template file that was looked up, formed from the tag name plus
        // .cfm.
        assertTrue(missing.body().contains("nosuchtag.cfm was not found"), missing.body());
    }

    /** A tag instance keeps its variables (and attributes) from its start run to its end run. */
    @Test
    void keepsVariablesFromStartToEnd() throws Exception
    {
        PageRunner.write("customtags/keep.cfm", "<cfif thisTag.executionMode eq 'start'><cfset started = attributes.v><cfset attributes.more = 1>"
                + "<cfelse><cfoutput>#started##attributes.more#</cfoutput></cfif>");
        // Trace: "1" is the body, written between the runs. The end run then prints "x" kept in
        // started and the attributes.more set to 1 in the start run.
        assertEquals("1x1", PageRunner.page("customtags/keeper.cfm", "<cf_keep v='x'>1</cf_keep>").trim());
    }

    /** What the end run writes follows the body (a tag that wraps its body), also under enablecfoutputonly. */
    @Test
    void endRunOutputFollowsBody() throws Exception
    {
        PageRunner.write("customtags/wrap.cfm", "<cfif thisTag.executionMode eq 'start'><div><cfelse></div></cfif>");
        // The start run opens the div and the end run closes it, so the body lands between them.
        assertEquals("<div>body</div>", PageRunner.page("customtags/wrapper.cfm", "<cf_wrap>body</cf_wrap>").trim());
        // under enablecfoutputonly, what the tag's cfoutput blocks wrote in its body and end run is kept
        PageRunner.write("customtags/layout.cfm", "<cfif thisTag.executionMode eq 'end'><cfoutput>[#thisTag.generatedContent#]</cfoutput>"
                + "<cfset thisTag.generatedContent = ''></cfif>");
        assertEquals("[<b>x</b>]", PageRunner.page("customtags/only.cfm", "<cfsetting enablecfoutputonly='yes'><cf_layout><cfoutput><b>x</b></cfoutput></cf_layout>").trim());
    }
}
