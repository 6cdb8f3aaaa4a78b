package com.dortenia.mediacenter.common.util;

import java.util.List;

/**
 * Lists kept as one separated string, such as the transfer IDs "3,7,9".
 */
public class CSVUtils
{
    /**
     * Adds value at the end: (null, 3) gives "3", ("3", 7) gives "3,7".
     */
    public static String appendIntCSV(String csv, int value, String separator)
    {
        if(!StringUtils.hasLength(csv))
        {
            return String.valueOf(value);
        }
        return csv + separator + value;
    }
    
    public static boolean containIntCSV(String csv, int value, String separator)
    {
        if(!StringUtils.hasLength(csv))
        {
            return false;
        }
        for(String field : csv.split(separator))
        {
            if(field.trim().equals(String.valueOf(value)))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Drops every field equal to value and keeps the others in order: ("3,7,9", 7) gives "3,9".
     */
    public static String deleteIntCSV(String csv, int value, String separator)
    {
        if(!StringUtils.hasLength(csv))
        {
            return csv;
        }
        StringBuilder sb = new StringBuilder();
        for(String field : csv.split(separator))
        {
            if(!field.trim().equals(String.valueOf(value)))
            {
                if(sb.length() > 0)
                {
                    sb.append(separator);
                }
                sb.append(field);
            }
        }
        return sb.toString();
    }
    
    /**
     * Joins the values with separator, each one in double quotes when quote is set.
     */
    public static String listToCSV(List<String> list, String separator, boolean quote)
    {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < list.size(); i++)
        {
            if(i > 0)
            {
                sb.append(separator);
            }
            sb.append(quote ? "\"" + list.get(i) + "\"" : list.get(i));
        }
        return sb.toString();
    }
}
