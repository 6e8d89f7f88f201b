/*
 * Table behind a custom tag's thisTag scope; the constructor seeds GeneratedContent as empty text.
 * put sends writes of the generated content to setGeneratedContent, which sets contentChanged.
 * Writes to HasEndTag or ExecutionMode throw, while setBodyContent loads the buffered body and
 * clears the flag. isContentChanged therefore reports whether content was set since the body was
 * last loaded.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ExpressionException;
import coldfusion.util.CaseKey;
import coldfusion.util.FastHashtable;

import jakarta.servlet.jsp.tagext.BodyContent;

import java.io.IOException;

/**
 * A scope that holds a custom tag's properties: GeneratedContent,
 * ExecutionMode and HasEndTag. Only GeneratedContent may be set through
 * {@link #put(Object, Object)}; the other two are read-only.
 */
public class ThistagScope extends FastHashtable
{
    public ThistagScope()
    {
        super.put("GeneratedContent", "");
    }
    
    void setGeneratedContent(Object text) throws IOException {
        super.put("generatedcontent", text.toString());
        contentChanged = true;
    }
    
    void setExecutionMode(String val) {
        super.put("executionMode", val);
    }
    
    void setHasEndTag(String val) {
        super.put("hasendtag", val);
    }
    
    /**
     * Copies the body's current text and clears the flag, since this text was not set by page
     * code.
     */
    public void setBodyContent(BodyContent b)
    {
        super.put("generatedcontent",b.getString());
        contentChanged = false;
    }
    
    public boolean isContentChanged()
    {
        return contentChanged;
    }
    
    @Override
	public Object put(Object name, Object value){
    	
    	// A CaseKey becomes a String so the case-insensitive name checks below apply to it.
    	if(name instanceof CaseKey){
    		name = name.toString();
    	}
    	
    	// Returns the previous content; if setGeneratedContent throws IOException, null is
    	// returned and the content is not changed.
    	if(name instanceof String && ((String)name).equalsIgnoreCase("generatedcontent")){
    		try {
				String old = (String)super.get("GEneratedContent");
				this.setGeneratedContent(value);
				return old;
			} catch (IOException ex) {
				return null;
			}
    	}else if(name instanceof String && ((String)name).equalsIgnoreCase("hasendtag")){
    		throw new UnableSetThisTagException("HasEndTag");
    	}else if(name instanceof String && ((String)name).equalsIgnoreCase("executionmode")){
    		throw new UnableSetThisTagException("ExecutionMode");
    	}
    	// Any other name is stored unchanged.
    	return super.put(name, value);
    	
    }
    
   
    private boolean contentChanged = false;
    public String  executionMode;
    public String hasEndTag;
    
    public static final class UnableSetThisTagException extends ExpressionException {


		UnableSetThisTagException(String variableName) {
			this.variableName = variableName;
		}

		public String getVariableName() {
			return variableName;
		}

		
		private String variableName;
	}
}
