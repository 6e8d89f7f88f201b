/*
 * Builds the setter function of a property. Its name is SET plus the upper-cased property name,
 * and its metadata describes one required parameter of the property's type. Calling it checks the
 * argument and binds it in the variables scope of the target component, or of the calling page
 * when there is no component. It then returns the target, so calls can be chained as in
 * obj.setA(1).setB(2).
 */
package coldfusion.runtime;

import coldfusion.util.Key;

/**
 * The setter a property with accessors gives its component: setName(value) stores the value in
 * the component's variables scope, checked against the property's type, and returns the
 * component.
 */
public class ImplicitSetter extends ImplicitUDFMethod
{
    private static final long serialVersionUID = 1L;

    private final String propertyName;
    private final String type;
    private final String pagePath;
    private final String name;
    private final AttributeCollection metadata;

    public ImplicitSetter(String propertyName, String type, String path)
    {
        this.propertyName = propertyName;
        // An empty or missing type becomes "any". A property named firstName gets the setter name
        // SETFIRSTNAME.
        this.type = type == null || type.length() == 0 ? "any" : type;
        this.pagePath = path;
        this.name = "SET" + propertyName.toUpperCase();
        this.paramNames = new String[] { propertyName };
        this.metadata = new AttributeCollection();
        metadata.put(Key.NAME, name);
        metadata.put(Key.PARAMETERS, new Object[] { new AttributeCollection(new Object[] { "NAME", propertyName,
                "TYPE", this.type, "REQUIRED", "true" }) });
        metadata.put("returntype", "any");
        metadata.put("access", "public");
    }

    protected Object runFunction(Object instance, CFPage page, ArgumentCollection args)
    {
        Object value = args.get(0);
        // A null argument counts as missing and is refused before the type check.
        if (value == null) {
            throw new ArgumentRequiredException(propertyName, name);
        }
        if (!isOfType(value, type)) {
            throw new InvalidArgumentTypeException(propertyName, name, type);
        }
        TemplateProxy tp = (TemplateProxy) instance;
        // A null instance means the setter runs outside a component, so the page's own variables
        // scope receives the value.
        VariableScope scope = tp != null ? tp.getVariableScope() : page.pageContext.getVariableScope();
        scope.bind(propertyName, value);
        return instance;
    }

    public String getName()
    {
        return name;
    }

    protected String[] getParamList()
    {
        return new String[] { propertyName };
    }

    public Object getMetadata()
    {
        return metadata;
    }

    public String getPagePath()
    {
        return pagePath;
    }
}
