/*
 * Declares the lookups that JavaProxy and StructBean make on one class. ReflectionCache hands out
 * one implementation per class.
 */
package coldfusion.runtime.java;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The reflected view of one class that StructBean and JavaProxy work through: its public fields,
 * its methods by name (case-insensitive) and the constructor or method that fits a call's
 * arguments.
 */
public interface Introspectable
{
    Field getField(String fieldname);

    /**
     * JavaProxy.invoke treats a null result as the class having no method of that name.
     */
    ArrayList getMethodList(String methodName);

    Method findMethod(String methodName, Object[] args) throws MethodSelectionException;

    /**
     * JavaProxy.init treats a null result as no constructor fitting under Java rules, and then
     * tries the CFML-rules variant.
     */
    Constructor findConstructor(Object[] args) throws MethodSelectionException;

    Constructor findConstructorUsingCFMLRules(Object[] args) throws MethodSelectionException;
}
