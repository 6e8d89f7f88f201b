/*
 * Handles a cfimport tag. doImport reads TAGLIB, PREFIX and PATH and rejects PATH combined with
 * either of the others. It registers an import path, or a taglib under a normalized prefix. When
 * taglib registration returns false, shouldCheckLic becomes true. Any exception during
 * registration is rethrown as TaglibLookupException.
 */
package coldfusion.compiler;

public final class ASTcfimport extends ASTcftag 
{

	private String namespace;
	private String taglib;
	private String webservice;
	
	ASTcfimport(int id) {
		super(id);
		
	}
	
	private boolean checkLic = false;
	
	/**
	* Whether the license should be checked for the imported taglib.
	**/
	boolean shouldCheckLic()		{		return checkLic;  	}

	void doImport() throws ParseException 
	{
		
		ExprNode taglibNode = getAttrNode("TAGLIB");
		ExprNode namespaceNode = getAttrNode("PREFIX");
		ExprNode importPathNode = getAttrNode("PATH");
		
		if (importPathNode!=null && (taglibNode!=null || namespaceNode!=null))
			throw new InvalidAttributeCombination();
		if (importPathNode!=null)
				getTranslationContext().registerImportPath(EvaluateEngine._String(importPathNode));
		
		if (taglibNode!=null)
				taglib = EvaluateEngine._String(taglibNode);
		if ( namespaceNode != null ) {
			namespace = EvaluateEngine._String(namespaceNode);
			// A non-empty prefix gets a trailing colon unless it already ends in ":" or "_". For
			// example, "my" becomes "my:", "my_" is unchanged, and an empty prefix stays empty.
			if ( namespace.length() > 0 && !namespace.endsWith(":") && !namespace.endsWith("_") )
				namespace = namespace + ":";
		}
		else
				namespace = "" ;
		if ( taglib != null ) {
			try {
				// A false return from registerTaglib is the only thing that sets checkLic.
				if (!getTranslationContext().registerTaglib(namespace, taglib) )
					checkLic = true;
			} catch (Exception e) {
				throw new TaglibLookupException(taglib,e);
			}
		}
	}
	
	public static class InvalidAttributeCombination extends AbstractParseException {
		
	}
	public static class TaglibLookupException extends AbstractParseException {
		public String taglib;
		public TaglibLookupException(String taglib,Throwable rootCause ) {
			super(rootCause);
			this.taglib = taglib;
		}
		
		/**
		 * Reports the message of the wrapped registration exception.
		 */
		public String getCauseString() { 
			return getRootCause().getMessage() ; 
		}
	}
	public String getNamespace() 
	{
		return this.namespace;
	}
	
	public void accept(JJTreeVisitor cfml) throws ParseException 
	{
		cfml.visit((TagNode)this);

	}

}
