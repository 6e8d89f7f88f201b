/*
 * Adapts a component to the four serializer calls by invoking its methods by name with the current
 * request's page context. Results are converted to the booleans and strings that callers expect.
 */
package coldfusion.runtime.provider;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;

/**
 * The application's custom serializer component (this.customSerializer) as JSON and XML
 * serialization call it: canSerialize(type), serialize(data, type), canDeserialize(type) and
 * deserialize(data, type, className), run in the current request.
 */
public class SerializerProxyWrapper
{
    private final TemplateProxy serializer;

    public SerializerProxyWrapper(TemplateProxy serializer) {
        this.serializer = serializer;
    }

    private Object call(String method, Object... args) throws Throwable {
        FusionContext fc = FusionContext.getCurrent();
        // Outside a request there is no page context, and the component is invoked with null.
        NeoPageContext pc = fc == null ? null : fc.pageContext;
        return serializer.invoke(method, args, pc);
    }

    public boolean canSerialize(String type) throws Throwable {
        // The component's return value goes through Cast._boolean, so it need not be a Java
        // Boolean.
        return Cast._boolean(call("canSerialize", type));
    }

    public String serialize(Object data, String type) throws Throwable {
        Object result = call("serialize", data, type);
        // A null result stays null instead of becoming text.
        return result == null ? null : Cast._String(result);
    }

    public boolean canDeSerialize(String type) throws Throwable {
        // The component's method must be named canDeserialize, with a lower-case s.
        return Cast._boolean(call("canDeserialize", type));
    }

    public Object deserialize(String data, String type, String className) throws Throwable {
        return call("deserialize", data, type, className);
    }
}
