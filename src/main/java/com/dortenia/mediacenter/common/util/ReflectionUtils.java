package com.dortenia.mediacenter.common.util;

/**
 * Calls methods by name on objects whose class may lack them on this Android version.
 */
public class ReflectionUtils
{
    public static Object invokeMethod(Object target, String methodName)
    {
        return invokeMethod(target, methodName, new Class[0], new Object[0]);
    }
    
    public static Object invokeMethod(Object target, String methodName, String arg)
    {
        return invokeMethod(target, methodName, new Class[] { String.class }, new Object[] { arg });
    }
    
    /**
     * Returns the method's result, or null when the method is missing or the call fails.
     */
    public static Object invokeMethod(Object target, String methodName, Class<?>[] parameterTypes, Object[] args)
    {
        try
        {
            return target.getClass().getMethod(methodName, parameterTypes).invoke(target, args);
        }
        catch(Exception e)
        {
            return null;
        }
    }
}
