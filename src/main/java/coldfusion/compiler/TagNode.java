/*
 * Defines the shared base for tag statement nodes in the parse tree. It holds the tag name token
 * and the parsed attribute expression list. On first access through initAttr it turns that list
 * into a lookup map, and the accessors and the cfmail distribution logic all read and write that
 * map. Further helpers resolve the tag handler class and attribute types from a TagInfo, and set
 * up runtime attribute validation. They also pin error locations to the tag name token.
 */
package coldfusion.compiler;

import coldfusion.jsp.JRunTagLibraryInfo;
import coldfusion.jsp.JSTTagInfo;
import coldfusion.osgi.scanner.ModulesCodeScannerValidator;
import coldfusion.server.ServiceFactory;
import coldfusion.server.felix.FelixUtil;
import coldfusion.util.OrderedCaseInsensitiveHashtable;

import jakarta.servlet.jsp.tagext.TagAttributeInfo;
import jakarta.servlet.jsp.tagext.TagInfo;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public abstract class TagNode extends StatementNode
{
   public TagNode(int id)
   {
      super(id);
   }

   // various fields that we keep around for semantic analysis
   // (via context setting)
   /**
    * <code>attrList</code> must be present if attrMap is present.
    */
   ASTexprlist attrList;
   /**
    * Stays null until initAttr fills it from attrList; every accessor below calls initAttr first,
    * so reads before that point still see the attributes.
    */
   Hashtable attrMap;

   Token tagName;

   String tagVar;

   boolean runtimeValidation;
   boolean calledFromScript;

   String switchAttrList;
   String switchAttrName;

   JSTTagInfo templateInfo = null;
   TagInfo tagInfo = null;

   void setTagName(Token name)
   {
      tagName = name;
   }

   /**
    * With no tag name set yet, the copy is taken from the node's start token, so a name can be
    * given to a node that was parsed without one.
    */
   void setTagName(String name)
    {
     if (tagName != null)
     {
        tagName = TokenUtil.copyToken(tagName);
     }
     else
     {
      tagName = TokenUtil.copyToken(getStartToken());
     }
    tagName.image = name;
    }

   /**
    * Needs tagName to be set. "cfx:foo" yields "cfx"; a name with no colon yields null rather than
    * an empty string.
    */
   String getPrefix()
   {
      int colon = tagName.image.indexOf(':');
      if (colon != -1)
      {
        return tagName.image.substring(0, colon);
      }
      return null;
   }

   public String getTagName()
   {
      if (tagName != null)
      {
        return tagName.image;
      }
      return null;
   }

   String getTagVar()
   {
      return tagVar;
   }

   /**
    * The list is adopted as a child of this node. initAttr does not rebuild an existing map, so
    * this must run before the first attribute access or its entries are never seen.
    */
   void setAttrList(ASTexprlist list)
   {
      attrList = list;
      list.jjtSetParent(this);
   }

   /**
    * initialize attributes
    */
   void initAttr() throws ParseException
   {
      // Idempotent: once the map exists, later calls do nothing, even if attrList has changed
      // since.
      if (attrMap != null)
         return;

      attrMap = new OrderedCaseInsensitiveHashtable();
      if (attrList != null)
      {
         attrList.populateMap(attrMap);
      }
   }


   /**
    * like get attr node but throws an exception if not found
    */
   ExprNode getRequiredAttrNode(String attr) throws ParseException
   {
      // Missing attributes are reported against the tag name token, so the error points at the
      // tag.
      ExprNode node = getAttrNode(attr);
      if (node != null)
         return node;
      else
         throw new RequiredAttributeException(tagName, attr);
   }

   void putAttrNode(String name, ExprNode node) throws ParseException
   {
      initAttr();
      attrMap.put(name, node);
   }

   /**
    * get an attribute node
    */
   public ExprNode getAttrNode(String attr) throws ParseException
   {
      initAttr();
      // Entries stored through setNamedAttribute as plain Nodes are reported as absent here, not
      // as a cast failure.
      Object value = attrMap.get(attr);
      return value instanceof ExprNode ? (ExprNode) value : null;
   }


   /**
    * get a named attribute
    */
   @Override
   public Node getNamedAttribute(String key)
   {
      initAttr();
      Object value = attrMap.get(key);
      return value instanceof Node ? (Node) value : null;
   }


   /**
    * set a named attribute
    */
   @Override
   public void setNamedAttribute(String key, Node value)
   {
      initAttr();
      attrMap.put(key, value);
   }


   /**
    * get an optional attribute, falling back to a literal default
    */

   ExprNode getAttrNode(String attr, String defaultVal) throws ParseException
   {
      ExprNode n = getAttrNode(attr);
      // The default literal is built on each call and not stored, so the map still reports the
      // attribute as missing.
      if (n == null)
         n = new ASTliteral(defaultVal, this);
      return n;
   }

   public void removeAttrNode(String attr) throws ParseException {
       initAttr();
       attrMap.remove(attr);
   }

   /**
    * Return an enumeration of attribute keys.
    */

   @Override
   public Enumeration getAttrNames() throws ParseException
   {
      initAttr();
      return attrMap.keys();
   }

   /**
    * Children are the body between start and end tag, so a childless node counts as having no end
    * tag.
    */
   boolean hasEndTag()
   {
      return children != null && children.length > 0;
   }


   Class getTagClass(TagInfo tagInfo) throws TagClassNotFoundException
   {
      JRunTagLibraryInfo tld = (JRunTagLibraryInfo) tagInfo.getTagLibrary();
      try {
        return JRunTagLibraryInfo.getTagClass(tagInfo);
      } catch (ClassNotFoundException cnfe) {
        // Any tag whose lowercase name starts with "exchange" shares one module lookup under the
        // key "exchange".
        String tagName = tagInfo.getTagName().toLowerCase();
        if(tagName.startsWith("exchange"))
          tagName = "exchange";
        // report a missing module rather than a missing class when the tag belongs to one
        String moduleName = ModulesCodeScannerValidator.tags.get(tagName.toLowerCase());
        // The module error is raised only when the tag maps to a non-empty module name that is not
        // installed. Otherwise the missing class is reported as such.
        if (moduleName != null && moduleName.length() > 0 && FelixUtil.installed(moduleName, null) == false )
		   throw new ServiceFactory.ModuleNotAvailableException(moduleName);
        throw new TagClassNotFoundException(cnfe, tagInfo);
      } catch (Exception ex) {
        throw new TagClassNotFoundException(ex, tagInfo);
      }
   }

   /**
    * @exception TagAttributeNotFoundException if the setter does not take exactly one argument
    */
   Class getAttributeClass(TagInfo tagInfo, String attrName, Class handlerClass) throws ParseException
   {
      // The setter is looked up by name plus arity; for attribute "timeout" the name is "set" +
      // "timeout". Its single parameter type is the attribute's Java type.
      Method method = ASTruntimeCall.findMethod(handlerClass, "set" + attrName, 1);
      Class[] types = method.getParameterTypes();
      if (types.length == 1)
         return types[0];
      else
         throw new TagAttributeNotFoundException(getTagName(), attrName);
   }

   TagAttributeInfo getAttributeInfo(TagInfo tagInfo, String attrName) throws TagAttributeNotFoundException
   {
      TagAttributeInfo[] attrs = tagInfo.getAttributes();
      // The match ignores case, and a null attribute array is treated as empty, so it falls
      // through to the not-found exception.
      for (int i = 0; attrs != null && i < attrs.length; i++) {
         if (attrs[i].getName().equalsIgnoreCase(attrName))
            return attrs[i];
      }
      throw new TagAttributeNotFoundException(getTagName(), attrName);
   }
	
	@Override
    public abstract void accept(JJTreeVisitor visitor) throws ParseException;


   public static class IllegalRuntimeAttributeException extends ParseException
   {
      public String attribute;
      IllegalRuntimeAttributeException(Token t, String a)
      {
         super(t);
         this.attribute = a;
      }
   }

   /**
    * Thrown when an attribute value is unacceptable.  For example:
    *
    * <mm:xyz someattr="blue">
    * someattr can only be an integer
    */
   public static class InvalidAttributeValueException extends ParseException
   {
      public String attribute;
      /**
       * Used in the message when the constructor gets a null tag description.
       */
      public String strTag="cfcomponent tag";

      InvalidAttributeValueException(String a, String t)
      {

         attribute = a;
         if ( t !=null)
            strTag=t;
      }
   }

	
   /**
    * Checks only the direct parent; when it is not a TagNode the answer is false whatever name is
    * passed.
    */
   public boolean hasParent(String parent ) {
      Node p = jjtGetParent();
      if (  p instanceof TagNode ) {
         return parent.equalsIgnoreCase(((TagNode)p).getTagName());
      }
      return false;
   }


   /**
    * The start tag {tagName} must have a matching end tag.
    */
   public static class MissingEndTagException extends ParseException
   {
      public String tagName;

      MissingEndTagException(Token tag)
      {
         super(tag);
         this.tagName = tag.image;
      }
   }

   void setEmpty()
   {
      isEmpty = true;
   }

   public boolean isEmpty()
   {
      return isEmpty;
   }

   private boolean isEmpty;

   public boolean isCalledFromScript(){
	   return calledFromScript;
   }
	    
   public void setCalledFromScript(boolean calledFromScript){
	   this.calledFromScript = calledFromScript;
   }
	
   Class getTagClass()
   {
      return tagClass;
   }

   int tagCount;
   int slot;
   Class tagClass;

  /**
   * Caches the result of distributeAttributes. A null result (not cfmail, or nothing to move) is
   * not cached, so later calls scan again and again find nothing.
   */
  private Map distributedAttrs = null;
  /*
   Filters attributes for cfmail distribution.
   It removes the distributed attributes from the tag and returns
   them; the result is cached.
   */
  Map distributeAttributes() throws ParseException {
    if (distributedAttrs != null)
      return distributedAttrs;

    Hashtable result = null;
    Enumeration attrNames = getAttrNames();
    while (attrNames.hasMoreElements()) {
      try {
        String nextName = attrNames.nextElement().toString();
        if (shouldDistribute(nextName)) {
          if (result == null) {
            result = new Hashtable();
          }
          // The node is read before removal, because getAttrNode would return null once the entry
          // is gone.
          result.put(nextName, getAttrNode(nextName));
          removeAttrNode(nextName);
        }
      } catch (NoSuchElementException ex) {
        // Converts an exhausted enumeration into an internal compiler error instead of a parse
        // error.
        throw new CompilerInternalException(ex);
      }
    }

    distributedAttrs = result;
    return result;
  }

  private boolean shouldDistribute(String attrName) {
    // For cfmail, everything except query, startrow, maxrows, group, groupcasesensitive and
    // attributecollection is moved; to, from and subject are moved, query stays. Other tags never
    // move anything.
    if (getTagName().equalsIgnoreCase("cfmail")) {
      return !(attrName.equalsIgnoreCase("query") ||
                attrName.equalsIgnoreCase("startrow") ||
                attrName.equalsIgnoreCase("maxrows") ||
                attrName.equalsIgnoreCase("group") ||
                attrName.equalsIgnoreCase("groupcasesensitive") ||
                attrName.equalsIgnoreCase("attributecollection"));

    } else {
      return false;
    }
  }

  /**
   * For attributes Name and Type this stores "name,type", with no trailing comma; with no
   * attributes the list is "". It also records which attribute drives the switch.
   */
  public void prepareRuntimeAttrValidation(String switchAttrName)throws ParseException {
    StringBuffer attrList=new StringBuffer();

    Enumeration attrNames = getAttrNames();
    while (attrNames .hasMoreElements())
    {
      attrList.append(attrNames .nextElement().toString().toLowerCase());
      if ( attrNames.hasMoreElements() )
        attrList.append(",");
    }
    switchAttrList=attrList.toString();
    this.switchAttrName=switchAttrName;
    runtimeValidation = true;
  }
  public ParseException setStartLocation(ParseException pex)
  {
    Token tErr = pex._getErrorToken();
    // An error with no token, or one pointing at the node start, is moved onto the tag name. The
    // same exception is returned so it can be thrown directly.
    if( tErr == null || tErr == getStartToken()){
      pex.setStartToken(tagName);
    }
    return pex;
  }

  public boolean containsArgumentsAttr()
  {
    initAttr();
    // Only the key "attributecollection" is checked.
    if( attrMap.containsKey( "attributecollection" ) )
      return true;
    return false;
  }

  /**
   * Uses the same tag test as shouldDistribute, so it is true exactly when distributeAttributes
   * can move anything.
   */
  boolean isDistributedTag() {
    if("cfmail".equalsIgnoreCase(getTagName()))
      return true;
    return false;
  }
  
  /*
   * This method returns the ASTtagAttribute that is associated with the specified attribute name.
   * @param attributeName : name of the attribute to look-up.
   * @return: ASTTagAttribute or null, if Attribute Name is not present.
   */
  public ASTtagAttribute getAttributeKeyNode(String attributeName) {
	  // Searches the raw attrList children, not attrMap, so it returns the attribute's own node
	  // (first case-insensitive match), or null when no list or no match exists.
	  if(attrList == null)
		  return null;
	  List <Node> children =  attrList.getAllChildren();
	  if(children == null)
		  return null;
	  
	  for(Node child: children) {
		  if(child instanceof ASTtagAttribute && ((ASTtagAttribute)child).getName().equalsIgnoreCase(attributeName))
			  return (ASTtagAttribute)child;
	  }
	  return null;
  }
}
