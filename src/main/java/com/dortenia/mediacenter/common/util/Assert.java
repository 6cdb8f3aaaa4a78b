package com.dortenia.mediacenter.common.util;

public class Assert
{
    /**
     * @throws IllegalArgumentException when expression is false
     */
    public static void isTrue(boolean expression, String message)
    {
        if(!expression)
        {
            throw new IllegalArgumentException(message);
        }
    }
    
    /**
     * @throws IllegalArgumentException when object is null
     */
    public static void notNull(Object object, String message)
    {
        if(null == object)
        {
            throw new IllegalArgumentException(message);
        }
    }
}
