package com.dortenia.mediacenter.core.dlna.dao;

import android.content.Context;

import com.dortenia.mediacenter.common.database.DatabaseHelper;
import com.dortenia.mediacenter.common.database.impl.AndroidDaoImpl;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.policy.CustomDirectoryPolicy;

/**
 * Records the items CreateObject made, in a table of the media library database.
 */
public class TempNewFileDao {
    public static final String TABLE_NAME = "tempnewfile";

    private DatabaseHelper dbHelper;

    public TempNewFileDao(Context context) {
        dbHelper = new DatabaseHelper(new AndroidDaoImpl(context, CustomDirectoryPolicy.DATABASE_NAME));
        if (!dbHelper.isExistTable(TABLE_NAME)) {
            dbHelper.execSQL("CREATE TABLE " + TABLE_NAME
                    + " (id TEXT, parentID TEXT, title TEXT, path TEXT, dataDate INTEGER)");
        }
    }

    /**
     * The item's ID, parent ID, title, file path and the time it was added (its user data).
     */
    public boolean insert(FileItemNode node) {
        return dbHelper.insert("INSERT INTO " + TABLE_NAME + " (id, parentID, title, path, dataDate) VALUES (?, ?, ?, ?, ?)",
                new Object[] { node.getID(), node.getParentID(), node.getTitle(),
                        node.getFile().getAbsolutePath(), node.getUserData() });
    }
}
