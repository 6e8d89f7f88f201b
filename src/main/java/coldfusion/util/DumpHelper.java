/*
 * Supplies static reflection helpers for dump output: metadata and labels for dumpable objects and
 * SFTP connections, name-sorted public methods and fields of a class, readable method and
 * constructor signatures, exception lists and type names, and prefix checks for classes in
 * coldfusion packages. The method, field and superclass lookups consult the .NET service, when one
 * is available, to hide members tied to .NET classes and their proxy parents. getMethodSignature
 * output is also the lookup format for the hidden .NET method set, so both must keep the same
 * form. The only shared state is tables and comparators fixed at class initialization.
 */
package coldfusion.util;

import coldfusion.osgi.services.FTPService;
import coldfusion.server.DotNetService;
import coldfusion.server.ServiceFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DumpHelper {


    private static final Pattern consPattern;

    static {
        // Matches the text after the last dot, e.g. "java.util.ArrayList" gives "ArrayList".
        consPattern = Pattern.compile("[^.]+$");
    }



    /**
     * Signatures in getMethodSignature form that are left out of method lists for .NET classes.
     */
    private static Set dotNetMethods;
    static {
        DumpHelper.dotNetMethods = new HashSet();
        DumpHelper.dotNetMethods.add("GetDotNetClass()");
        DumpHelper.dotNetMethods.add("toString()");
    }
    

    
    public static Object getMetaData(final Object obj) {
        if (null == obj) {
            return null;
        }
        // Dumpable objects describe themselves; otherwise SFTP connections are recognized through
        // the FTP service when that service exists, and anything else has no metadata.
        if (obj instanceof CFDumpable) {
            return ((CFDumpable)obj).getMetadata();
        }
        final FTPService ftpService = ServiceFactory.getFTPService();
        if (ftpService != null && ftpService.isSFTPInstance(obj)) {
            final Object ftpMetaData = ftpService.getFtpMetaData(obj);
            return ftpMetaData;
        }
        return null;
    }
    
    public static String getLabel(final Object obj) {
        if (null == obj) {
            return null;
        }
        if (obj instanceof CFDumpable) {
            return ((CFDumpable)obj).getLabel();
        }
        final FTPService ftpService = ServiceFactory.getFTPService();
        if (ftpService != null && ftpService.isSFTPInstance(obj)) {
            // SFTP connections get a fixed label, since they are handled here without CFDumpable.
            return "SFTPConnection";
        }
        return null;
    }
    
    public static Constructor[] getPublicConstructors(final Class clazz) {
        return (clazz != null) ? clazz.getConstructors() : null;
    }
  
    public static Method[] getPublicClassMethods(final Class clazz) {
        if (clazz == null) {
            return null;
        }
        final DotNetService dotNetService = ServiceFactory.getDotNetService();
        boolean isDotNetClass = false;
        if (dotNetService != null) {
            isDotNetClass = dotNetService.isDotNetClass(clazz);
        }
        // Declared methods only, so inherited methods are left out.
        final Method[] methods = clazz.getDeclaredMethods();
        final List methodList = new ArrayList();
        for (int i = 0; i < methods.length; ++i) {
            final Method method = methods[i];
            // For methods the volatile bit has the same value as the bridge flag, so this drops
            // bridge methods.
            if (Modifier.isPublic(method.getModifiers()) && !Modifier.isVolatile(method.getModifiers())) {
                if (!isDotNetClass || !DumpHelper.dotNetMethods.contains(getMethodSignature(method))) {
                    methodList.add(method);
                }
            }
        }
        // Sorted by name only; Collections.sort is stable, so overloads keep the order
        // getDeclaredMethods returned.
        Collections.sort(methodList, (Comparator<? super Object>)DumpHelper.methodCompare);
        return (Method[]) methodList.toArray(new Method[methodList.size()]);
    }
    
    private static Comparator methodCompare = new MethodCompare();
    private static Comparator fieldCompare = new FieldCompare();
 
    public static String getMethodSignature(final Method method) {
        final StringJoiner methodArgs = new StringJoiner(", ", "(", ")");
        final Class[] parameterTypes = method.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; ++i) {
            // E.g. foo(int, String[]) yields "foo(int, java.lang.String[])", and a no-argument
            // toString yields "toString()".
            methodArgs.add(getTypeName(parameterTypes[i]));
        }
        return method.getName() + methodArgs.toString();
    }

    public static String getConstructorSignature(final Constructor<?> constructor) {
        final String packageName = constructor.getName();
        final Matcher matcher = DumpHelper.consPattern.matcher(packageName);
        // Constructor.getName gives the fully qualified class name, so only the simple part is
        // kept; e.g. a nested class a.b.Outer$Inner gives "Outer$Inner".
        final String constructorName = matcher.find() ? matcher.group() : "";
        final StringJoiner consArgs = new StringJoiner(", ", "(", ")");
        final Class<?>[] parameterTypes = constructor.getParameterTypes();
        for (final Class<?> parameterType : parameterTypes) {
            consArgs.add(getTypeName(parameterType));
        }
        return constructorName + consArgs.toString();
    }
   
    public static String getMethodExceptionType(final Method method) {
        final Class<?>[] exceptionTypes = method.getExceptionTypes();
        // Comma-separated fully qualified names; an empty string when none are declared.
        final StringJoiner exceptions = new StringJoiner(", ");
        for (final Class<?> exceptionType : exceptionTypes) {
            exceptions.add(exceptionType.getName());
        }
        return exceptions.toString();
    }

    public static String getConsExceptionType(final Constructor constructor) {
        final Class<?>[] exceptionTypes = constructor.getExceptionTypes();
        final StringJoiner exceptions = new StringJoiner(", ");
        for (final Class<?> exceptionType : exceptionTypes) {
            exceptions.add(exceptionType.getName());
        }
        return exceptions.toString();
    }
  
    public static String getTypeName(final Class type) {
        if (type == null) {
            return null;
        }
        if (type.isArray()) {
            try {
                Class cl = type;
                int dimensions = 0;
                // Unwraps nested array types while counting dimensions, so int[][] prints as
                // "int[][]" instead of "[[I".
                while (cl.isArray()) {
                    ++dimensions;
                    cl = cl.getComponentType();
                }
                final StringBuffer sb = new StringBuffer();
                sb.append(cl.getName());
                for (int i = 0; i < dimensions; ++i) {
                    sb.append("[]");
                }
                return sb.toString();
            }
            catch (Throwable t) {}
        }
        // Non-array types, and any failure while unwrapping, fall back to the plain class name.
        return type.getName();
    }
    
    public static Field[] getAllFields(final Class clazz) {
        final DotNetService dotNetService = ServiceFactory.getDotNetService();
        // Public fields including inherited ones; clazz must not be null.
        final Field[] fields = clazz.getFields();
        boolean dotNetClass = false;
        if (dotNetService != null) {
            dotNetClass = dotNetService.isDotNetClass(clazz);
        }
        final List fieldList = new ArrayList();
        for (int i = 0; i < fields.length; ++i) {
            final Field field = fields[i];
            if (dotNetClass) {
                final Class declaringClass = field.getDeclaringClass();
                // For .NET classes, fields declared in classes the service marks as proxy parents
                // are skipped.
                if (dotNetService.isProxyParent(declaringClass)) {
                    continue;
                }
            }
            fieldList.add(field);
        }
        Collections.sort(fieldList, (Comparator<? super Object>)DumpHelper.fieldCompare);
        return (Field[]) fieldList.toArray(new Field[fieldList.size()]);
    }
    
    public static boolean isAssignableFrom(final Class superType, final Class subType) {
        return superType.isAssignableFrom(subType);
    }
    
    public static boolean isCFClass(final String className) {
        // Broad prefix check; isInternalCFClass below tests a narrower list of packages.
        return className.startsWith("coldfusion.") || className.startsWith("com.adobe.coldfusion");
    }

    private static final String[] INTERNAL_CF_PACKAGES = new String[]{
        "coldfusion.runtime.",
        "coldfusion.compiler.",
        "coldfusion.server.",
        "coldfusion.filter.",
        "coldfusion.bootstrap.",
        "coldfusion.osgi.",
        "coldfusion.util.",
        "coldfusion.log.",
        "coldfusion.logs.",
        "coldfusion.cfc.",
        "coldfusion.jsp.",
        "coldfusion.java.",
        "coldfusion.bytecode.",
        "coldfusion.sql.",
        "coldfusion.database.",
        "coldfusion.derby.",
        "coldfusion.session.",
        "coldfusion.thread.",
        "coldfusion.concurrent.",
        "coldfusion.debug.",
        "coldfusion.debugger.",
        "coldfusion.vfs.",
        "coldfusion.license.",
        "coldfusion.deploy.",
        "coldfusion.appdeployment.",
        "coldfusion.archivedeploy.",
        "coldfusion.felixclassloader.",
        "coldfusion.tools.",
        "coldfusion.testing.",
        "coldfusion.e2e.",
        "coldfusion.store.",
        "coldfusion.centralconfig.",
        "coldfusion.securityanalyzer.",
        "coldfusion.featurerouter.",
        "coldfusion.security.admin.",
        "coldfusion.ant.",
        "coldfusion.serverless.",
        "com.adobe.coldfusion."
    };

    public static boolean isInternalCFClass(final String className) {
        if (className == null) {
            return false;
        }
        // Prefix match against the list; e.g. "coldfusion.runtime.Struct" matches, while a
        // coldfusion class outside these packages does not.
        for (final String prefix : DumpHelper.INTERNAL_CF_PACKAGES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }



    public static Class getSuperClass(final Class clazz) {
        final DotNetService dotNetService = ServiceFactory.getDotNetService();
        boolean isDotNetClass = false;
        if (dotNetService != null) {
            isDotNetClass = dotNetService.isDotNetClass(clazz);
        }
        // The .NET root type reports no parent.
        if (isDotNetClass && clazz.getName().equals("System.Object")) {
            return null;
        }
        final Class parent = clazz.getSuperclass();
        // Also null when there is no superclass (interfaces, primitives, Object itself) or the
        // parent is java.lang.Object, so a caller walking up stops at the last ancestor below
        // Object.
        if (parent != null && !"java.lang.Object".equals(parent.getName())) {
            return parent;
        }
        return null;
    }

    public static String getSuperClassMethods(final Class<?> clazz) {
        final Class<?> parent = clazz.getSuperclass();
        // Only classes extending Object directly get a list: the names of Object's public methods,
        // with overloaded names such as wait repeated; any other class, or one with no superclass,
        // gets null.
        if (parent == Object.class) {
            final Method[] methods = parent.getMethods();
            final StringJoiner methodList = new StringJoiner(", ");
            for (final Method method : methods) {
                methodList.add(method.getName());
            }
            return methodList.toString();
        }
        return null;
    }
    
    private static class MethodCompare implements Comparator
    {
        @Override
        public int compare( final Object o1, final Object o2 )
        {
            final String name1 = ((Method)o1).getName();
            final String name2 = ((Method)o2).getName();
            // Natural String order, which is case-sensitive, so names starting in uppercase sort
            // before lowercase ones.
            return name1.compareTo( name2 );
        }
    }
    
    private static class FieldCompare implements Comparator
    {
        @Override
        public int compare( final Object o1, final Object o2 )
        {
            final String name1 = ((Field)o1).getName();
            final String name2 = ((Field)o2).getName();
            // Same case-sensitive name order as MethodCompare, used by getAllFields.
            return name1.compareTo( name2 );
        }
    }
}
