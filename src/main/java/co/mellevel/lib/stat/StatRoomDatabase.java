package co.mellevel.lib.stat;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

/**
 * The Room database of queued events; Room builds StatRoomDatabase_Impl for it.
 */
public abstract class StatRoomDatabase extends RoomDatabase {
    private static volatile StatRoomDatabase instance;

    public abstract StatDao getDao();

    /** Room 1.1 asks every database for this; StatRoomDatabase_Impl was made before it. */
    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        db.execSQL("DELETE FROM `stat_cache`");
        db.execSQL("DELETE FROM `conns`");
    }

    public static void init(Context context) {
        getInstance(context);
    }

    /** Built on the first call with a context; null until then. */
    public static StatRoomDatabase getInstance(Context context) {
        if (instance == null && context != null) {
            synchronized (StatRoomDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), StatRoomDatabase.class, "stat_cache.db").build();
                }
            }
        }
        return instance;
    }
}
