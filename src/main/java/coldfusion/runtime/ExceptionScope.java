/*
 * Turns a thrown exception into the struct that cfcatch and the error scope show. The constructor
 * copies every public instance field of the exception's classes, then adds Type, Message, Detail,
 * StackTrace and TagContext. From then on, reads and writes touch only that struct, and
 * getThrowable hands back the exception itself. tagContext maps Java stack frames to page paths
 * and lines, and falls back to the cause when no frame belongs to a page.
 */
package coldfusion.runtime;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

/**
 * An exception seen as a struct, as cfcatch and the error scope show it: Type, Message, Detail,
 * StackTrace, TagContext (the pages and lines it passed through) and the exception's own public fields (ErrorCode, ExtendedInfo... of a custom
 * exception). The values are read once, when the scope is made; it can be changed like a struct.
 */
public class ExceptionScope extends Scope
{
    private static final long serialVersionUID = 1L;

    private final Struct values = new Struct();
    /**
     * Transient: after the scope is serialized and read back, this is null, while the copied
     * values remain.
     */
    private final transient Throwable cause;

    public ExceptionScope(Throwable t)
    {
        cause = NeoException.unwrap(t);
        // Walks from the exception's own class up to, but not including, Object. A key already
        // present is skipped, so a subclass field hides a superclass field of the same name.
        for (Class c = cause.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !values.containsKey(f.getName())) {
                    try {
                        values.put(f.getName(), f.get(cause));
                    } catch (IllegalAccessException e) {
                        // a public field of a class in a closed module: left out
                    }
                }
            }
        }
        String message;
        String detail;
        String type;
        // A Java exception that is not a NeoException has an empty detail, and its type is its
        // class name, such as java.lang.NullPointerException.
        if (cause instanceof NeoException) {
            NeoException neo = (NeoException) cause;
            message = neo.getMessage();
            detail = neo.getDetail();
            type = neo.getType();
        } else {
            message = cause.getMessage();
            detail = "";
            type = cause.getClass().getName();
        }
        // These entries are written after the field copy, so they replace any copied field with
        // the same key.
        values.put("Type", type);
        values.put("Message", message == null ? "" : message);
        values.put("Detail", detail == null ? "" : detail);
        StringWriter trace = new StringWriter();
        cause.printStackTrace(new PrintWriter(trace));
        values.put("StackTrace", trace.toString());
        values.put("TagContext", tagContext(cause));
    }

    /** The exception, to be thrown again (cfthrow object). */
    public Throwable getThrowable()
    {
        return cause;
    }

    /** The pages and lines the exception passed through, innermost first. */
    public static Array tagContext(Throwable t)
    {
        Array context = new Array();
        for (StackTraceElement e : t.getStackTrace()) {
            String template = TemplateClassLoader.getPagePath(e.getClassName());
            // Frames of classes that are not pages are left out. So are page frames without a
            // known line, where the line number is zero or negative.
            if (template != null && e.getLineNumber() > 0) {
                Struct frame = new Struct();
                frame.put("Template", template);
                frame.put("Line", e.getLineNumber());
                frame.put("Column", 0);
                frame.put("Type", "CFML");
                frame.put("Raw_Trace", e.toString());
                context.add(frame);
            }
        }
        // a wrapper made after its cause left the pages (an event handler's error) passed where its cause did
        if (context.isEmpty() && t.getCause() != null && t.getCause() != t)
            return tagContext(t.getCause());
        return context;
    }

    protected Object resolveName(String name)
    {
        return values.get(name);
    }

    protected boolean containsName(String name)
    {
        return values.containsKey(name);
    }

    protected void bindName(String name, Object value)
    {
        values.put(name, value);
    }

    protected void unbindName(String name)
    {
        values.remove(name);
    }

    protected Iterator getNames()
    {
        return values.keySet().iterator();
    }
}
