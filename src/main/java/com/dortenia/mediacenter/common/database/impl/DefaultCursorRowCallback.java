/*
 * Turns the cursor's current row into an insertion-ordered map, choosing a getter for each column
 * from the type SQLite reports for that cell.
 */
package com.dortenia.mediacenter.common.database.impl;

import android.database.Cursor;

import com.dortenia.mediacenter.common.database.RowCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row as a map from column name to its value: Long, Double, String, byte[] or null.
 */
public class DefaultCursorRowCallback implements RowCallback<Cursor, Map<String, Object>>
{
    @Override
    public Map<String, Object> createQueryObject(Cursor cursor)
    {
        // LinkedHashMap keeps the columns in the cursor's order.
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for(int i = 0; i < cursor.getColumnCount(); i++)
        {
            Object value;
            // The type is read per cell, so in SQLite the same column can produce different Java
            // types from one row to the next.
            switch(cursor.getType(i))
            {
                case Cursor.FIELD_TYPE_INTEGER:
                    value = cursor.getLong(i);
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    value = cursor.getDouble(i);
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    value = cursor.getBlob(i);
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    value = null;
                    break;
                // Covers FIELD_TYPE_STRING and any type not matched above.
                default:
                    value = cursor.getString(i);
            }
            // When two columns share a name, the later value replaces the earlier one but keeps
            // the first column's position.
            row.put(cursor.getColumnName(i), value);
        }
        return row;
    }
}
