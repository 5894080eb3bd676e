/*
 * Builds one SQLiteOpenHelper for pepito.db and hands it to the thread, group, recipient and MMS
 * table classes, so all of them share one connection. The static getters go through the
 * application's lazily made factory, so any Context leads to the same table objects.
 */
package com.renviro.pepito.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renviro.pepito.ApplicationContext;

/**
 * Holds the app's one SQLiteOpenHelper and a table class for each of its tables. The application
 * keeps its own, so that work left running for another application never opens a second helper.
 */
public class DatabaseFactory {

    private static final String DATABASE_NAME    = "pepito.db";
    private static final int    DATABASE_VERSION = 1;

    private final ThreadDatabase    thread;
    private final GroupDatabase     group;
    private final RecipientDatabase recipient;
    private final MmsDatabase       mms;

    private static DatabaseFactory getInstance(Context context) {
        return ApplicationContext.getInstance(context).getDatabaseFactory();
    }

    public static ThreadDatabase getThreadDatabase(Context context) {
        return getInstance(context).thread;
    }

    public static GroupDatabase getGroupDatabase(Context context) {
        return getInstance(context).group;
    }

    public static RecipientDatabase getRecipientDatabase(Context context) {
        return getInstance(context).recipient;
    }

    public static MmsDatabase getMmsDatabase(Context context) {
        return getInstance(context).mms;
    }

    public DatabaseFactory(Context context) {
        // The helper opens the file only when a table class first asks for a database, and runs
        // onCreate at that point if the file is new.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // This runs only for a new file; a file that already exists at the same version
                // skips it, so a new table reaches existing installs only through onUpgrade with a
                // higher DATABASE_VERSION.
                db.execSQL(ThreadDatabase.CREATE_TABLE);
                db.execSQL(GroupDatabase.CREATE_TABLE);
                db.execSQL(RecipientDatabase.CREATE_TABLE);
                db.execSQL(MmsDatabase.CREATE_TABLE);
                db.execSQL(MmsDatabase.CREATE_PART_TABLE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        this.thread    = new ThreadDatabase(context, helper);
        this.group     = new GroupDatabase(context, helper);
        this.recipient = new RecipientDatabase(context, helper);
        this.mms       = new MmsDatabase(context, helper);
    }
}
