/*
 * Builds one Room database, stored in the file Beacon.db, on the first request and returns that
 * same instance on every later call, which ignores the context it is given.
 */
package com.obvaza.adminv2.db;

import android.content.Context;

import androidx.room.Room;

public class AppDatabaseHolder {
    private static AppDatabaseHolder instance ;
    private AppDatabase database;

    private AppDatabaseHolder(Context context){
        database = Room.databaseBuilder(context, AppDatabase.class, "Beacon.db").build();
    }

    /**
     * Synchronized so that concurrent first calls cannot build two databases.
     */
    public static synchronized AppDatabaseHolder getInstance(Context context){
        if(instance == null){
            instance = new AppDatabaseHolder(context);
        }
        return instance;
    }

    public AppDatabase getDatabase() {
        return database;
    }
}
