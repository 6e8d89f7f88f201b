/*
 * Compiles and runs cfjava code. run looks up a method by parameter names and code, and compiles
 * it on first use. compile wraps the code in a generated class with a unique name, writes it to a
 * temporary directory, compiles it with the JDK compiler and loads it through a new class loader.
 * The values must come in the same order and number as the names.
 */
package coldfusion.runtime;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Runs the Java code of a cfjava block: the code is compiled once, by the system Java compiler,
 * as the body of a static method whose parameters are the page variables it names (as Objects);
 * what the code returns is the block's result.
 */
final class JavaBlock
{
    private static final Map<String, Method> compiled = new ConcurrentHashMap<String, Method>();
    private static final AtomicInteger counter = new AtomicInteger();

    private JavaBlock()
    {
    }

    static Object run(String code, String[] names, Object[] values) throws Throwable
    {
        // Example: names a and b with code "return a;" give "a,b", a newline, then the code. So
        // the same code with other parameter names compiles separately.
        String key = String.join(",", names) + "\n" + code;
        Method m = compiled.get(key);
        if (m == null) {
            m = compile(code, names);
            compiled.put(key, m);
        }
        try {
            return m.invoke(null, values);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper, so the caller sees the exception the block's own
            // code threw.
            throw e.getCause();
        }
    }

    private static Method compile(String code, String[] names) throws Exception
    {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new IllegalStateException("cfjava needs a JDK: no Java compiler is available");
        }
        String cls = "CfJavaBlock" + counter.incrementAndGet();
        StringBuilder src = new StringBuilder("public class ").append(cls).append(" { public static Object run(");
        for (int i = 0; i < names.length; i++) {
            src.append(i > 0 ? ", " : "").append("Object ").append(names[i]);
        }
        // The if (true) wrapper lets code that ends in return still compile, since the trailing
        // return null is then not unreachable. The newline keeps a final line comment in the code
        // from swallowing the closing brace.
        src.append(") throws Throwable { if (true) { ").append(code).append("\n} return null; } }");
        File dir = Files.createTempDirectory("cfjava").toFile();
        File source = new File(dir, cls + ".java");
        Files.write(source.toPath(), src.toString().getBytes(StandardCharsets.UTF_8));
        // The engine's class path is passed, so the block can use the classes the engine sees.
        // Null streams send compiler messages to standard output and error.
        int rc = compiler.run(null, null, null, "-d", dir.getPath(), "-cp", System.getProperty("java.class.path"), source.getPath());
        if (rc != 0) {
            throw new IllegalArgumentException("the cfjava code does not compile");
        }
        URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, JavaBlock.class.getClassLoader());
        Class[] params = new Class[names.length];
        java.util.Arrays.fill(params, Object.class);
        return loader.loadClass(cls).getMethod("run", params);
    }
}
