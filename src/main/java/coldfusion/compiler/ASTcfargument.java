/*
 * Parse-tree node for a cfargument tag. setAttrList validates name, required and type at parse
 * time and turns any conversion failure into a ParseException that names the attribute.
 * registerArgument then adds the argument to a parameter definition under its uppercased name,
 * rejecting repeats and noting a final marker. accept does nothing, so visitors never descend into
 * this node.
 */
package coldfusion.compiler;

import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.tagext.validation.IllegalAttributeValueException;
import coldfusion.tagext.validation.RequiredAttributesException;
import coldfusion.util.FastHashtable;

public class ASTcfargument extends TagNode {
	int paramIndex;
	String paramName;
	ASTcfargument(int id) {
		super(id);
	}
	
	/**
	 * This is called at parse time after parsing the parameterdefinition
	 * section.
	 */
	void registerArgument(ASTparameterDefinition paramDef, Node complexRef ) {
		ExprNode node = getAttrNode("name");
		Token nameToken = extractToken(node,"cfargument","name");
		// hasParameter is checked with the uppercased name.
		paramName = nameToken.image.toUpperCase();
		if (paramDef.hasParameter(paramName)) {
			throw new IllegalArgumentRedefinitionException(nameToken);
		}
		// paramIndex is whatever position addParameter or addComplexParam returns.
		if(complexRef == null)
			paramIndex = paramDef.addParameter(nameToken);
		else
			paramIndex = paramDef.addComplexParam(nameToken,complexRef);
	
		// Only the presence of a final attribute is checked, never its value.
		ExprNode finalMarkerNode = getAttrNode("final");
		if ( finalMarkerNode != null)
		{
			paramDef.addFinalParameter(nameToken);
		}
	}
	
	public void accept(JJTreeVisitor cfml) {
		// do nothing
	}
	
	/**
	* Sets the attribute list for CFARGUMENT and validates the name,
	* required and type attributes.
	**/
	final void setAttrList(ASTexprlist attr) {
		
		this.attrList = attr;
		attr.jjtSetParent(this);
		FastHashtable attrMap = new FastHashtable();
		
		attr.populateMap(attrMap);
		
		Object tmpObj= null;
		tmpObj = attrMap.get("name");
		// A missing name, or one that is not an ExprNode, raises RequiredAttributesException.
		if(tmpObj!=null && tmpObj instanceof ExprNode)
		{
			String argumentName = null;
			ExprNode node = (ExprNode)tmpObj;
			// attrName tracks which attribute is being validated so the catch can report it. It
			// stays empty while the name itself is checked.
			String attrName = "";
			
			try
			{
				// Names of arguments must be valid simple identifiers.
				Token nameToken = extractToken(node,"CFARGUMENT", "name");
				argumentName = Cast._String(nameToken.image);
				if(!CFMLParserBase.isValidSimpleIdentifier(argumentName))
							throw new IllegalArgumentNameException(nameToken);
				
				// Validate required attribute. It's optional.
				attrName = "required";
				tmpObj = attrMap.get(attrName);
				if(tmpObj instanceof ExprNode)
				{
					node = (ExprNode)tmpObj;
					// The result is discarded. The call is made only so that a non-boolean value
					// throws ExpressionException.
					Cast._boolean(extractToken(node).image);
				}
				
	           // Validate type attribute. Its optional.
				attrName = "type";
				tmpObj = attrMap.get(attrName);
				if(tmpObj instanceof ExprNode)
				{
					node = (ExprNode)tmpObj;
					Cast._String(extractToken(node).image);
				}
			}
			 catch(ExpressionException ee)
			 {
				 throw ParseException.wrap(new IllegalAttributeValueException("CFARGUMENT",attrName,ee.getMessage()), this, tagName);
			 }
		}
		else
				throw ParseException.wrap(new RequiredAttributesException("CFARGUMENT","name"), this, tagName);
	}
	
	/**
	 * Carries the raw token text of the rejected name.
	 */
	public static final class IllegalArgumentNameException extends AbstractParseException {
		String m_sName;
		IllegalArgumentNameException(Token name)
		{
			super(name);
			m_sName = name.image;
		}
		public String getArgName() { return m_sName ; }
	}

	public static final class IllegalArgumentRedefinitionException extends AbstractParseException {
		String m_sName;
		IllegalArgumentRedefinitionException(Token name)
		{
			super(name);
			m_sName = name.image;
		}
		public String getArgName() { return m_sName ; }
	}
}
