package com.dortenia.mediacenter.common.database;

import java.util.Arrays;
import java.util.List;

/**
 * One statement with its arguments, bound in order to its placeholders, and the RowCallback
 * that maps its rows when it is a query.
 */
public class SQLBuilder
{
    private String sql;
    
    private List<Object> arguments;
    
    private RowCallback rowCallback;
    
    public SQLBuilder(String sql, RowCallback rowCallback, Object... arguments)
    {
        this.sql = sql;
        this.rowCallback = rowCallback;
        this.arguments = Arrays.asList(arguments);
    }
    
    public String getSql()
    {
        return sql;
    }
    
    public List<Object> getArguments()
    {
        return arguments;
    }
    
    public RowCallback getRowCallback()
    {
        return rowCallback;
    }
}
