/*
 * Stores room records for each user in a local SQLite table and serves the lookups and updates
 * built on it. Each public method takes the shared lock and calls open, which creates a fresh
 * helper and writable database. It then runs its statements inside a transaction and, in finally,
 * ends the transaction, closes any cursor and closes the helper, so no connection outlives a call.
 * Every query filters on selfId; insertIfAbsent adds a row only when its (selfId, roomId) pair is
 * absent, and updateRoom changes only num, hasRead and state. All columns are varchar, so state
 * and hasRead are compared as strings such as "0" and "1".
 */
package cn.velnonia.webrtc;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bank.app.AppState;
import bank.data.db.DbAccess;

import java.util.ArrayList;

public final class RoomRecordStore implements DbAccess {

    private static RoomRecordStore instance;

    private Context context;
    private DbHelper helper;
    private SQLiteDatabase database;

    private RoomRecordStore() {
        this.context = null;
        this.helper = null;
        this.database = null;
    }

    /**
     * Each call constructs a new store; its context, helper and database fields are refilled by
     * open on every operation, so nothing has to carry over between calls.
     */
    public static RoomRecordStore getInstance() {
        return instance = new RoomRecordStore();
    }

    /**
     * Fetches the application context on first use, then builds a new DbHelper and opens a
     * writable database each time. Callers must close the helper afterwards, and every public
     * method does so in its finally block.
     */
    private void open() {
        if (context == null) {
            context = AppState.getInstance().context;
        }

        helper = new DbHelper(context);
        database = helper.getWritableDatabase();
    }

    // All access is serialized on the lock shared through DbAccess.
    public final long insertIfAbsent(RoomRecord record) {
        synchronized (LOCK) {
            this.open();
            SQLiteDatabase db = this.database;
            Cursor cursor = null;
            try {
                db.beginTransaction();
                // The existence check and the insert run in one transaction under the lock, so two
                // callers using that lock cannot both see the pair as absent and insert it twice.
                cursor = db.rawQuery(" select * from webrtc_db1 where selfId = ? and roomId = ? ", new String[]{record.selfId, record.roomId});
                boolean isContained = cursor.moveToFirst();
                if(!isContained){
                    db.execSQL(" insert into webrtc_db1(selfId, groupId, groupName,roomUri,roomId,discussionId,targetHead,targetName,state,time,num,hasRead,number,isSelfCreated)  values (?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?) ", new Object[]{record.selfId, record.groupId, record.groupName, record.roomUri, record.roomId, record.discussionId, record.targetHead, record.targetName, record.state, record.time, record.num, record.hasRead, record.number, record.isSelfCreated});
                }
                db.setTransactionSuccessful();
                // Returns 0 whether a row was inserted or one already existed. Any exception,
                // including one from beginTransaction or the query, returns -1, and endTransaction
                // then rolls back because setTransactionSuccessful was not reached.
                return 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }
                this.helper.close();
            }
        }
    }


    /**
     * Returns the matching row as a RoomRecord, or null when no row matches or the query throws.
     * If several rows match, the loop keeps overwriting result, so the last row the cursor yields
     * wins.
     */
    public final RoomRecord findRoom(String selfId, String roomId) {
        synchronized (LOCK) {
            RoomRecord result = null;
            this.open();
            SQLiteDatabase db = this.database;
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(" select * from webrtc_db1 where selfId = ? and roomId = ?" , new String[]{selfId,roomId});
                String groupId;
                String groupName;
                String roomUri;
                String dbRoomId;
                String discussionId;
                String targetHead;
                String targetName;
                String roomState;
                String time;
                String num;
                String hasRead;
                String number;
                String isSelfCreated;
                while (cursor.moveToNext()) {
                    groupId = cursor.getString(cursor.getColumnIndex("groupId"));
                    groupName = cursor.getString(cursor.getColumnIndex("groupName"));
                    roomUri = cursor.getString(cursor.getColumnIndex("roomUri"));
                    dbRoomId = cursor.getString(cursor.getColumnIndex("roomId"));
                    discussionId = cursor.getString(cursor.getColumnIndex("discussionId"));
                    targetHead = cursor.getString(cursor.getColumnIndex("targetHead"));
                    targetName = cursor.getString(cursor.getColumnIndex("targetName"));
                    roomState = cursor.getString(cursor.getColumnIndex("state"));
                    time = cursor.getString(cursor.getColumnIndex("time"));
                    num = cursor.getString(cursor.getColumnIndex("num"));
                    hasRead = cursor.getString(cursor.getColumnIndex("hasRead"));
                    number = cursor.getString(cursor.getColumnIndex("number"));
                    isSelfCreated = cursor.getString(cursor.getColumnIndex("isSelfCreated"));
                    // selfId comes from the argument rather than from the row; the where clause
                    // makes the two equal.
                    result = new RoomRecord(selfId, groupId, groupName, roomUri, dbRoomId, discussionId, targetHead, targetName, roomState, time, num, hasRead, number, isSelfCreated);
                }
                db.setTransactionSuccessful();

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }
                this.helper.close();
            }
            return result;
        }
    }

    /**
     * Returns false if any row for this user has state "0" and true otherwise; an exception leaves
     * the initial true in place.
     */
    public final boolean noUnread(String selfId) {
        synchronized (LOCK) {
            boolean noUnread = true;
            this.open();
            SQLiteDatabase db = this.database;
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(" select * from webrtc_db1 where selfId = ? and state = ?" , new String[]{selfId,"0"});
                while (cursor.moveToNext()) {
                    noUnread = false;
                }
                db.setTransactionSuccessful();

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }
                this.helper.close();
            }
            return noUnread;
        }
    }

    /**
     * Changes only num, hasRead and state of the row matching selfId and roomId, ignoring the
     * other fields of record. When no row matches, nothing changes and 0 is still returned; -1
     * means an exception occurred.
     */
    public final long updateRoom(RoomRecord record) {
        synchronized (LOCK) {
            this.open();
            SQLiteDatabase db = this.database;
            Cursor cursor = null;
            try {
                db.beginTransaction();
                cursor = db.rawQuery(" select * from webrtc_db1 where selfId = ? and roomId = ? ", new String[]{record.selfId, record.roomId});
                if (cursor.moveToFirst()) {
                    db.execSQL(" update webrtc_db1 set num = ?,hasRead = ?,state = ? where selfId = ? and roomId = ? ", new Object[]{record.num, record.hasRead, record.state, record.selfId, record.roomId});
                }
                db.setTransactionSuccessful();
                return 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }
                this.helper.close();
            }
        }
    }

    /**
     * Sets hasRead to "1" on every row owned by selfId. The select skips the update when the user
     * has no rows, and both outcomes return 0.
     */
    public final long markRead(String selfId) {
        synchronized (LOCK) {
            this.open();
            SQLiteDatabase db = this.database;
            Cursor cursor = null;
            try {
                db.beginTransaction();
                cursor = db.rawQuery(" select * from webrtc_db1 where selfId = ?", new String[]{selfId});
                if (cursor.moveToFirst()) {
                    db.execSQL(" update webrtc_db1 set hasRead = ? where selfId = ?", new Object[]{"1", selfId});
                }
                db.setTransactionSuccessful();
                return 0L;
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1L;
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }
                this.helper.close();
            }
        }
    }

    /**
     * Collects rows for selfId whose groupId equals targetUserId and whose state is "0", in the
     * cursor's order. With no catch block, an exception still ends the transaction and closes the
     * cursor and helper in finally, then propagates instead of returning a partial list.
     */
    public final ArrayList<RoomRecord> listUnread(String selfId, String targetUserId) {
        synchronized (LOCK) {
            ArrayList<RoomRecord> result = new ArrayList<RoomRecord>();
            this.open();
            SQLiteDatabase db = this.database;
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(" select * from webrtc_db1 where selfId = ? and groupId = ? and state = ?" , new String[]{selfId,targetUserId,"0"});

                String id;
                String groupId;
                String groupName;
                String roomUri;
                String roomId;
                String discussionId;
                String targetHead;
                String targetName;
                String roomState;
                String time;
                String num;
                String hasRead;
                String number;
                String isSelfCreated;
                while (cursor.moveToNext()) {
                    id = cursor.getString(cursor.getColumnIndex("selfId"));
                    groupId = cursor.getString(cursor.getColumnIndex("groupId"));
                    groupName = cursor.getString(cursor.getColumnIndex("groupName"));
                    roomUri = cursor.getString(cursor.getColumnIndex("roomUri"));
                    roomId = cursor.getString(cursor.getColumnIndex("roomId"));
                    discussionId = cursor.getString(cursor.getColumnIndex("discussionId"));
                    targetHead = cursor.getString(cursor.getColumnIndex("targetHead"));
                    targetName = cursor.getString(cursor.getColumnIndex("targetName"));
                    roomState = cursor.getString(cursor.getColumnIndex("state"));
                    time = cursor.getString(cursor.getColumnIndex("time"));
                    num = cursor.getString(cursor.getColumnIndex("num"));
                    hasRead = cursor.getString(cursor.getColumnIndex("hasRead"));
                    number = cursor.getString(cursor.getColumnIndex("number"));
                    isSelfCreated = cursor.getString(cursor.getColumnIndex("isSelfCreated"));
                    result.add(new RoomRecord(id, groupId, groupName, roomUri, roomId, discussionId, targetHead, targetName ,roomState ,time ,num ,hasRead ,number ,isSelfCreated ));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }
                this.helper.close();
            }
            return result;
        }
    }

    /**
     * Returns all rows for selfId ordered by time descending. Because time is varchar the ordering
     * is textual: "9" sorts ahead of "10", since "9" > "1" at the first character. Exceptions
     * propagate as in listUnread.
     */
    public final ArrayList<RoomRecord> listBySelf(String selfId) {
        synchronized (LOCK) {
            ArrayList<RoomRecord> result = new ArrayList<RoomRecord>();
            this.open();
            SQLiteDatabase db = this.database;
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(" select * from webrtc_db1 where selfId = ? order by time desc", new String[]{selfId});

                String dbSelfId;
                String groupId;
                String groupName;
                String roomUri;
                String roomId;
                String discussionId;
                String targetHead;
                String targetName;
                String state;
                String time;
                String num;
                String hasRead;
                String number;
                String isSelfCreated;
                while (cursor.moveToNext()) {
                    dbSelfId = cursor.getString(cursor.getColumnIndex("selfId"));
                    groupId = cursor.getString(cursor.getColumnIndex("groupId"));
                    groupName = cursor.getString(cursor.getColumnIndex("groupName"));
                    roomUri = cursor.getString(cursor.getColumnIndex("roomUri"));
                    roomId = cursor.getString(cursor.getColumnIndex("roomId"));
                    discussionId = cursor.getString(cursor.getColumnIndex("discussionId"));
                    targetHead = cursor.getString(cursor.getColumnIndex("targetHead"));
                    targetName = cursor.getString(cursor.getColumnIndex("targetName"));
                    state = cursor.getString(cursor.getColumnIndex("state"));
                    time = cursor.getString(cursor.getColumnIndex("time"));
                    num = cursor.getString(cursor.getColumnIndex("num"));
                    hasRead = cursor.getString(cursor.getColumnIndex("hasRead"));
                    number = cursor.getString(cursor.getColumnIndex("number"));
                    isSelfCreated = cursor.getString(cursor.getColumnIndex("isSelfCreated"));
                    result.add(new RoomRecord(dbSelfId, groupId, groupName, roomUri, roomId, discussionId, targetHead, targetName ,state ,time ,num ,hasRead ,number ,isSelfCreated ));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }
                this.helper.close();
            }
            return result;
        }
    }

    /**
     * Removes every row for selfId and returns 0. Only SQLException is mapped to -1; any other
     * runtime exception propagates after finally has ended the transaction and closed the helper.
     */
    public final long deleteBySelf(String selfId) {
        synchronized (LOCK) {
            this.open();
            SQLiteDatabase db = this.database;
            db.beginTransaction();
            try {
                db.execSQL(" delete from webrtc_db1 where selfId = ?", new String[]{selfId});
                db.setTransactionSuccessful();
                return 0L;
            } catch (SQLException ex) {
                return -1L;
            } finally {
                db.endTransaction();
                this.helper.close();
            }
        }
    }

    /**
     * Opens webrtc1.db at schema version 20. onCreate builds the table only if it does not exist,
     * and onUpgrade does nothing, so a file from an older version keeps its existing table
     * unchanged.
     */
    static final class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, "webrtc1.db", null, 20);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // No column has a key or unique constraint, so one row per (selfId, roomId) depends
            // entirely on the check in insertIfAbsent.
            db.execSQL("create table if not exists webrtc_db1 ( selfId varchar, groupId varchar, groupName varchar, roomUri varchar,roomId varchar,discussionId varchar,targetHead varchar,targetName varchar,state varchar,time varchar,num varchar,hasRead varchar,number varchar,isSelfCreated varchar) ");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
