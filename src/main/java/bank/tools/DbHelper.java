/*
 * Keeps unread counts per user and key in the unread table of its own SQLite file. addUnread makes
 * sure a row exists and then increments it, and clearUnread sets an existing row to zero. Both
 * hold the shared DbAccess lock across open, write and close.
 */
package bank.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bank.data.db.DbAccess;

/**
 * 未读消息计数，按用户和分类键保存
 */
public final class DbHelper extends SQLiteOpenHelper implements DbAccess {
    private DbHelper(Context context) {
        super(context, "unread.db", null, 1);
    }

    /**
     * Like RoomRecordStore, each call opens a fresh helper, and each write closes it again.
     */
    public static DbHelper getInstance(Context context) {
        return new DbHelper(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists unread ( userId varchar, key varchar, count integer, primary key (userId, key)) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addUnread(String userId, String key) {
        synchronized (LOCK) {
            SQLiteDatabase db = getWritableDatabase();
            // Insert-or-ignore followed by an update increments without a read: a new pair goes
            // from 0 to 1, and an existing pair from, say, 1 to 2. The composite primary key is
            // what makes the insert skip existing pairs.
            db.execSQL("insert or ignore into unread(userId, key, count) values (?, ?, 0)", new Object[]{userId, key});
            db.execSQL("update unread set count = count + 1 where userId = ? and key = ?", new Object[]{userId, key});
            // Closing while still under the lock means no other locked writer is using this
            // helper's database when it closes.
            close();
        }
    }

    public void clearUnread(String userId, String key) {
        synchronized (LOCK) {
            // Only updates an existing row; a pair that was never counted stays absent instead of
            // being stored as 0.
            getWritableDatabase().execSQL("update unread set count = 0 where userId = ? and key = ?", new Object[]{userId, key});
            close();
        }
    }
}
