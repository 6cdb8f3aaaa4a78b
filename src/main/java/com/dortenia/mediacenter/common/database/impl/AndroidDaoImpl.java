/*
 * Runs SQL against an Android SQLite database through one AndroidDatabase helper, implementing
 * BaseDao's insert, update, delete, query, batch and schema-check calls. The SQLBuilder overloads
 * and the insert, update and delete methods all lead into execSQL, batchUpdate(String, List) or
 * query(String, Object[], RowCallback). Each of those opens the database, does the work and, when
 * autoClose is set, closes it again. Exceptions raised during the work are caught rather than
 * thrown: writes report them as 0, false or null, and reads return what was gathered so far. With
 * autoClose off, the caller has to call close() to release the database.
 */
package com.dortenia.mediacenter.common.database.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.dortenia.mediacenter.common.database.BaseDao;
import com.dortenia.mediacenter.common.database.RowCallback;
import com.dortenia.mediacenter.common.database.SQLBuilder;
import com.dortenia.mediacenter.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * ANDROID SQLITE 数据库操作实现类
 */
public class AndroidDaoImpl extends BaseDao
{
    /**
     * Opened on demand by each method. When autoClose is set, every method closes the database
     * again in its finally block, so the methods that use it are synchronized: one thread's close
     * never falls inside another thread's call.
     */
    private AndroidDatabase androidDatabase;
    
    /**
     * Set to true by the two-argument constructor. When false, the database stays open across
     * calls and only close() shuts it.
     */
    private boolean autoClose;
    
    public AndroidDaoImpl(Context context, String dbName)
    {
        androidDatabase = new AndroidDatabase(context, dbName);
        autoClose = true;
    }
    
    public AndroidDaoImpl(Context context, String dbName, boolean autoClose)
    {
        androidDatabase = new AndroidDatabase(context, dbName);
        this.autoClose = autoClose;
    }
    
    /**
     * Runs every argument row against one compiled statement in a single transaction and returns
     * one update count per row. A null argsList runs an empty batch. Any exception ends the
     * transaction without its changes and returns null.
     */
    @Override
    public synchronized int[] batchUpdate(String sql, List<Object[]> argsList)
    {
        SQLiteDatabase sqLiteDatabase = null;
        SQLiteStatement statement = null;
        // Sized from argsList up front, and the array length also bounds the loop. An empty or
        // null list therefore commits an empty transaction and returns an empty array.
        int[] counts = new int[null == argsList ? 0 : argsList.size()];
        
        try
        {
            sqLiteDatabase = androidDatabase.getWritableDatabase();
            sqLiteDatabase.beginTransaction();
            statement = sqLiteDatabase.compileStatement(sql);
            for(int i = 0; i < counts.length; i++)
            {
                // Clears the previous row's values, so a row with fewer arguments does not run
                // with bindings left over from the row before.
                statement.clearBindings();
                Object[] args = argsList.get(i);
                for(int j = 0; j < args.length; j++)
                {
                    // SQLite bind positions start at 1. bindObjectToProgram picks the bind type
                    // from the argument's Java class, so the row {42L, "a"} binds a long at 1 and
                    // a string at 2.
                    DatabaseUtils.bindObjectToProgram(statement, j + 1, args[j]);
                }
                // Stores the number of rows that this one execution changed.
                counts[i] = statement.executeUpdateDelete();
            }
            sqLiteDatabase.setTransactionSuccessful();
            // The success mark was set just before this, so ending the transaction here commits
            // every row at once.
            sqLiteDatabase.endTransaction();
        }
        catch(Exception e)
        {
            // Ends only a transaction that was really begun. If getWritableDatabase failed,
            // sqLiteDatabase is still null and nothing is ended. Ending without the success mark
            // drops every row of the batch.
            if(null != sqLiteDatabase && sqLiteDatabase.inTransaction())
            {
                sqLiteDatabase.endTransaction();
            }
            return null;
        }
        finally
        {
            if(null != statement)
            {
                // The compiled statement is released on every path, including the failing one, and
                // before the database is closed.
                statement.close();
            }
            if(autoClose && null != sqLiteDatabase)
            {
                sqLiteDatabase.close();
            }
        }
        
        return counts;
    }
    
    /**
     * As in CommonDaoImpl, the SQL of the last builder runs once with each builder's arguments.
     */
    @Override
    public int[] batchUpdate(List<SQLBuilder> sqlList)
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
    
    /**
     * With autoClose off, this is the only place this class closes androidDatabase. It is
     * synchronized so it cannot close the database in the middle of another call.
     */
    public synchronized void close()
    {
        androidDatabase.close();
    }
    
    @Override
    public boolean delete(SQLBuilder sqlBuilder)
    {
        return delete(sqlBuilder.getSql(), sqlBuilder.getArguments().toArray());
    }
    
    @Override
    public boolean delete(String sql, Object[] args)
    {
        // execSQL returns 1 after any run without an exception and 0 otherwise, so this is true
        // even when no row matched.
        return execSQL(sql, args) != 0;
    }
    
    @Override
    public int execSQL(String sql)
    {
        return execSQL(sql, null);
    }
    
    @Override
    public synchronized int execSQL(String sql, Object[] args)
    {
        
        SQLiteDatabase sqLiteDatabase = null;
        
        try
        {
            if(null == args)
            {
                // SQLiteDatabase.execSQL(String, Object[]) rejects a null bindArgs array, so a
                // call with no arguments gets an empty array instead.
                args = new Object[0];
            }
            
            sqLiteDatabase = androidDatabase.getWritableDatabase();
            // Each single statement runs in its own transaction, which is committed by the two
            // calls that follow execSQL.
            sqLiteDatabase.beginTransaction();
            sqLiteDatabase.execSQL(sql, args);
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
            
        }
        catch(Exception e)
        {
            // Ends the transaction begun above, so a failed statement leaves the database unlocked.
            if(null != sqLiteDatabase && sqLiteDatabase.inTransaction())
            {
                sqLiteDatabase.endTransaction();
            }
            return 0;
        }
        finally
        {
            if(autoClose && null != sqLiteDatabase)
            {
                // A failure while closing is printed and swallowed, so it cannot replace the
                // result already decided.
                try
                {
                    sqLiteDatabase.close();
                }
                catch(SQLiteException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        // Reports success as 1, not as an affected-row count, which is why the callers only
        // compare against 0.
        return 1;
    }
    
    @Override
    public synchronized int getColumnCount(String tableName)
    {
        if(StringUtils.isEmptyObj(tableName))
        {
            return 0;
        }
        
        int count = 0;
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        
        try
        {
            sqLiteDatabase = androidDatabase.getReadableDatabase();
            // The column count comes from the shape of the result, so a table with 5 columns gives
            // 5 even when it holds no rows.
            cursor = sqLiteDatabase.rawQuery("select * from " + tableName.trim(), null);
            count = cursor.getColumnCount();
        }
        catch(Exception e)
        {
            // Any failure, such as a table that does not exist, yields 0.
            return count;
        }
        finally
        {
            if(null != cursor)
            {
                cursor.close();
            }
            if(autoClose && null != sqLiteDatabase)
            {
                sqLiteDatabase.close();
            }
        }
        
        return count;
    }
    
    @Override
    public boolean insert(SQLBuilder sqlBuilder)
    {
        return insert(sqlBuilder.getSql(), sqlBuilder.getArguments().toArray());
    }
    
    @Override
    public boolean insert(String sql, Object[] args)
    {
        return execSQL(sql, args) != 0;
    }
    
    @Override
    public synchronized boolean isExistTable(String tableName)
    {
        if(StringUtils.isEmptyObj(tableName))
        {
            return false;
        }
        
        boolean result = false;
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        
        try
        {
            sqLiteDatabase = androidDatabase.getReadableDatabase();
            // count(*) yields one row. The result is true only when sqlite_master lists a table
            // with that name, and the trimmed name is bound as a parameter.
            cursor = sqLiteDatabase.rawQuery("select count(*) as c from sqlite_master where type ='table' and name = ? ",
                    new String[] { tableName.trim() });
            
            // Only the first row is read, and the break stops the loop after it.
            while(cursor.moveToNext())
            {
                if(cursor.getInt(0) > 0)
                {
                    result = true;
                }
                break;
            }
        }
        catch(Exception e)
        {
            return result;
        }
        finally
        {
            if(null != cursor)
            {
                cursor.close();
            }
            if(autoClose && null != sqLiteDatabase)
            {
                sqLiteDatabase.close();
            }
        }
        
        return result;
    }
    
    @Override
    public List query(SQLBuilder sqlBuilder)
    {
        String sql = sqlBuilder.getSql();
        RowCallback rowCallback = sqlBuilder.getRowCallback();
        return query(sql, sqlBuilder.getArguments().toArray(), rowCallback);
    }
    
    @Override
    public List query(String sql)
    {
        return query(sql, new DefaultCursorRowCallback());
    }
    
    @Override
    public List query(String sql, RowCallback rowCallback)
    {
        return query(sql, null, rowCallback);
    }
    
    @Override
    public List query(String sql, Object[] args)
    {
        return query(sql, args, new DefaultCursorRowCallback());
    }
    
    @Override
    public synchronized List query(String sql, Object[] args, RowCallback rowCallback)
    {
        SQLiteDatabase sqLiteDatabase = null;
        // Created before the try, so the exception path can return the rows that were mapped
        // before the failure.
        List list = new ArrayList<>();
        Cursor cursor = null;
        
        try
        {
            sqLiteDatabase = androidDatabase.getReadableDatabase();
            String[] params = null;
            
            if(null != args)
            {
                // Converts each argument to its String form, because rawQuery takes only string
                // arguments; null entries stay null. For {7, null}, params becomes {"7", null}.
                params = new String[args.length];
                for(int i = 0; i < args.length; i++)
                {
                    if(null != args[i])
                    {
                        params[i] = String.valueOf(args[i]);
                    }
                }
            }
            
            cursor = sqLiteDatabase.rawQuery(sql, params);
            
            while(cursor.moveToNext())
            {
                // The callback turns the cursor's current row into one list element.
                list.add(rowCallback.createQueryObject(cursor));
            }
        }
        catch(Exception e)
        {
            // Any failure returns the partial list instead of throwing.
            return list;
        }
        finally
        {
            if(null != cursor)
            {
                cursor.close();
            }
            try
            {
                if(autoClose && null != sqLiteDatabase)
                {
                    sqLiteDatabase.close();
                }
            }
            catch(SQLiteException e)
            {
                e.printStackTrace();
            }
        }
        
        return list;
    }
    
    @Override
    public boolean update(SQLBuilder sqlBuilder)
    {
        return update(sqlBuilder.getSql(), sqlBuilder.getArguments().toArray());
    }
    
    @Override
    public boolean update(String sql, Object[] args)
    {
        return execSQL(sql, args) != 0;
    }
}
