/*
 * Gives out a read-only SQLiteDatabase for the asset named dbName, copying the asset into the
 * app's database directory the first time. openDataBase checks for the file on disk and calls
 * copyDataBase only when it is missing, so later calls open the copy already there.
 */
package com.welverix.truckerpath.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the prebuilt database that ships in the assets. It is copied to the app's database path
 * the first time, then opened read-only from there.
 */
public class ExternalDbOpenHelper {
    private Context context;
    private String dbName;

    public ExternalDbOpenHelper(Context context, String dbName) {
        this.context = context;
        this.dbName = dbName;
    }

    public SQLiteDatabase openDataBase() {
        File dbFile = context.getDatabasePath(dbName);
        // Only existence is checked, so a file already on disk is opened as it is.
        if (!dbFile.exists()) {
            copyDataBase(dbFile);
        }
        return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    private void copyDataBase(File dbFile) {
        // The database directory may not exist yet on a fresh install, and FileOutputStream needs
        // it.
        dbFile.getParentFile().mkdirs();
        try {
            InputStream input = context.getAssets().open(dbName);
            OutputStream output = new FileOutputStream(dbFile);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.close();
            input.close();
        } catch (IOException e) {
            // Turned unchecked, so openDataBase declares no IOException.
            throw new RuntimeException("Can't copy " + dbName + " from assets", e);
        }
    }
}
