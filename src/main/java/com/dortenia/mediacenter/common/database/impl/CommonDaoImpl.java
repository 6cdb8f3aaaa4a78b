/*
 * Runs SQL through JDBC, implementing the same BaseDao calls on a Connection taken from a new
 * Session on each call. Every public method opens its own Session, works through a Statement or
 * PreparedStatement and releases everything through closeResources, so no connection is held
 * between calls. The SQLBuilder overloads and insert, update and delete lead into execSQL,
 * batchUpdate(String, List) or the two query methods that take a RowCallback. SQLExceptions reach
 * the caller; in the batch case this happens after a rollback.
 */
package com.dortenia.mediacenter.common.database.impl;

import com.dortenia.mediacenter.common.database.BaseDao;
import com.dortenia.mediacenter.common.database.RowCallback;
import com.dortenia.mediacenter.common.database.SQLBuilder;
import com.dortenia.mediacenter.common.database.Session;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * COMMON SQL 数据库操作实现类
 */
public class CommonDaoImpl extends BaseDao
{
    /**
     * Closes in reverse order of opening: the result set, then the statement, then the session.
     * Null arguments are skipped, so callers pass null for anything they did not open.
     */
    private void closeResources(ResultSet resultSet, Statement statement, Session session) throws SQLException
    {
        // 释放资源
        if(null != resultSet)
        {
            resultSet.close();
        }
        if(null != statement)
        {
            statement.close();
        }
        if(null != session)
        {
            session.close();
        }
    }
    
    @Override
    public int[] batchUpdate(String sql, List<Object[]> argsList) throws SQLException
    {
        Session session = new Session();
        Connection connection = session.openConnection();
        PreparedStatement preparedStatement = null;
        
        try
        {
            // Turns off auto-commit so every row of the batch belongs to one transaction, which is
            // committed only after executeBatch succeeds.
            connection.setAutoCommit(false);
            preparedStatement = connection.prepareStatement(sql);
            
            // A null argsList executes an empty batch.
            if(null != argsList)
            {
                for(Object[] args : argsList)
                {
                    for(int i = 0; i < args.length; i++)
                    {
                        // JDBC 参数下标从 1 开始
                        preparedStatement.setObject(i + 1, args[i]);
                    }

                    // Queues the current parameter values as one batch entry; the next row then
                    // overwrites the parameters.
                    preparedStatement.addBatch();
                }
            }

            // Holds one count per queued row, in order. A driver may report
            // Statement.SUCCESS_NO_INFO instead of a number.
            int[] counts = preparedStatement.executeBatch();
            connection.commit();
            
            return counts;
        }
        catch(SQLException e)
        {
            // A failed row undoes the rows before it.
            connection.rollback();
            // Rethrown after the rollback, so the caller sees the original error.
            throw e;
        }
        finally
        {
            closeResources(null, preparedStatement, session);
        }
    }
    
    @Override
    public int[] batchUpdate(List<SQLBuilder> sqlList) throws SQLException
    {
        String sql = null;
        List<Object[]> argsList = new ArrayList<Object[]>();
        
        for(SQLBuilder sqlBuilder : sqlList)
        {
            sql = sqlBuilder.getSql();
            argsList.add(sqlBuilder.getArguments().toArray());
        }
        
        return batchUpdate(sql, argsList);
    }
    
    @Override
    public boolean delete(SQLBuilder sqlBuilder) throws SQLException
    {
        return delete(sqlBuilder.getSql(), sqlBuilder.getArguments().toArray());
    }
    
    @Override
    public boolean delete(String sql, Object[] args) throws SQLException
    {
        // Here execSQL returns the driver's update count, so a delete that matched no row returns
        // false.
        return execSQL(sql, args) != 0;
    }
    
    @Override
    public int execSQL(String sql) throws SQLException
    {
        return execSQL(sql, null);
    }

    @Override
    public int execSQL(String sql, Object[] args) throws SQLException
    {
        Session session = new Session();
        Connection connection = session.openConnection();
        PreparedStatement preparedStatement = null;
        
        try
        {
            preparedStatement = connection.prepareStatement(sql);
            
            if(null != args)
            {
                for(int i = 0; i < args.length; i++)
                {
                    // JDBC parameter indexes start at 1, so args[0] fills the first placeholder.
                    preparedStatement.setObject(i + 1, args[i]);
                }
            }
            
            // Returns the affected-row count, for example 3 when an update changes three rows. The
            // finally block runs after this value is taken.
            return preparedStatement.executeUpdate();
        }
        finally
        {
            closeResources(null, preparedStatement, session);
        }
    }
    
    @Override
    public int getColumnCount(String tableName) throws SQLException
    {
        int count = 0;
        ResultSet resultSet = null;
        
        Session session = new Session();
        Connection connection = session.openConnection();
        // getColumns returns one metadata row per column, so counting the rows gives the column
        // count. tableName is a JDBC name pattern, so '_' and '%' match as wildcards.
        resultSet = connection.getMetaData().getColumns(null, null, tableName, null);
        while(resultSet.next())
        {
            count++;
        }

        closeResources(resultSet, null, session);
        
        return count;
    }
    
    @Override
    public boolean insert(SQLBuilder sqlBuilder) throws SQLException
    {
        return insert(sqlBuilder.getSql(), sqlBuilder.getArguments().toArray());
    }
    
    @Override
    public boolean insert(String sql, Object[] args) throws SQLException
    {
        return execSQL(sql, args) != 0;
    }
    
    @Override
    public boolean isExistTable(String tableName) throws SQLException
    {
        ResultSet resultSet = null;
        boolean result = false;
        
        Session session = new Session();
        Connection connection = session.openConnection();
        // Any matching row means the table exists. tableName is read as a name pattern here as
        // well.
        resultSet = connection.getMetaData().getTables(null, null, tableName, null);
        
        if(resultSet.next())
        {
            // 表已经存在
            result = true;
        }
        
        closeResources(resultSet, null, session);
        
        return result;
    }
    
    @Override
    public List query(SQLBuilder sqlBuilder) throws SQLException
    {
        String sql = sqlBuilder.getSql();
        RowCallback rowCallback = sqlBuilder.getRowCallback();
        return query(sql, sqlBuilder.getArguments().toArray(), rowCallback);
    }
    
    @Override
    public List query(String sql) throws SQLException
    {
        // Rows are mapped by DefaultRowCallback.
        return query(sql, new DefaultRowCallback());
    }
    
    @Override
    public List query(String sql, RowCallback rowCallback) throws SQLException
    {
        Session session = new Session();
        Connection connection = session.openConnection();
        Statement statement = null;
        ResultSet resultSet = null;
        
        try
        {
            // A plain Statement is enough, because this overload has no arguments to bind.
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);
            List list = new ArrayList<>();
            
            while(resultSet.next())
            {
                // The callback turns the result set's current row into one list element.
                list.add(rowCallback.createQueryObject(resultSet));
            }
            
            return list;
        }
        finally
        {
            // Runs whether the query returns or throws, so the connection is closed in both cases.
            closeResources(resultSet, statement, session);
        }
    }
    
    @Override
    public List query(String sql, Object[] args) throws SQLException
    {
        return query(sql, args, new DefaultRowCallback());
    }
    
    @Override
    public List query(String sql, Object[] args, RowCallback rowCallback) throws SQLException
    {
        Session session = new Session();
        Connection connection = session.openConnection();
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        
        try
        {
            preparedStatement = connection.prepareStatement(sql);
            
            // Each element of args is bound in order: for {5, "x"}, position 1 gets 5 and position
            // 2 gets "x".
            for(int i = 0; i < args.length; i++)
            {
                preparedStatement.setObject(i + 1, args[i]);
            }
            
            resultSet = preparedStatement.executeQuery();
            List list = new ArrayList<>();
            
            while(resultSet.next())
            {
                list.add(rowCallback.createQueryObject(resultSet));
            }
            
            return list;
        }
        finally
        {
            closeResources(resultSet, preparedStatement, session);
        }
    }
    
    @Override
    public boolean update(SQLBuilder sqlBuilder) throws SQLException
    {
        return update(sqlBuilder.getSql(), sqlBuilder.getArguments().toArray());
    }
    
    @Override
    public boolean update(String sql, Object[] args) throws SQLException
    {
        return execSQL(sql, args) != 0;
    }
}
