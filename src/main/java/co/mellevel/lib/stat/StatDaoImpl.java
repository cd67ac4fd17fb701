/*
 * Implements StatDao against the stat_cache table through Room adapters. Insert and delete each
 * run every given item inside one transaction, committed only if the whole batch succeeds, and
 * queryRecent maps rows back into new StatItem objects.
 */
package co.mellevel.lib.stat;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class StatDaoImpl implements StatDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter insertAdapter;

  private final EntityDeletionOrUpdateAdapter deleteAdapter;

  public StatDaoImpl(RoomDatabase db) {
    this.db = db;
    this.insertAdapter = new EntityInsertionAdapter<StatItem>(db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so new items get a fresh autoincrement id; INSERT OR
        // IGNORE skips, without error, a row whose id already exists.
        return "INSERT OR IGNORE INTO `stat_cache`(`id`,`event_id`,`event_value`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StatItem value) {
        stmt.bindLong(1, value.id);
        if (value.eventId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.eventId);
        }
        if (value.eventValue == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.eventValue);
        }
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<StatItem>(db) {
      @Override
      public String createQuery() {
        // Rows are matched by id alone, so items must carry the id they were read with; an item
        // with id 0 matches no row.
        return "DELETE FROM `stat_cache` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StatItem value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  @Override
  public void insert(StatItem... items) {
    db.beginTransaction();
    try {
      insertAdapter.insert(items);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(StatItem... items) {
    db.beginTransaction();
    try {
      deleteAdapter.handleMultiple(items);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<StatItem> queryRecent(int size) {
    // The query has no ORDER BY, so which rows come back and in what order is left to SQLite.
    final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT * FROM stat_cache LIMIT ?", 1);
    int _argIndex = 1;
    _sql.bindLong(_argIndex, size);
    final Cursor _cursor = db.query(_sql);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("event_id");
      final int _cursorIndexOfEventValue = _cursor.getColumnIndexOrThrow("event_value");
      // The list is sized from the row count up front; each row becomes a new StatItem with id,
      // eventId and eventValue copied from its columns.
      final List<StatItem> _result = new ArrayList<StatItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StatItem _item;
        _item = new StatItem();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.id = _tmpId;
        final String _tmpEventId;
        _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
        _item.eventId = _tmpEventId;
        final String _tmpEventValue;
        _tmpEventValue = _cursor.getString(_cursorIndexOfEventValue);
        _item.eventValue = _tmpEventValue;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _sql.release();
    }
  }
}
