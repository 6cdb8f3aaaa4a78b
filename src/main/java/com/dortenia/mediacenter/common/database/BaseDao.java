/*
 * Declares the full set of database operations, each of which may throw SQLException, over three
 * kinds of input: raw SQL with positional arguments, SQLBuilder objects that carry their own
 * statement, arguments and row mapper, and optional RowCallbacks that map query rows.
 */
package com.dortenia.mediacenter.common.database;

import java.sql.SQLException;
import java.util.List;

/**
 * 数据库操作基类. Statements without their own RowCallback give rows as maps keyed by column name.
 */
public abstract class BaseDao
{
    public abstract int[] batchUpdate(String sql, List<Object[]> argsList) throws SQLException;
    
    /**
     * Each SQLBuilder carries its own statement and arguments, so a single list can mix different
     * statements.
     */
    public abstract int[] batchUpdate(List<SQLBuilder> sqlList) throws SQLException;
    
    public abstract boolean delete(SQLBuilder sqlBuilder) throws SQLException;
    
    public abstract boolean delete(String sql, Object[] args) throws SQLException;
    
    public abstract int execSQL(String sql) throws SQLException;
    
    public abstract int execSQL(String sql, Object[] args) throws SQLException;
    
    public abstract int getColumnCount(String tableName) throws SQLException;
    
    public abstract boolean insert(SQLBuilder sqlBuilder) throws SQLException;
    
    public abstract boolean insert(String sql, Object[] args) throws SQLException;
    
    public abstract boolean isExistTable(String tableName) throws SQLException;
    
    public abstract List query(SQLBuilder sqlBuilder) throws SQLException;
    
    public abstract List query(String sql) throws SQLException;
    
    public abstract List query(String sql, RowCallback rowCallback) throws SQLException;
    
    public abstract List query(String sql, Object[] args) throws SQLException;
    
    public abstract List query(String sql, Object[] args, RowCallback rowCallback) throws SQLException;
    
    public abstract boolean update(SQLBuilder sqlBuilder) throws SQLException;
    
    public abstract boolean update(String sql, Object[] args) throws SQLException;
}
