/*
 * Passes each call unchanged to one AndroidDaoImpl, offering only the operations the DAOs use;
 * none of these methods declares a checked exception.
 */
package com.dortenia.mediacenter.common.database;

import android.database.Cursor;

import com.dortenia.mediacenter.common.database.impl.AndroidDaoImpl;

import java.util.List;

/**
 * The calls the DAOs make on an Android database.
 */
public class DatabaseHelper
{
    /**
     * Set once in the constructor; every call goes to this DAO.
     */
    private AndroidDaoImpl dao;
    
    public DatabaseHelper(AndroidDaoImpl dao)
    {
        this.dao = dao;
    }
    
    public boolean delete(String sql, Object[] args)
    {
        return dao.delete(sql, args);
    }
    
    public int execSQL(String sql)
    {
        return dao.execSQL(sql);
    }
    
    public boolean insert(String sql, Object[] args)
    {
        return dao.insert(sql, args);
    }
    
    public boolean isExistTable(String tableName)
    {
        return dao.isExistTable(tableName);
    }
    
    /**
     * Rows as maps keyed by column name.
     */
    public List query(String sql)
    {
        return dao.query(sql);
    }
    
    /**
     * The element type T is fixed by rowCallback, which maps each Cursor row.
     */
    public <T> List<T> query(String sql, Object[] args, RowCallback<Cursor, T> rowCallback)
    {
        return dao.query(sql, args, rowCallback);
    }
    
    public <T> List<T> query(String sql, RowCallback<Cursor, T> rowCallback)
    {
        return dao.query(sql, rowCallback);
    }
    
    public boolean update(String sql, Object[] args)
    {
        return dao.update(sql, args);
    }
}
