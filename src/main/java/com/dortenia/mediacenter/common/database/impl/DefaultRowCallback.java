/*
 * Copies every column of the ResultSet's current row into an insertion-ordered map, using the
 * driver's own object for each value.
 */
package com.dortenia.mediacenter.common.database.impl;

import com.dortenia.mediacenter.common.database.RowCallback;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row as a map from column label to the driver's value.
 */
public class DefaultRowCallback implements RowCallback<ResultSet, Map<String, Object>>
{
    @Override
    public Map<String, Object> createQueryObject(ResultSet resultSet) throws SQLException
    {
        ResultSetMetaData metaData = resultSet.getMetaData();
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        // JDBC numbers columns from 1, so the loop runs from 1 up to and including the count.
        for(int i = 1; i <= metaData.getColumnCount(); i++)
        {
            // The label is the AS alias if there is one; duplicate labels overwrite earlier
            // values.
            row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
        }
        return row;
    }
}
