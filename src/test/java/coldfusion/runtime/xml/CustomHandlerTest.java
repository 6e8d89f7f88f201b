package coldfusion.runtime.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Array;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.provider.SerializerProxyWrapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Values go to XML and back through the registry's built-in handlers; with a custom
 * serializer in the application's settings (a Java stand-in for the application's serializer
 * component here), values are written and read by it instead.
 */
class CustomHandlerTest
{
    /** Writes and reads lists of strings as "a|b|c"; other values are refused. */
    static class PipeSerializer extends SerializerProxyWrapper
    {
        PipeSerializer()
        {
            super(null);
        }

        public boolean canSerialize(String type)
        {
            return "XML".equals(type);
        }

        public String serialize(Object data, String type)
        {
            if (data instanceof List)
                return "<pipe>" + String.join("|", (List<String>) data) + "</pipe>";
            throw new IllegalArgumentException("only lists");
        }

        public boolean canDeSerialize(String type)
        {
            return true;
        }

        public Object deserialize(String data, String type, String className)
        {
            return List.of(data.replaceAll("</?pipe>", "").split("\\|"));
        }
    }

    private ApplicationScope app;
    private FusionContext old;

    @AfterEach
    void tearDown()
    {
        FusionContext.setCurrent(old);
        if (app != null)
            ApplicationScopeTracker.cleanUp(app);
    }

    @Test
    void roundTripsWithAndWithoutCustomSerializer() throws Exception
    {
        Registry registry = new Registry();
        Struct value = new Struct();
        Array tags = new Array();
        tags.add("x");
        tags.add("y");
        value.put("name", "Ann <a&b>");
        value.put("age", 42);
        value.put("tags", tags);
        value.put("html", "<p>hi</p>");
        value.put("note", " ");

        XMLGenerator xg = new XMLGenerator();
        registry.serialize(xg, value, false);
        Map back = (Map) registry.deserialize(new XMLReader(xg.toString()), null, false);
        assertEquals("Ann <a&b>", back.get("NAME"));
        assertEquals(42.0, back.get("AGE"));
        assertEquals(List.of("x", "y"), back.get("TAGS"));
        // text that reads as markup, or blank text, is still a string
        assertEquals("<p>hi</p>", back.get("HTML"));
        assertEquals(" ", back.get("NOTE"));

        FusionContext fc = new FusionContext();
        fc.setApplicationName("customSerializerApp");
        old = FusionContext.setCurrent(fc);
        app = ApplicationScopeTracker.createApplication("customSerializerApp");
        Struct settings = new Struct();
        settings.put("CustomSerializerInstance", new PipeSerializer());
        app.setApplicationSettings(settings);

        xg = new XMLGenerator();
        registry.serialize(xg, tags, true);
        assertEquals("<pipe>x|y</pipe>", xg.toString());
        assertEquals(List.of("x", "y"), registry.deserialize(new XMLReader(xg.toString()), List.class, true));

        // a serializer failure reaches the caller as a SerializationException
        assertThrows(SerializationException.class, () -> registry.serialize(new XMLGenerator(), value, true));

        // a serializer that does not take XML (canSerialize("XML") false) leaves values to the built-in handlers
        settings.put("CustomSerializerInstance", new PipeSerializer() {
            public boolean canSerialize(String type) { return false; }
            public boolean canDeSerialize(String type) { return false; }
        });
        xg = new XMLGenerator();
        registry.serialize(xg, value, true);
        assertEquals("Ann <a&b>", ((Map) registry.deserialize(new XMLReader(xg.toString()), null, true)).get("NAME"));

        // a component's XML read where no component is asked for: its data, no component made
        fc.pageContext = new NeoPageContext();
        XMLReader person = new XMLReader("<component name=\"Person\"><entry key=\"name\">Ann</entry></component>");
        assertEquals("Ann", ((Map) registry.deserialize(person, null, false)).get("NAME"));
    }
}
