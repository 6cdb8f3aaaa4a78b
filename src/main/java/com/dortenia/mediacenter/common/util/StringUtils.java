package com.dortenia.mediacenter.common.util;

public class StringUtils
{
    /**
     * True when str is not null and has at least one character, blanks included.
     */
    public static boolean hasLength(String str)
    {
        return null != str && str.length() > 0;
    }
    
    /**
     * True when obj is null or its text is blank, e.g. " ".
     */
    public static boolean isEmptyObj(Object obj)
    {
        return null == obj || obj.toString().trim().length() == 0;
    }
    
    /**
     * Returns defaultValue when str is null or not a number.
     */
    public static int parseInt(String str, int defaultValue)
    {
        try
        {
            return Integer.parseInt(str.trim());
        }
        catch(Exception e)
        {
            return defaultValue;
        }
    }
    
    /**
     * Returns defaultValue in place of a null or empty str.
     */
    public static String transformNvl(String str, String defaultValue)
    {
        return hasLength(str) ? str : defaultValue;
    }
}
