package coldfusion.runtime.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.PageRunner;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * From Java: a class loaded as createObject("java") does, constructed and called with CFML
 * values (numbers are doubles), the overload chosen by the match rules.
 */
class JavaProxyTest
{
    public static class Counter
    {
        public int count;

        public Counter()
        {
        }

        public Counter(int start)
        {
            count = start;
        }

        public Counter(String label)
        {
            count = label.length();
        }

        public String describe(int n)
        {
            return "int " + n;
        }

        public String describe(String s)
        {
            return "string " + s;
        }

        public int add(int n)
        {
            return count += n;
        }

        public static String join(String[] parts)
        {
            return String.join("-", parts);
        }

        public String each(java.util.function.Function<String, String> f, String text)
        {
            return f.apply(text) + f.apply(text);
        }
    }

    @Test
    void constructsAndCallsWithOverloadChoice() throws Throwable
    {
        JavaProxy counter = JavaProxyFactory.getProxy(Counter.class.getName());
        assertSame(counter.invoke("init", new Object[] { 5.0 }), counter.getObject());
        assertEquals(5, ((Counter) counter.getObject()).count);
        assertEquals("int 7", counter.invoke("describe", new Object[] { 7.0 }));
        assertEquals("string 7.5", counter.invoke("describe", new Object[] { "7.5" }));
        assertEquals(7, counter.invoke("ADD", new Object[] { "2" }));
        Map fields = Cast._Map(counter);
        assertEquals(7, fields.get("COUNT"));
        fields.put("count", 1.0);
        assertEquals(1, ((Counter) counter.getObject()).count);

        Array parts = new Array();
        parts.add("a");
        parts.add("b");
        assertEquals("a-b", JavaProxyFactory.getProxy(Counter.class.getName()).invoke("join", new Object[] { parts }));

        // the harmless mistake: a method that doesn't exist
        MethodSelectionException e = assertThrows(MethodSelectionException.class, () -> counter.invoke("reset", new Object[0]));
        assertEquals("reset", e.methodName);
        assertEquals(0, e.matches);
        assertThrows(MethodSelectionException.class,
                () -> JavaProxyFactory.getProxy(Counter.class.getName()).invoke("init", new Object[] { new Struct() }));
        // 2.5 converts to int and to String, but fits neither
        assertThrows(MethodSelectionException.class,
                () -> JavaProxyFactory.getProxy(Counter.class.getName()).invoke("init", new Object[] { 2.5 }));
        assertThrows(JavaProxyFactory.JavaClassNotFoundException.class, () -> JavaProxyFactory.getProxy("no.such.Clazz"));
    }

    /** From a page: createObject and new java:, a field, a closure as a Function, a missing method. */
    @Test
    void fromPage() throws Exception
    {
        String counter = "'coldfusion.runtime.java.JavaProxyTest$Counter'";
        String out = PageRunner.page("j/java.cfm", "<cfscript>"
                + "c = createObject('java', " + counter + ").init(3);"
                + "d = new 'java:coldfusion.runtime.java.JavaProxyTest$Counter'('four');"
                + "writeOutput(c.describe(4) & ',' & c.add(d.count) & ',' & c.count & ',');"
                + "writeOutput(c.each(function(s) { return s & '!'; }, 'hi'));"
                + "writeOutput(',' & createObject('java', 'java.util.stream.IntStream').range(0, 4).sum());"
                + "l = createObject('java', 'java.util.ArrayList').init(); l.add(1);"
                + "try { l.removeIf(function(x) {}); } catch (any e) { writeOutput(',' & e.message); }"
                + "</cfscript>");
        assertEquals("int 4,7,7,hi!hi!,6,The value '' cannot be converted to a boolean.", out.trim());
        PageRunner.write("j/missing.cfm", "<cfscript>createObject('java', " + counter + ").reset();</cfscript>");
        assertEquals(500, PageRunner.get("/j/missing.cfm").statusCode());
    }

    /**
     * Methods of objects whose class isn't public, called through their public interface;
     * a createObject value given to a Java method goes in as its object.
     */
    @Test
    void nonPublicClassesAndWrappedArguments() throws Exception
    {
        String out = PageRunner.page("j/hidden.cfm", "<cfscript>"
                + "m = createObject('java', 'java.util.HashMap').init(); m.put('a', 1);"
                + "it = m.keySet().iterator(); keys = '';"
                + "while (it.hasNext()) keys &= it.next();"
                + "s = setNew(); s.add('p'); v = setValues(s); vals = '';"
                + "while (v.hasNext()) vals &= v.next();"
                + "for (x in setValues(s)) vals &= x;"
                + "sb = createObject('java', 'java.lang.StringBuilder').init('q');"
                + "list = createObject('java', 'java.util.Collections').synchronizedList(createObject('java', 'java.util.ArrayList').init());"
                + "list.add(sb);"
                + "writeOutput(m.keySet().size() & keys & ',' & vals & ',' & isInstanceOf(list.get(0), 'java.lang.StringBuilder'));"
                + "</cfscript>");
        assertEquals("1a,pp,YES", out.trim());
    }

    /** For-in over a Java set that is no CFSet walks its elements. */
    @Test
    void forInOverJavaSet() throws Exception
    {
        String out = PageRunner.page("j/forinset.cfm", "<cfscript>"
                + "m = createObject('java', 'java.util.LinkedHashMap').init(); m.put('a', 1); m.put('b', 2);"
                + "for (k in m.keySet()) writeOutput(k);"
                + "</cfscript>");
        assertEquals("ab", out.trim());
    }

    /** A value whose class isn't public (TreeMap's values) read as a struct. */
    @Test
    void nonPublicClassAsStruct() throws Exception
    {
        String out = PageRunner.page("j/hiddenbean.cfm", "<cfscript>"
                + "m = createObject('java', 'java.util.TreeMap').init(); writeOutput(m.values().empty);"
                + "</cfscript>");
        assertEquals("YES", out.trim());
    }

    /**
     * A createObject'd Java map and list used as a struct and an array, and a closure passed
     * to a method of a Java value that a Java method returned.
     */
    @Test
    void javaMapAndListAsStructAndArray() throws Exception
    {
        String out = PageRunner.page("j/collections.cfm", "<cfscript>"
                + "m = createObject('java', 'java.util.HashMap').init(); m.put('k', 'v');"
                + "l = createObject('java', 'java.util.ArrayList'); l.add('b'); l.add('a');"
                + "writeOutput(m['k'] & isStruct(m) & structCount(m) & ',' & isArray(l) & arrayLen(l) & arrayToList(l) & ',');"
                + "writeOutput(l.stream().filter(function(x) { return x == 'a'; }).count());"
                + "</cfscript>");
        assertEquals("vYES1,YES2b,a,1", out.trim());
    }

    /**
     * A createObject'd object used without init is the object it holds wherever a value
     * is wanted; a wrong call on an object made with init says what the same call without init says.
     */
    @Test
    void objectWithoutInitAsValueAndWrongCalls() throws Exception
    {
        String out = PageRunner.page("j/noinit.cfm", "<cfscript>"
                + "l = createObject('java', 'java.util.ArrayList'); l.add('a');"
                + "writeOutput(serializeJSON(l) & isInstanceOf(l, 'java.util.List') & l[1]);"
                + "l[1] = 'b'; for (x in l) writeOutput(x); writeOutput(createObject('java', 'java.util.ArrayList').empty);"
                + "writeOutput(isInstanceOf(createObject('java', 'java.util.ArrayList'), 'java.util.List'));"
                + "sb = createObject('java', 'java.lang.StringBuilder'); sb.append('hi');"
                + "bd = createObject('java', 'java.math.BigDecimal'); bd.init('2.5');"
                + "writeOutput(',#sb#' & len(sb) & (sb & '!') & ',' & (bd * 2) & ',');"
                + "l = createObject('java', 'java.util.ArrayList').init();"
                + "sb = createObject('java', 'java.lang.StringBuilder').init();"
                + "try { l.add(1, 2, 3); } catch (any e) { writeOutput(e.message); }"
                + "try { sb.nosuch(); } catch (any e) { writeOutput(e.message); }"
                + "try { sb.charAt('notanumber'); } catch (any e) { writeOutput(e.message); }"
                + "</cfscript>");
        assertEquals("[\"a\"]YESabYESYES,hi2hi!,5,The add method was not found.The nosuch method was not found."
                + "The value notanumber cannot be converted to a number.", out.trim());
    }
}
