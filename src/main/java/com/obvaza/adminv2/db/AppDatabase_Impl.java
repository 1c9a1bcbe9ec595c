/*
 * Room's concrete database for BeaconTable. createOpenHelper wires a RoomOpenHelper whose delegate
 * creates, drops, opens and validates the single table at schema version 1, and passes it to the
 * configured SQLite open-helper factory. The invalidation tracker watches only BeaconTable, so
 * observers hear only about changes to that table. clearAllTables wipes the rows inside a
 * transaction, then checkpoints and vacuums the file. The DAO is created lazily once per database
 * and shared by all callers through double-checked locking on a volatile field.
 */
package com.obvaza.adminv2.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabase_Impl extends AppDatabase {
  private volatile BeaconDao _beaconDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate works at schema version 1, and the first string passed after it must equal the
    // one written to room_master_table in createAllTables.
    SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BeaconTable` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `admin_id` TEXT, `beacon_id` TEXT, `venue_name` TEXT, `venue_id` TEXT, `date` TEXT, `time` TEXT, `upload` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity under the fixed row id 42, and INSERT OR REPLACE keeps that
        // a single row even if createAllTables runs again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"cb85a44273f07952071fa288a111542f\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the data table; the master table row is replaced by the INSERT OR REPLACE
        // when createAllTables runs again.
        _db.execSQL("DROP TABLE IF EXISTS `BeaconTable`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards creation to any callbacks registered on the builder, in registration order, and
        // does nothing when there are none.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored and the invalidation tracker is set up before any callback sees
        // the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected shape of BeaconTable: id is a non-null INTEGER at primary-key
        // position 1, the seven other columns are nullable TEXT outside the key, and there are no
        // foreign keys or indices.
        final HashMap<String, TableInfo.Column> _columnsBeaconTable = new HashMap<String, TableInfo.Column>(8);
        _columnsBeaconTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsBeaconTable.put("admin_id", new TableInfo.Column("admin_id", "TEXT", false, 0));
        _columnsBeaconTable.put("beacon_id", new TableInfo.Column("beacon_id", "TEXT", false, 0));
        _columnsBeaconTable.put("venue_name", new TableInfo.Column("venue_name", "TEXT", false, 0));
        _columnsBeaconTable.put("venue_id", new TableInfo.Column("venue_id", "TEXT", false, 0));
        _columnsBeaconTable.put("date", new TableInfo.Column("date", "TEXT", false, 0));
        _columnsBeaconTable.put("time", new TableInfo.Column("time", "TEXT", false, 0));
        _columnsBeaconTable.put("upload", new TableInfo.Column("upload", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBeaconTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBeaconTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBeaconTable = new TableInfo("BeaconTable", _columnsBeaconTable, _foreignKeysBeaconTable, _indicesBeaconTable);
        // Reads the actual table from the opened file and compares it with the expected shape; if
        // they differ, opening throws, and the message holds both shapes.
        final TableInfo _existingBeaconTable = TableInfo.read(_db, "BeaconTable");
        if (!_infoBeaconTable.equals(_existingBeaconTable)) {
          throw new IllegalStateException("Migration didn't properly handle BeaconTable(com.obvaza.adminv2.db.BeaconTable).\n"
                  + " Expected:\n" + _infoBeaconTable + "\n"
                  + " Found:\n" + _existingBeaconTable);
        }
      }
    }, "cb85a44273f07952071fa288a111542f", "02e0e2ba46732e225b6fe743ad9e3716");
    // Hands the file name from the builder configuration and the callback above to the factory,
    // which yields the helper that Room opens connections through.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only BeaconTable is tracked, matching the single table created above.
    return new InvalidationTracker(this, "BeaconTable");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls from the main thread, because the delete and the VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs through the base class transaction so that invalidation observers are
      // notified when it ends.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `BeaconTable`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint copies logged pages back into the main
      // file and VACUUM then shrinks it. VACUUM is skipped while an outer transaction is still
      // open, because SQLite refuses VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public BeaconDao getBeaconDao() {
    // Fast path without locking once the DAO exists; the volatile field makes the fully built
    // instance visible to other threads.
    if (_beaconDao != null) {
      return _beaconDao;
    } else {
      synchronized(this) {
        // Checked again under the lock so that two threads racing past the first check still
        // create only one DAO.
        if(_beaconDao == null) {
          _beaconDao = new BeaconDao_Impl(this);
        }
        return _beaconDao;
      }
    }
  }
}
