/*
 * Reflection helper that loads classes by name, caches them, and builds objects or finds and
 * invokes public methods on them. The class map is static and shared by every instance; the first
 * constructor creates it under the class lock, so any instance method can rely on it existing.
 * getClass fills the cache and returns null after logging when a class is missing. The other
 * lookups build on it and also answer null on failure, so callers must check for null.
 */
package com.cs.software.engine.util;

import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.datastore.DatabaseQuery;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassCache
implements Serializable
{
    private static final int DEF_ERROR_CODE     = -9119;

	private static final long serialVersionUID = -8675742307243526385L;
	private static Logger cat =
        LoggerFactory.getLogger(ClassCache.class.getName());
    /**
     * Shared across all instances and threads; Hashtable synchronizes each get and put.
     */
    private static Hashtable<String, Class<?>> classHash = null;

    public ClassCache()
    {
        synchronized(ClassCache.class)
        {
            if (classHash == null)
            {
                classHash = new Hashtable<>(50, 0.75f);
            }
        }
    }

    /**
     * Empties the map for every instance, so later lookups load their classes again through
     * Class.forName.
     */
    public synchronized void clear()
    {
        classHash.clear();
    }

    public boolean load()
    {
        return true;
    }

    public synchronized void add(String aClassName) 
    {
        getClass(aClassName);
    }

    /**
     * Failed names are not cached, so a missing class is looked up again, and logged again, on
     * each call.
     */
    public Class<?> getClass(String aClassName) 
    {
        Class<?> cls = null;
        try
        {
            cls = classHash.get(aClassName);
            if (cls == null)
            {
                cls = Class.forName(aClassName);
                if (cls != null)  { classHash.put(aClassName, cls); }
            }
        }
        catch (ClassNotFoundException cnfe)
        {
            cat.warn("Invalid Class: " + cnfe.toString());
        }
        return cls;
    }

    /**
     * Finds only public methods, inherited ones included; a null parameter array means a method
     * with no parameters.
     */
    public Method getMethod(String aClassName, String aMethodName, Class<?>[] aParams)
    {
        try
        {
            Class<?> cls = classHash.get(aClassName);
            if (cls == null)
            {
                cls = getClass(aClassName);
                if (cls == null)  { return null; }
            }
            return cls.getMethod(aMethodName, aParams);
        }
        catch (NoSuchMethodException nsme)
        {
            cat.warn("Method not found for class (" + aClassName + ") " + nsme.toString());
        }
        return null;
    }

    /**
     * Calls a public no-argument method by name. An exception thrown inside that method is
     * rethrown as a new Exception carrying only the cause's message, or a generic text naming the
     * method when there is no cause.
     */
    public Object executeMethod(Object anObject, String aMethodName) throws Exception
    {
        String className = anObject.getClass().getName();
        Method method = this.getMethod(className, aMethodName, null);
        try
        {
            Object[] args = null;
            return method.invoke(anObject, args);
         }
        catch (InvocationTargetException ite)
        {
            Throwable t = ite.getCause();
            if (t != null)
            {
                throw new Exception(t.getMessage());
            }
            throw new Exception("Exception executing method: " + aMethodName);
        }
    }
    
    public Object executeMethod(Method aMethod, Object aClassObject, Object[] anArgs) throws Exception
    {
        return aMethod.invoke(aClassObject, anArgs);
    }
    
    public Method[] getMethods(String aClassName) 
    {
        Class<?> cls = classHash.get(aClassName);
        if (cls == null)
        {
            cls = getClass(aClassName);
            if (cls == null)  { return null; }
        }
        return cls.getMethods();
    }

    /**
     * Needs an accessible no-argument constructor; an abstract class, an interface or an
     * inaccessible constructor gives a logged warning and null.
     */
    public Object generateObject(String aClassName) 
    {
        Class<?> cls = classHash.get(aClassName);
        if (cls == null)
        {
            cls = this.getClass(aClassName);
            if (cls == null)  { return null; }
        }
        try
        {
           return cls.newInstance();
        }
        catch (InstantiationException ie)
        {
            cat.warn("Instantiation Error: " + ie.toString());
        }
        catch (IllegalAccessException iae)
        {
           cat.warn("Illegal Access: " + iae.toString());
        }
        return null;
    }

    public Object generateObject(String aClassName, Object[] aParams)
    {
        Class<?> cls = classHash.get(aClassName);
        if (cls == null)
        {
            cls = getClass(aClassName);
            if (cls == null)  { return null; }
        }
        try
        {
            // Types come from the runtime classes of the arguments, so matching is exact: an
            // Integer argument finds only a constructor declared with Integer, not int or Number.
            Class<?>[] paramTypes = getParameterTypeArray(aParams);
            Constructor<?> clsConstructor = cls.getConstructor(paramTypes);
            return clsConstructor.newInstance(aParams); 
        }
        catch (InstantiationException ie)
        {
            cat.warn("Instantiation Error: " + ie.toString());
        }
        catch (IllegalAccessException iae)
        {
            cat.warn("Illegal Access: " + iae.toString());
        }
        catch (NoSuchMethodException nsme)
        {
            cat.warn("Method not found for class (" + aClassName + ") " + nsme.toString());
        }
        catch (InvocationTargetException ite)
        {
            cat.warn("Invocation Failed for class (" + aClassName + ") " + ite.toString());
        }
        return null;
    }

    /**
     * Instantiates each non-empty EXT_CLASSNAME for the given type and id, but keeps only the
     * last. Example: rows naming A then B return the B object and discard A; if B cannot be built,
     * null is returned even though A was.
     */
    public Object ClassCacheJavaExtensions(String aType, Long aJavaExtensionsId, 
        DatabaseQuery aDatabaseAdapter) throws Exception
    {
        Object tmpObj = null;
        String refName = "ClassCacheJavaExtensions"; 
        String sql = 
            "SELECT EXT_CLASSNAME FROM " +
            "BSS_UTIL_JAVAEXTENSION WHERE EXT_TYPE = ? " +
            "AND JAVAEXTENSIONID = ?";
        List<Object> params = new ArrayList<Object>();
        params.add(aType);
        params.add(aJavaExtensionsId);
        aDatabaseAdapter.doQuery(refName, sql, params, false);
        DataView storage = aDatabaseAdapter.getDataView(refName);
        for (int i = 0; i < storage.getRowCount(); i++)
        {
            String className = storage.getFieldStr(i, "EXT_CLASSNAME");
            if (className == null || className.equals(""))  { continue; }
            tmpObj = generateObject(className);
        }
        storage.clearTableData();
        return tmpObj;        
    }

    /**
     * The array must be non-null; a null element gives a null type. Example: {"x", 5L} becomes
     * {String.class, Long.class}.
     */
    protected Class<?>[] getParameterTypeArray(Object[] params) throws IllegalArgumentException
    {
        Class<?>[] paramTypes = new Class[params.length];
        for (int i = 0; i < params.length; i++)
        {
            paramTypes[i] = (params[i] == null) ? null : params[i].getClass();
        }
        return paramTypes;
    }

    public int getDefError()
    {
        return DEF_ERROR_CODE;
    }

}
