/*
 * Lets a tag name the ajax scripts it needs and write them through the given assembler.
 */
package coldfusion.tagext.html.ajax;

/**
 * A tag whose HTML needs script files of the server's ajax package: it imports them through the
 * page's HtmlAssembler.
 */
public interface AjaxImport
{
    void generateImports(String tagName, HtmlAssembler htmlAssembler);
}
