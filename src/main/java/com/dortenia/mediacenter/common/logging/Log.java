/*
 * Forwards debug, warn and error messages to android.util.Log's d, w and e methods under one fixed
 * tag.
 */
package com.dortenia.mediacenter.common.logging;

/**
 * Writes to android.util.Log under the tag given by LogFactory.
 */
public class Log
{
    private final String tag;
    
    /**
     * Package-private, so instances are made through LogFactory.
     */
    Log(String tag)
    {
        this.tag = tag;
    }
    
    public void debug(String message)
    {
        android.util.Log.d(tag, message);
    }
    
    public void warn(String message)
    {
        android.util.Log.w(tag, message);
    }
    
    public void error(String message)
    {
        android.util.Log.e(tag, message);
    }
    
    public void error(String message, Throwable throwable)
    {
        android.util.Log.e(tag, message, throwable);
    }
}
