package com.dortenia.mediacenter.common.database.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the named database. Its tables are made by the DAOs that use it.
 */
public class AndroidDatabase extends SQLiteOpenHelper
{
    public static final int VERSION = 1;
    
    public AndroidDatabase(Context context, String dbName)
    {
        super(context, dbName, null, VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
