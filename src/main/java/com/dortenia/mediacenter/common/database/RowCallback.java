package com.dortenia.mediacenter.common.database;

import java.sql.SQLException;

/**
 * Maps the current row of a result (a Cursor on Android, a ResultSet through JDBC) to an object.
 */
public interface RowCallback<C, T>
{
    T createQueryObject(C row) throws SQLException;
}
