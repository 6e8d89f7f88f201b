/*
 * Forms the base of the runtime's exceptions and supplies the static rules that classify any
 * Throwable by type name and pick which catch target handles it. Classification compares an
 * exception's class with a fixed table of built-in type names, scoring each candidate by how many
 * superclass steps separate them. Custom and advanced exceptions compare type strings instead.
 * unwrap strips servlet, wrapped and ExecutionException layers down to the underlying cause.
 * Messages and details are loaded lazily from resource bundles keyed by the simple class name and
 * cached per instance.
 */
package coldfusion.runtime;

import coldfusion.debug.core.DebuggerExceptionWrapper;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;
import coldfusion.util.WrappedException;

import jakarta.servlet.ServletException;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Locale;
import java.util.StringTokenizer;

/**
	This is the base superclass of Cold Fusion exceptions.
 */
public abstract class NeoException extends RuntimeException implements WrappedException
{

    private static class ExceptionDescriptor {
        String type;
        Class clazz;

        ExceptionDescriptor(String t, Class c) {
            type = t;
            clazz = c;
        }

        public Class getExceptionClass() { return clazz; }
        public String getType() { return type; }

        public boolean matches(String strType) {
            return type.equalsIgnoreCase(strType);
        }

        /**
         * Walks the superclass chain of the thrown class, so a subclass of the descriptor's class
         * also matches; interfaces are not examined.
         */
        public boolean matches(Throwable t) {
            Class src = t.getClass();

            do {
                if(clazz == src) {
                    return true;
                }
                src = src.getSuperclass();
            } while (src != null);

            return false;
        }

    }


    /**
     * Table of built-in type names; Expression maps to RuntimeException, so any unchecked
     * exception without a closer entry classifies as Expression.
     */
    private static ExceptionDescriptor[]  vExceptions = new ExceptionDescriptor[9];
    static {
        vExceptions[0] = new ExceptionDescriptor( NeoException.Database, DatabaseException.class);
        vExceptions[1] = new ExceptionDescriptor( NeoException.Template, TemplateException.class);
        vExceptions[2] = new ExceptionDescriptor( NeoException.Security, java.security.AccessControlException.class);
        vExceptions[3] = new ExceptionDescriptor( NeoException.Object, ObjectException.class);
        vExceptions[4] = new ExceptionDescriptor( NeoException.MissingInclude, MissingIncludeException.class);
        vExceptions[5] = new ExceptionDescriptor( NeoException.Expression, RuntimeException.class);
        vExceptions[6] = new ExceptionDescriptor( "Lock", coldfusion.runtime.LockException.class);
        vExceptions[7] = new ExceptionDescriptor( NeoException.Application, coldfusion.runtime.ApplicationException.class);
        vExceptions[8] = new ExceptionDescriptor( NeoException.SearchEngine, coldfusion.runtime.SearchEngineException.class);
    }

    private static String exceptionType(Throwable e)
    {
        // The class comes from the unwrapped cause, but the custom and advanced checks test the
        // exception as given.
        Class exceptionClass = unwrap(e).getClass();
        String result = null;

        if (e instanceof CustomException) {
            result = ((CustomException)e).getType();
        }
        else if (e instanceof AdvancedCFException) {
            result = ((AdvancedCFException)e).getType();
        } else {

            // Keeps the entry with the fewest superclass steps; for example a class directly
            // extending RuntimeException scores 1 against Expression, and a tie keeps the earlier
            // entry. If no entry is an ancestor, result stays null and the Java class name is
            // returned.
            int bestDiff = Integer.MAX_VALUE;
            for (int i=0; i<vExceptions.length; i++)
            {
                int thisDiff = diffClassTypes(exceptionClass, vExceptions[i].getExceptionClass());
                if (thisDiff < bestDiff)
                {
                    bestDiff = thisDiff;
                    result = vExceptions[i].getType();
                }
            }
        }

        if (result == null)
            result = e.getClass().getName();
        return result;
    }

    public static int findThrowableTarget(Throwable throwable, String[] targets)
    {
        DebuggerExceptionWrapper.throwDebuggerWrapperException(throwable);
        if (throwable instanceof CustomException) {
                return findCustomTarget( (CustomException) throwable, targets);
        }
        else if (throwable instanceof AdvancedCFException) {
                return findAdvancedCFTarget( (AdvancedCFException) throwable, targets);
        }
        else {

            int result = -1;
            int bestDiff = Integer.MAX_VALUE;
            int thisDiff;
            String strTarget;
            Class targetClass;
            Class exceptionClass = throwable.getClass();
            for (int index = 0; index < targets.length; index++)
            {
                strTarget = targets[index];
                // Any is treated as java.lang.Exception, so it catches every Exception subclass
                // but no Error.
                if("any".equalsIgnoreCase(strTarget)){
                    strTarget = "java.lang.Exception";
                } else if("expression".equalsIgnoreCase(strTarget) && throwable instanceof java.security.AccessControlException){
                    continue;
                }
                thisDiff = Integer.MAX_VALUE;

                // Targets that name neither a built-in type nor a loadable class get a null class
                // and are never chosen.
                if ((targetClass = getTargetClass(strTarget)) != null)
                {
                    // pick the target closest to the thrown class in its hierarchy
                    thisDiff = diffClassTypes(exceptionClass, targetClass);
                    if (thisDiff < bestDiff)
                    {
                        bestDiff = thisDiff;
                        result = index;
                    }
                }
            }

            // Notify debugger of caught exception
            if (result != -1)
            {
                // The debugger is notified only when a target was chosen, the debugging service
                // exists, its check passes and a debugger is attached.
                DebuggingService ds = ServiceFactory.getDebuggingService();
                if (ds!=null && ds.check(8) &&
                        ds.getDebugger() != null) {
                    ds.getDebugger().exception(throwable);
                }
            }

            // Returns the index of the target closest in the class hierarchy, or -1 when none
            // applies; ties go to the first listed.
            return result;
        }
    }

    /**
     * An exact type match, ignoring case, returns at once; otherwise the last ANY target is used,
     * or -1 if there is none.
     */
    public static int findAdvancedCFTarget(AdvancedCFException ex, String[] targets)
    {
        int result = -1;
        String exceptionType = ex.getType();

        for (int i=0; i<targets.length; i++)
        {
            if (exceptionType.equalsIgnoreCase(targets[i]))
                return i;
            else if (targets[i].equalsIgnoreCase("ANY"))
                result = i;
        }

        return result;
    }

    /**
     * Scores each target and keeps the lowest. An exact match returns immediately, a dotted prefix
     * scores the number of extra tokens in the type, and ANY scores just below no match, so it is
     * the last resort. For type a.b.c, target a.b scores 1, a scores 2, a.x never matches, and ANY
     * scores Integer.MAX_VALUE - 1.
     */
    public static int findCustomTarget(CustomException ex, String[] targets) {
        int result = -1;
        int bestDiff = Integer.MAX_VALUE;

        String exceptionType = ex.getType();
        for (int ii = 0; ii < targets.length; ++ii){
            int thisDiff = Integer.MAX_VALUE;
            String strTarget = targets[ii];	
            // finds exact match if it exists
            if (exceptionType.equalsIgnoreCase(strTarget))
                { return ii; }

            // a target that is a dotted prefix of the type matches, scored by the extra tokens
            boolean b1, b2;
            StringTokenizer cfmlTokens =
                new StringTokenizer(exceptionType, ".");
            StringTokenizer targetTokens =
                new StringTokenizer(targets[ii], ".");

            int partialMatchDiff =
                cfmlTokens.countTokens() - targetTokens.countTokens();

            // These seed the exit test for when the loop body never runs: a target with as many or
            // more tokens leaves b2 true, so it cannot count as a prefix.
            b1 = (partialMatchDiff > 0);
            b2 = (partialMatchDiff <= 0);

            int matchcount=0;
            // Tokens are compared pairwise; a mismatch breaks out with both tokenizers still
            // holding tokens, so the prefix test below fails.
            while ((partialMatchDiff > 0) && (b1 = cfmlTokens.hasMoreTokens()) && (b2 = targetTokens.hasMoreTokens()))
            {
                String  cfmlElement = cfmlTokens.nextToken();
                String  targetElement = targetTokens.nextToken();
                if (cfmlElement.equalsIgnoreCase(targetElement))
                {
                    matchcount++;
                }
                else
                {
                    break;
                }
            }
            if( !b2 && b1 ){ // target tokens exhausted while the cfml tokens aren't
                thisDiff = partialMatchDiff;
            }
            else if (strTarget.equalsIgnoreCase("ANY") ){
                thisDiff--;
            }
            if ( thisDiff < bestDiff)
            {
                result = ii;
                bestDiff = thisDiff;	
            }
        }
        return result;
    }

    /**
     * Built-in names resolve from the table first. Any other target is loaded as a class by the
     * context class loader, inside doPrivileged when a security manager is installed, and any
     * failure to load yields null.
     */
    private static Class getTargetClass(final String strTarget)
    {
        // We'll check the builtin types first
        for (int i=0; i<vExceptions.length; i++)
        {
            if (vExceptions[i].getType().equalsIgnoreCase(strTarget))
                return vExceptions[i].getExceptionClass();
        }

        try
        {
            Class c = null;

            if (System.getSecurityManager() == null)
            {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                c = cl.loadClass(strTarget);
            }
            else
            {
                c = (Class)AccessController.doPrivileged(
                    new PrivilegedExceptionAction()
                    {
                        public Object run() throws Exception
                        {
                            return Thread.currentThread().getContextClassLoader().
                                loadClass(strTarget);
                        }
                    });
            }

            return c;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Follows causes through ServletException, WrappedException and ExecutionException layers. It
     * stops at CustomException, the Template, Database, Object, Lock and Application exceptions,
     * or any other type. A layer whose cause is null is returned itself.
     */
    public static Throwable unwrap(Throwable wrapper) {

        Throwable result = wrapper;

        do {
            wrapper = result;
            if (wrapper instanceof CustomException) {
            	result = null;
            }
            else if (wrapper instanceof coldfusion.runtime.TemplateException){
            	result = null;
            }
            else if (wrapper instanceof coldfusion.runtime.DatabaseException) {
            	result = null;
            }
            else if (wrapper instanceof coldfusion.runtime.ObjectException) {
            	result = null;
            }
            else if (wrapper instanceof coldfusion.runtime.LockException){
            	result = null;
            }
            else if (wrapper instanceof coldfusion.runtime.ApplicationException){
            	result = null;
            }
            else if (wrapper instanceof ServletException) {
                result = ((ServletException)wrapper).getRootCause();
            }
            else if (wrapper instanceof WrappedException) {
                result = ((WrappedException)wrapper).getRootCause();
            }
            else if (wrapper instanceof java.util.concurrent.ExecutionException) {
                result = wrapper.getCause();
            }
            else result = null;
        }
        while (result != null);

        return wrapper;
    }

    /**
     * Counts superclass steps from exceptionType up to targetType: 0 for the same class, 1 for its
     * direct superclass, Integer.MAX_VALUE when targetType is not on the chain.
     */
    private static int diffClassTypes(Class exceptionType, Class targetType)
    {
        int result = Integer.MAX_VALUE;
        int nTransitions = 0;

        while (exceptionType != null && result == Integer.MAX_VALUE)
        {
            if (targetType == exceptionType)
            {
                result = nTransitions;
            }
            else
            {
                exceptionType = exceptionType.getSuperclass();
            }

            nTransitions++;
        }

        return result;
    }

    protected Throwable rootCause;

    /**
     * The cause is kept both as the standard cause and in rootCause, which unwrap follows through
     * the WrappedException interface.
     */
    public NeoException(Throwable ex) {
        super(ex);
        rootCause = ex;

    }


    public Throwable getRootCause() {
        return rootCause;
    }

    public NeoException() {

    }

// MESSAGE STUFF
    protected Locale locale;
    protected String msg;
    private String lmsg;
    protected String detail;

    public final void setLocale(Locale l) {  locale = l; }

    /**
     * Loaded once from the bundle under the message key and cached; a locale set afterwards does
     * not change it.
     */
    public String getMessage() {
        if (msg == null)
            msg = getString(this, "message", locale);
        return msg;
    }

    public final String getLocalizedMessage() {
        // Without a locale the plain message is reused; either way the first result is cached in
        // lmsg.
        if (null == locale && null == lmsg) lmsg = getMessage();
        else if (null == lmsg) lmsg = getString(this, "message", locale);
        return lmsg;
    }

    public String getDetail() {
        if (detail == null)
            detail = getString(this, "detail", locale);
        return detail;
    }

    /**
     * The bundle base is the simple class name with $ turned into a dot, so
     * LockManager$UnknownLockException looks up LockManager.UnknownLockException; the text is then
     * passed with this instance through StructBean.replaceVars.
     */
    public static String getString(Throwable instance, String key, Locale locale) {

        String base;
        String classname = instance.getClass().getName();
        int count = classname.lastIndexOf('.');

        if (count != -1) {
            base = classname.substring(count+1);
        }
        else {
            base = classname;
        }
        // for inner classes, replace '$' with '.'
        base = base.replace('$', '.');

        return StructBean.replaceVars(instance,RB.getMessage(instance, base,
                locale, key, null));
    }


    static final String Database = "Database";
    static final String Template = "Template";
    static final String Security = "Security";
    static final String Object = "Object";
    static final String MissingInclude = "MissingInclude";
    static final String Expression = "Expression";
    static final String Application = "Application";
    static final String SearchEngine = "SearchEngine";

    /**
     * The type reported for catching and display comes from exceptionType, using this instance's
     * class or custom type.
     */
    public String getType() {
         return exceptionType(this);
    }


}
