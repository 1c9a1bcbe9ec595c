/*
 * Implements each DAO operation against BeaconTable with SQLite statements bound field by field
 * from BeaconRecord. Inserts and updates go through Room entity adapters. The dated purge uses one
 * shared prepared statement that is acquired, bound and released on each call. The lookup uses a
 * pooled query whose cursor is mapped row by row into new records. Every write runs in its own
 * transaction and commits only if the statement finishes without throwing. Null strings are bound
 * as SQL NULL, so they are stored as NULL but never match the equality filters.
 */
package com.obvaza.adminv2.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class BeaconDao_Impl implements BeaconDao {
  private final RoomDatabase __db;

  /**
   * Reuses one compiled INSERT statement across insert calls.
   */
  private final EntityInsertionAdapter<BeaconRecord> __insertionAdapterOfBeaconRecord;

  /**
   * Writes every column of a record back to the row whose id matches the record's id.
   */
  private final EntityDeletionOrUpdateAdapter<BeaconRecord> __updateAdapterOfBeaconRecord;

  /**
   * Shared prepared DELETE, which must be acquired before use and released afterwards so that the
   * next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByUploadAndDateBefore;

  public BeaconDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBeaconRecord = new EntityInsertionAdapter<BeaconRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so that SQLite assigns a fresh id, and any other
        // id is inserted as given. OR ABORT makes a clash with an existing id throw and undoes the
        // statement. For example, a record left at id 0 gets a new id, while one carrying id 7
        // when row 7 already exists fails. The new id is not returned, so the record object keeps
        // id 0.
        return "INSERT OR ABORT INTO `BeaconTable`(`id`,`admin_id`,`beacon_id`,`venue_name`,`venue_id`,`date`,`time`,`upload`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconRecord value) {
        // Placeholders are bound in column order, and each string falls back to bindNull when its
        // getter returns null, which stores SQL NULL.
        stmt.bindLong(1, value.getId());
        if (value.getAdminId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAdminId());
        }
        if (value.getBeaconId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBeaconId());
        }
        if (value.getVenueName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVenueName());
        }
        if (value.getVenueId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getVenueId());
        }
        if (value.getDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDate());
        }
        if (value.getTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTime());
        }
        if (value.getUpload() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUpload());
        }
      }
    };
    // Built but never kept: no delete-by-entity operation uses it.
    new EntityDeletionOrUpdateAdapter<BeaconRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `BeaconTable` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconRecord value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfBeaconRecord = new EntityDeletionOrUpdateAdapter<BeaconRecord>(__db) {
      @Override
      public String createQuery() {
        // The id is bound twice, as the new value and in the WHERE clause, so a record changes
        // only its own row. If no row has that id, nothing changes and no error is raised.
        return "UPDATE OR ABORT `BeaconTable` SET `id` = ?,`admin_id` = ?,`beacon_id` = ?,`venue_name` = ?,`venue_id` = ?,`date` = ?,`time` = ?,`upload` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BeaconRecord value) {
        stmt.bindLong(1, value.getId());
        if (value.getAdminId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAdminId());
        }
        if (value.getBeaconId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBeaconId());
        }
        if (value.getVenueName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVenueName());
        }
        if (value.getVenueId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getVenueId());
        }
        if (value.getDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDate());
        }
        if (value.getTime() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTime());
        }
        if (value.getUpload() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUpload());
        }
        // Slot 9 is the WHERE id and carries the same value as slot 1, so the id column is
        // rewritten to its existing value.
        stmt.bindLong(9, value.getId());
      }
    };
    // Built but never kept: no delete-all operation uses it.
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM BeaconTable";
      }
    };
    this.__preparedStmtOfDeleteByUploadAndDateBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both filters compare text, so date is ordered as a string: a value starting with '10'
        // sorts before one starting with '9'. The purge follows calendar order only if the stored
        // dates sort correctly as text.
        return "DELETE FROM BeaconTable where upload = (?) and date < (?)";
      }
    };
  }

  @Override
  public void insert(BeaconRecord beaconRecord) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfBeaconRecord.insert(beaconRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(BeaconRecord beaconRecord) {
    __db.beginTransaction();
    try {
      // handle executes the UPDATE and returns the affected row count, which this method does not
      // pass on.
      __updateAdapterOfBeaconRecord.handle(beaconRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByUploadAndDateBefore(String isUploaded, String thisDate) {
    // The shared statement is acquired before the transaction starts and released in the finally
    // block even when binding or the delete throws, so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUploadAndDateBefore.acquire();
    __db.beginTransaction();
    try {
      // A null upload value is bound as NULL, and upload = NULL is never true in SQL, so the
      // delete then removes nothing. Likewise, a null date makes date < NULL false for every row.
      if (isUploaded == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, isUploaded);
      }
      if (thisDate == null) {
        _stmt.bindNull(2);
      } else {
        _stmt.bindString(2, thisDate);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByUploadAndDateBefore.release(_stmt);
    }
  }

  @Override
  public List<BeaconRecord> findByUpload(String isUploaded) {
    // Rows come back in ascending order of the date text, the same string order the purge relies
    // on, and SQLite puts rows with a NULL date first.
    final String _sql = "SELECT * FROM BeaconTable where upload = (?) order by date asc";
    // Takes a pooled query with one argument slot, which is returned to the pool in the finally
    // block after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null argument yields an empty list, since upload = NULL matches no row.
    if (isUploaded == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, isUploaded);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once before the loop, and a missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfAdminId = _cursor.getColumnIndexOrThrow("admin_id");
      final int _cursorIndexOfBeaconId = _cursor.getColumnIndexOrThrow("beacon_id");
      final int _cursorIndexOfVenueName = _cursor.getColumnIndexOrThrow("venue_name");
      final int _cursorIndexOfVenueId = _cursor.getColumnIndexOrThrow("venue_id");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfUpload = _cursor.getColumnIndexOrThrow("upload");
      // The list is sized from the cursor count, so no match gives an empty list, never null.
      final List<BeaconRecord> _result = new ArrayList<BeaconRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BeaconRecord _item;
        _item = new BeaconRecord();
        final int _tmpId;
        // The id is read with getInt to fit the record's int field, and the string columns below
        // come back as null for SQL NULL.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpAdminId;
        _tmpAdminId = _cursor.getString(_cursorIndexOfAdminId);
        _item.setAdminId(_tmpAdminId);
        final String _tmpBeaconId;
        _tmpBeaconId = _cursor.getString(_cursorIndexOfBeaconId);
        _item.setBeaconId(_tmpBeaconId);
        final String _tmpVenueName;
        _tmpVenueName = _cursor.getString(_cursorIndexOfVenueName);
        _item.setVenueName(_tmpVenueName);
        final String _tmpVenueId;
        _tmpVenueId = _cursor.getString(_cursorIndexOfVenueId);
        _item.setVenueId(_tmpVenueId);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        _item.setDate(_tmpDate);
        final String _tmpTime;
        _tmpTime = _cursor.getString(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final String _tmpUpload;
        _tmpUpload = _cursor.getString(_cursorIndexOfUpload);
        _item.setUpload(_tmpUpload);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, and both happen even if the mapping
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
