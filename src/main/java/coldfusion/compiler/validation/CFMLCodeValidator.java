/*
 * Tree visitor that checks each tag's required attributes against the TagInfo its translation
 * context returns. Tags without a name, tags called from script, JSTL tags, tags without attribute
 * info and tags given an attributecollection are skipped. Each missing required attribute becomes
 * a MissingTagAttributeException; report throws it at once when no collector was given, or hands
 * it to the collector so checking continues.
 */
package coldfusion.compiler.validation;

import coldfusion.compiler.JJTreeVisitor;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.TagNode;
import coldfusion.jsp.JSTTagInfo;

import jakarta.servlet.jsp.tagext.TagAttributeInfo;
import jakarta.servlet.jsp.tagext.TagInfo;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks a parsed page before it is translated: every tag of the tag library must have the
 * attributes its description marks required (unless an attributecollection supplies them). The
 * first problem is thrown, or, with a collector, all problems are collected.
 */
public class CFMLCodeValidator extends JJTreeVisitor
{
    private final ValidationResultCollector collector;

    public CFMLCodeValidator()
    {
        this(null);
    }

    public CFMLCodeValidator(ValidationResultCollector collector)
    {
        this.collector = collector;
    }

    public void visit(TagNode tag) throws ParseException
    {
        String name = tag.getTagName();
        // Tags invoked from script are not checked here.
        if (name == null || tag.isCalledFromScript())
            return;
        TagInfo info;
        try {
            // An IllegalStateException from the lookup skips the tag instead of failing
            // validation.
            info = tag.getTranslationContext().getTagInfo(name);
        } catch (IllegalStateException noContext) {
            return;
        }
        if (info == null || info instanceof JSTTagInfo || info.getAttributes() == null)
            return;
        Set<String> given = new HashSet<String>();
        Enumeration names = tag.getAttrNames();
        while (names.hasMoreElements())
            given.add(names.nextElement().toString().toLowerCase());
        // attributecollection may supply any attribute at run time, so no attribute can be shown
        // to be missing.
        if (given.contains("attributecollection"))
            return;
        for (TagAttributeInfo attr : info.getAttributes()) {
            // Example: for a tag whose info requires name, a tag given Name passes, while a tag
            // given nothing gets one error for each missing required attribute, in the order
            // getAttributes returns them.
            if (attr.isRequired() && !given.contains(attr.getName().toLowerCase()))
                report(new MissingTagAttributeException(tag, attr.getName()));
        }
    }

    private void report(MissingTagAttributeException error)
    {
        // Without a collector, the first missing attribute ends the visit with an exception.
        if (collector == null)
            throw error;
        collector.collectValidationResult(error);
    }

    /**
     * The tag {tagName} requires the attribute {attribute}.
     */
    public static class MissingTagAttributeException extends CFMLValidationException
    {
        public String tagName;

        public String attribute;

        MissingTagAttributeException(TagNode tag, String attribute)
        {
            this.tagName = tag.getTagName();
            this.attribute = attribute;
            // Line numbers come from the tag's start and end tokens.
            setLineNumbers(tag);
            if (tag.getStartToken() != null)
                setStartToken(tag.getStartToken());
        }

        public String getFeatureName()
        {
            return tagName;
        }

        public String getCategory()
        {
            return "Tag";
        }

        /**
         * A single finding holds no further results.
         */
        public void collectValidationResult(CFMLValidationException error)
        {
            // Adding results to a finding always fails; it is a collector only through its base
            // class.
            throw new UnsupportedOperationException("a finding collects no results");
        }

        public java.util.Collection getValidationResult()
        {
            // The finding reports itself as its single result.
            return java.util.Collections.singletonList(this);
        }

        public void reset()
        {
            // Only the error token is cleared; the tag and attribute names stay.
            errorToken = null;
        }
    }
}
