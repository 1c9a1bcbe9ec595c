/*
 * Declares the Room database type whose single accessor yields the beacon record DAO.
 */
package com.obvaza.adminv2.db;

import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {
    public abstract BeaconDao getBeaconDao();
}
