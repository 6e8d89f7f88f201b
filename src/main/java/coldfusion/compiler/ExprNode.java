/*
 * Base for expression nodes that holds the Java type an expression yields, an optional initializer
 * node and several flags. It also keeps a static cache that maps each class to a table of its
 * public methods, keyed both by name and by parameter count plus name, and builtin function
 * lookups read it.
 */
package coldfusion.compiler;

import coldfusion.runtime.CFComponent;
import coldfusion.runtime.CFPage;
import coldfusion.util.FastHashtable;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class ExprNode extends Node
{

    public void setSpreadOperation(boolean spreadOperation) {
        this.spreadOperation = spreadOperation;
    }

    public boolean isSpreadOperationType() {
        return spreadOperation;
    }

    public Class getType()
    {
        return type;
    }

    /**
     * Null is refused with NullPointerException, so getType returns null only before the first
     * setType.
     */
    final void setType(Class type)
    {
        if(type == null)
        {
            throw new NullPointerException();
        } else
        {
            this.type = type;
            return;
        }
    }

    private Class type;
    private boolean isIIFE;
    private Node exprInitializerNode;
    private boolean hasExprInit;
    private boolean hasSafeHook = false;
    private boolean spreadOperation = false;

    ExprNode(int id)
    {
        super(id);
    }

    final ExprNode subexpr(int i)
    {
        return (ExprNode)children[i];
    }

    /**
     * hasExprInit stays in step with whether the node given is non-null.
     */
    final void setExprInitializerNode(Node initializerNode)
    {
        exprInitializerNode = initializerNode;
        hasExprInit = initializerNode != null;
    }

    final Node getExprInitializer()
    {
        return exprInitializerNode;
    }

    boolean hasExprInitializer()
    {
        return hasExprInit;
    }

    /**
     * The static block makes CFComponent share CFPage's table, so lookups against either class see
     * the same entries.
     */
    static Map methodMap = new HashMap();
    static 
    {
        methodMap.put(CFComponent.class , getMethodMap(CFPage.class));
    }

    /**
     * Builds and caches a table on first use. Each method goes in twice, as "2ListSort" and as
     * "ListSort", and for overloads the bare name holds whichever comes last in getMethods order.
     * The remove takes out only the bare _format key, and count-prefixed keys stay. For CFPage and
     * the types it extends or implements, the listed names get empty-string markers that replace
     * any Method under the bare name.
     */
    static Map getMethodMap(Class c)
    {
        Map m = (Map)methodMap.get(c);
        if(m == null)
        {
            Method methods[] = c.getMethods();
            m = new FastHashtable(methods.length * 4 + 1);
            for(int i = 0; i < methods.length; i++)
            {
                Method method = methods[i];
                String name = method.getName();
                Class params[] = method.getParameterTypes();
                int count = params.length;
                m.put(count + name, method);
                m.put(name, method);
            }

            m.remove("_format");
            if(c.isAssignableFrom(CFPage.class))
            {
                m.put("WriteDump", "");
                m.put("WriteLog", "");
                m.put("Trace", "");
                m.put("Location", "");
                m.put("Throw", "");
                m.put(coldfusion.compiler.ASTruntimeCall.ISNULL,"");
            }
            methodMap.put(c, m);
        }
        return m;
    }

    public boolean hasSafeHook() {
        return hasSafeHook;
    }

    public void setHasSafeHook(boolean hasSafeHook) {
        this.hasSafeHook = hasSafeHook;
    }

    public boolean isIIFE() {
        return isIIFE;
    }

    public void setIIFE(boolean IIFE) {
        isIIFE = IIFE;
    }
}
