/*
 * Stores progress ranges for transfers in a SQLite table, one row per range, each holding a
 * transfer id and start, current and end positions. The constructor runs onCreate, which builds
 * the DatabaseHelper and creates the table and a delete trigger if the table is missing. After
 * that, insert adds a range, updateCurrentPos moves one row by its own id, and query and delete
 * select rows by transfer id.
 */
package com.dortenia.mediacenter.dlna.dmt.dao;

import android.database.Cursor;

import com.dortenia.mediacenter.common.database.DatabaseHelper;
import com.dortenia.mediacenter.common.database.RowCallback;
import com.dortenia.mediacenter.common.database.impl.AndroidDaoImpl;
import com.dortenia.mediacenter.dlna.dmt.model.TransferProgressItem;

import java.util.List;

public class TransferProgressDao
{
    public static final String TABLE_NAME      = "transferprogress";

    public static final String COLUMN_ID       = "id";

    public static final String COLUMN_TRANSFER_ID = "transfer_id";

    public static final String COLUMN_START_POS= "start_pos";

    public static final String COLUMN_CURRENT_POS = "current_pos";

    public static final String COLUMN_END_POS  = "end_pos";

    /**
     * Built in onCreate; calling onCreate again replaces it with a helper over the newly passed
     * DAO.
     */
    private DatabaseHelper     dbHelper;

    public TransferProgressDao(AndroidDaoImpl dao)
    {
        onCreate(dao);
    }

    /**
     * Maps the cursor's current row to an item by column name; getColumnIndexOrThrow throws
     * IllegalArgumentException when a column is absent, and query's SELECT * returns all five
     * columns created in onCreate.
     */
    final TransferProgressItem readItem(Cursor cursor)
    {
        TransferProgressItem item = new TransferProgressItem();
        item.setId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)));

        item.setTransferId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TRANSFER_ID)));
        item.setStartPos(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_START_POS)));
        item.setCurrentPos(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_CURRENT_POS)));
        item.setEndPos(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_END_POS)));

        return item;
    }

    /**
     * Removes every progress row of one transfer, matching on transfer_id rather than the row id;
     * the int is appended straight into the SQL text.
     */
    public boolean delete(int transferId)
    {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ");
        sql.append(TABLE_NAME);
        sql.append(" WHERE ");
        sql.append(COLUMN_TRANSFER_ID);
        sql.append(" = ");
        sql.append(transferId);

        return dbHelper.delete(sql.toString(), null);
    }

    public boolean insert(TransferProgressItem item)
    {
        // Clamps the current position up to the start: start 100 with current 0 is stored as 100
        // and 100. The caller's item is changed too, not only the stored row.
        if (item.getCurrentPos() < item.getStartPos())
        {
            item.setCurrentPos(item.getStartPos());
        }

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append(TABLE_NAME);
        sql.append(" (");
        sql.append(COLUMN_TRANSFER_ID);
        sql.append(", ");
        sql.append(COLUMN_START_POS);
        sql.append(", ");
        sql.append(COLUMN_CURRENT_POS);
        sql.append(", ");
        sql.append(COLUMN_END_POS);
        sql.append(") VALUES(?, ?, ?, ?)");

        // Bound in the same order as the column list above; the id column is left for
        // AUTOINCREMENT to fill.
        Object[] params =
        { item.getTransferId(), item.getStartPos(), item.getCurrentPos(),
                item.getEndPos() };

        return dbHelper.insert(sql.toString(), params);
    }

    public void onCreate(AndroidDaoImpl dao)
    {
        dbHelper = new DatabaseHelper(dao);

        // Table and trigger are created together, and only when the table is missing.
        if (!dbHelper.isExistTable(TABLE_NAME))
        {
            // create table
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE ");
            builder.append(TABLE_NAME);
            builder.append(" (");

            builder.append(COLUMN_ID);
            builder.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");

            builder.append(COLUMN_TRANSFER_ID);
            builder.append(" INTEGER,");

            builder.append(COLUMN_START_POS);
            builder.append(" INTEGER,");

            builder.append(COLUMN_CURRENT_POS);
            builder.append(" INTEGER,");

            builder.append(COLUMN_END_POS);
            builder.append(" INTEGER");

            builder.append(");");
            dbHelper.execSQL(builder.toString());

            // create trigger: progress rows go with their transfer row
            builder = new StringBuilder();
            // SQLite rejects a trigger on an unknown table, so the table named transfer must
            // already exist when this runs. For each transfer row being deleted, the trigger first
            // removes the progress rows whose transfer_id equals that row's id.
            builder.append("CREATE TRIGGER ");
            builder.append("FK_TRANSFER_ID");
            builder.append(" BEFORE DELETE ");
            builder.append("ON ");
            builder.append("transfer");
            builder.append(" FOR EACH ROW BEGIN  ");
            builder.append("DELETE FROM ");
            builder.append(TABLE_NAME);
            builder.append(" WHERE ");
            builder.append(COLUMN_TRANSFER_ID);
            builder.append(" = OLD.");
            builder.append("id");
            builder.append("; END ");
            dbHelper.execSQL(builder.toString());

        }
    }

    public List<TransferProgressItem> query(int transferId)
    {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ");
        sql.append(TABLE_NAME);
        sql.append(" WHERE ");
        sql.append(COLUMN_TRANSFER_ID);
        sql.append(" = ");
        sql.append(transferId);

        RowCallback<Cursor, TransferProgressItem> rowCallback = new RowCallback<Cursor, TransferProgressItem>()
        {

            @Override
            public TransferProgressItem createQueryObject(Cursor cursor)
            {
                // readItem does the row mapping for each cursor the helper passes to this
                // callback.
                return readItem(cursor);
            }

        };
        return dbHelper.query(sql.toString(), rowCallback);
    }

    /**
     * Unlike delete and query, this targets one row by its own id column, so callers need the id
     * read back by query, not the transfer id.
     */
    public boolean updateCurrentPos(int id, long currentPos)
    {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ");
        sql.append(TABLE_NAME);
        sql.append(" SET ");
        sql.append(COLUMN_CURRENT_POS);
        sql.append(" = ? WHERE ");
        sql.append(COLUMN_ID);
        sql.append(" = ? ");
        Object[] params =
        { currentPos, id };
        return dbHelper.update(sql.toString(), params);
    }
}
