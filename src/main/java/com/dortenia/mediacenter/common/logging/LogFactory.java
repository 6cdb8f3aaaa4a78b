package com.dortenia.mediacenter.common.logging;

public class LogFactory
{
    /**
     * The tag is the class's simple name.
     */
    public static Log getLog(Class<?> clazz)
    {
        return new Log(clazz.getSimpleName());
    }
}
