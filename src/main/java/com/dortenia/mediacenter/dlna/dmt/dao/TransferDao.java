/*
 * Keeps transfer records in one database table through DatabaseHelper: the constructor creates the
 * table if it is missing, insert writes a record and copies its new id back into the item, and
 * every query rebuilds TransferItems through one shared row mapper. Updates and deletes address
 * rows by id or by status. Enum fields are stored as their constant names, so the names of
 * TransferStatus and TransferType are part of the stored format.
 */
package com.dortenia.mediacenter.dlna.dmt.dao;

import android.database.Cursor;

import com.dortenia.mediacenter.common.database.DatabaseHelper;
import com.dortenia.mediacenter.common.database.RowCallback;
import com.dortenia.mediacenter.common.database.impl.AndroidDaoImpl;
import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;
import com.dortenia.mediacenter.dlna.dmt.model.TransferStatus;
import com.dortenia.mediacenter.dlna.dmt.model.TransferType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TransferDao
{
    /**
     * One row per transfer. TransferProgressDao's trigger deletes a row's progress rows with it.
     * Status and type are stored by name.
     */
    public static final String TABLE_NAME = "transfer";
    
    /**
     * Thirteen columns in the order of insert's arguments; id is generated and reason is never
     * written here, so it stays null.
     */
    private static final String COLUMNS = "title, filename, total_size, current_size, mime_type, org_pn, "
            + "source_url, dest_url, source_name, dest_name, status, transfer_type, last_modified";
    
    private DatabaseHelper dbHelper;
    
    /**
     * Maps a row by column name, so every query must select all of these columns, as SELECT *
     * does; a stored status or type name with no matching constant makes valueOf throw
     * IllegalArgumentException, and a null one throws NullPointerException.
     */
    private final RowCallback<Cursor, TransferItem> rowCallback = new RowCallback<Cursor, TransferItem>()
    {
        @Override
        public TransferItem createQueryObject(Cursor cursor)
        {
            TransferItem item = new TransferItem();
            item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            item.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            item.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("filename")));
            item.setFileSize(cursor.getLong(cursor.getColumnIndexOrThrow("total_size")));
            item.setTransferSize(cursor.getLong(cursor.getColumnIndexOrThrow("current_size")));
            item.setMimeType(cursor.getString(cursor.getColumnIndexOrThrow("mime_type")));
            item.setOrgPn(cursor.getString(cursor.getColumnIndexOrThrow("org_pn")));
            item.setSourceURL(cursor.getString(cursor.getColumnIndexOrThrow("source_url")));
            item.setDestURL(cursor.getString(cursor.getColumnIndexOrThrow("dest_url")));
            item.setSourceName(cursor.getString(cursor.getColumnIndexOrThrow("source_name")));
            item.setDestName(cursor.getString(cursor.getColumnIndexOrThrow("dest_name")));
            item.setTransferStatus(TransferStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("status"))));
            item.setTransferType(TransferType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("transfer_type"))));
            return item;
        }
    };
    
    public TransferDao(AndroidDaoImpl dao)
    {
        dbHelper = new DatabaseHelper(dao);
        
        // The table is created only when absent, so a change to this schema does not reach a table
        // that already exists.
        if (!dbHelper.isExistTable(TABLE_NAME))
        {
            dbHelper.execSQL("CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "title TEXT, filename TEXT, total_size INTEGER, current_size INTEGER, mime_type TEXT, "
                    + "org_pn TEXT, source_url TEXT, dest_url TEXT, source_name TEXT, dest_name TEXT, "
                    + "status TEXT, reason INTEGER, transfer_type TEXT, last_modified INTEGER);");
        }
    }
    
    private List<TransferItem> query(String where, Object... args)
    {
        // where is appended right after the table name, so it must start with a space; args bind
        // to its placeholders in order.
        return dbHelper.query("SELECT * FROM " + TABLE_NAME + where, args, rowCallback);
    }
    
    /**
     * Deletes every transfer.
     */
    public boolean delete()
    {
        // Null arguments, since the statement has no placeholders.
        return dbHelper.delete("DELETE FROM " + TABLE_NAME, null);
    }
    
    /**
     * Runs the given DELETE statement.
     */
    public boolean delete(String sql)
    {
        // The statement is run as given, with no arguments bound.
        return dbHelper.delete(sql, null);
    }
    
    public boolean delete(TransferStatus status)
    {
        // Matches the stored enum name.
        return dbHelper.delete("DELETE FROM " + TABLE_NAME + " WHERE status = ?", new Object[] { status.name() });
    }
    
    public boolean delete(int id)
    {
        return dbHelper.delete("DELETE FROM " + TABLE_NAME + " WHERE id = ?", new Object[] { id });
    }
    
    /**
     * Stores the item, and gives it the id of its new row.
     */
    public synchronized boolean insert(TransferItem item)
    {
        // last_modified is set to the current time here, not taken from the item.
        boolean result = dbHelper.insert("INSERT INTO " + TABLE_NAME + " (" + COLUMNS
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { item.getTitle(), item.getFileName(),
                item.getFileSize(), item.getTransferSize(), item.getMimeType(), item.getOrgPn(), item.getSourceURL(),
                item.getDestURL(), item.getSourceName(), item.getDestName(), item.getTransferStatus().name(),
                item.getTransferType().name(), System.currentTimeMillis() });
        if (result)
        {
            // The highest id is the row just inserted, because AUTOINCREMENT ids only grow;
            // synchronized keeps two inserts through this method from running between an INSERT
            // and this read.
            List<Integer> ids = dbHelper.query("SELECT max(id) FROM " + TABLE_NAME, new RowCallback<Cursor, Integer>()
            {
                @Override
                public Integer createQueryObject(Cursor cursor)
                {
                    return cursor.getInt(0);
                }
            });
            // On a failed insert this is skipped and the item keeps its old id.
            item.setId(ids.get(0));
        }
        return result;
    }
    
    /**
     * All transfers, newest first.
     */
    public List<TransferItem> query()
    {
        // Newest first because AUTOINCREMENT ids rise in insertion order.
        return query(" ORDER BY id DESC");
    }
    
    public List<TransferItem> queryById(int id)
    {
        // Gives an empty list or a single item, since id is the primary key.
        return query(" WHERE id = ?", id);
    }
    
    public List<TransferItem> queryListByTransferType(TransferType type)
    {
        // The type is matched by name, newest first.
        return query(" WHERE transfer_type = ? ORDER BY id DESC", type.name());
    }
    
    /**
     * The transfers still to run, oldest first.
     */
    public List<TransferItem> queryUnCompleteItem()
    {
        // WAITING, TRANSFERING, CONTINUE and RENEW count as incomplete; any other status is left
        // out.
        return query(" WHERE status IN (?, ?, ?, ?) ORDER BY id", TransferStatus.WAITING.name(),
                TransferStatus.TRANSFERING.name(), TransferStatus.CONTINUE.name(), TransferStatus.RENEW.name());
    }
    
    /**
     * Sets the given columns of one row; enum values are stored by name.
     */
    public boolean update(int id, Map<String, Object> values)
    {
        // Map keys go into the SQL text as column names. For {status=TRANSFERING, current_size=0}
        // and id 7 the loop builds UPDATE transfer SET status = ?, current_size = ? WHERE id = ?
        // with args [TRANSFERING, 0, 7], in the map's iteration order; values must not be empty,
        // or nothing follows SET.
        StringBuilder sql = new StringBuilder("UPDATE " + TABLE_NAME + " SET ");
        List<Object> args = new ArrayList<Object>();
        for (Map.Entry<String, Object> entry : values.entrySet())
        {
            // The first pair gets no leading comma, because args is still empty at that point.
            sql.append(args.isEmpty() ? "" : ", ").append(entry.getKey()).append(" = ?");
            Object value = entry.getValue();
            // Enums become their names, matching how insert stores them.
            args.add(value instanceof Enum ? ((Enum<?>) value).name() : value);
        }
        sql.append(" WHERE id = ?");
        // id is bound last, matching the WHERE placeholder at the end of the statement.
        args.add(id);
        return dbHelper.update(sql.toString(), args.toArray());
    }
    
    public boolean updateStatus(int id, TransferStatus status)
    {
        return dbHelper.update("UPDATE " + TABLE_NAME + " SET status = ? WHERE id = ?", new Object[] { status.name(), id });
    }
    
    public boolean updateTransferSize(int id, long transferSize)
    {
        // Only the byte count changes; status and last_modified are left as they are.
        return dbHelper.update("UPDATE " + TABLE_NAME + " SET current_size = ? WHERE id = ?",
                new Object[] { transferSize, id });
    }
}
