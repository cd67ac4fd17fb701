/*
 * Supplies the Room database behind the stat cache: it builds the open helper that creates, drops
 * and checks the stat_cache and conns tables, registers both tables with the invalidation tracker,
 * and hands out one lazily made StatDaoImpl. RoomOpenHelper drives the delegate: createAllTables
 * on a new file, onOpen each time the database opens, and validateMigration after migrations to
 * compare the live schema with the expected one.
 */
package co.mellevel.lib.stat;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class StatRoomDatabase_Impl extends StatRoomDatabase {

  private volatile StatDao dao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(3) sets the schema version; the two hash strings passed after the delegate are what
    // RoomOpenHelper compares with the identity hash stored in room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The AUTOINCREMENT id is what lets items inserted with id 0 receive fresh ids through the
        // nullif in StatDaoImpl.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `stat_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_id` TEXT, `event_value` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `conns` (`server_ip` TEXT NOT NULL, `score` INTEGER NOT NULL, `server_attribute` TEXT, `conn_times` INTEGER NOT NULL, `is_changed` INTEGER NOT NULL, PRIMARY KEY(`server_ip`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash lives in a single row under the fixed id 42; INSERT OR REPLACE keeps
        // it to that one row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"1acd8e4b91254d95496d3d9ed81e1bf0\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two data tables are dropped; room_master_table stays and is rewritten by
        // createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `stat_cache`");
        _db.execSQL("DROP TABLE IF EXISTS `conns`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (StatRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = StatRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            StatRoomDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open connection is recorded and invalidation tracking set up before any registered
        // callback's onOpen runs.
        StatRoomDatabase_Impl.this.mDatabase = _db;
        StatRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (StatRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = StatRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            StatRoomDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each table is checked by building the expected TableInfo (column name, type, not-null
        // flag and primary-key position, with no foreign keys or indices) and comparing it with
        // what TableInfo.read finds; a mismatch throws IllegalStateException with both
        // descriptions, so a bad migration fails when the database opens.
        final HashMap<String, TableInfo.Column> _columnsStatCache = new HashMap<String, TableInfo.Column>(3);
        _columnsStatCache.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsStatCache.put("event_id", new TableInfo.Column("event_id", "TEXT", false, 0));
        _columnsStatCache.put("event_value", new TableInfo.Column("event_value", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStatCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStatCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStatCache = new TableInfo("stat_cache", _columnsStatCache, _foreignKeysStatCache, _indicesStatCache);
        final TableInfo _existingStatCache = TableInfo.read(_db, "stat_cache");
        if (! _infoStatCache.equals(_existingStatCache)) {
          throw new IllegalStateException("Migration didn't properly handle stat_cache(co.mellevel.lib.stat.StatItem).\n"
                  + " Expected:\n" + _infoStatCache + "\n"
                  + " Found:\n" + _existingStatCache);
        }
        final HashMap<String, TableInfo.Column> _columnsConns = new HashMap<String, TableInfo.Column>(5);
        // server_ip is the sole primary key, position 1; the other columns are plain, and all but
        // server_attribute are NOT NULL.
        _columnsConns.put("server_ip", new TableInfo.Column("server_ip", "TEXT", true, 1));
        _columnsConns.put("score", new TableInfo.Column("score", "INTEGER", true, 0));
        _columnsConns.put("server_attribute", new TableInfo.Column("server_attribute", "TEXT", false, 0));
        _columnsConns.put("conn_times", new TableInfo.Column("conn_times", "INTEGER", true, 0));
        _columnsConns.put("is_changed", new TableInfo.Column("is_changed", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConns = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConns = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConns = new TableInfo("conns", _columnsConns, _foreignKeysConns, _indicesConns);
        final TableInfo _existingConns = TableInfo.read(_db, "conns");
        if (! _infoConns.equals(_existingConns)) {
          throw new IllegalStateException("Migration didn't properly handle conns(co.mellevel.lib.stat.Conn).\n"
                  + " Expected:\n" + _infoConns + "\n"
                  + " Found:\n" + _existingConns);
        }
      }
    }, "1acd8e4b91254d95496d3d9ed81e1bf0", "21515ecfd951ae0a10a59cb695f452d7");
    // The file name and the SQLite helper factory come from the configuration; only the callback
    // is supplied here.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both tables are listed so observers hear about changes to either.
    return new InvalidationTracker(this, "stat_cache","conns");
  }

  @Override
  public StatDao getDao() {
    // Double-checked locking on the volatile field: once set, the fast path skips the lock, and
    // the recheck inside synchronized makes sure one StatDaoImpl is created per database instance.
    if (dao != null) {
      return dao;
    } else {
      synchronized(this) {
        if(dao == null) {
          dao = new StatDaoImpl(this);
        }
        return dao;
      }
    }
  }
}
