/*
 * Stores private chat messages in SQLite and keeps them in step with the v3/pm/<companionId>/
 * endpoint. Every row carries the signed-in account's id, and every query filters on it, so
 * several accounts can share one table. Each row has two identifiers: the server message id in
 * "_id" and a locally assigned autoincrement "local_id". syncMessages derives a last_id from local
 * rows via getLastId, fetches newer messages, and upserts them by server id through
 * updateMessageWithMessageId. It then refreshes the conversation summary in LastMessageDao and
 * calls the UI callback on the main thread. getMessages pages through stored rows by local_id, and
 * the create, update and delete methods edit individual rows or whole dialogs.
 */
package com.talrovik.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Log;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Message;
import com.sydaro.app.MobbApp;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.connect.SimpleListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrivateChatDao {
    /**
     * The log tag combines the app name with the class's toString(), which is "class " followed by
     * the fully qualified name.
     */
    private static final String TAG = TalrovikApp.getAppName() + "/" + PrivateChatDao.class.toString();
    public final static String COLUMN_MESSAGE_APPUSERID = "appuserid";
    public final static String COLUMN_MESSAGE_ID = "_id";
    public final static String COLUMN_MESSAGE_USER_ID = "user_id";
    public final static String COLUMN_MESSAGE_INCOMING = "incoming";
    public final static String COLUMN_MESSAGE_MESSAGE = "message";
    public final static String COLUMN_MESSAGE_CREATED = "created";
    public final static String COLUMN_MESSAGE_STATUS = "status";
    public final static String COLUMN_MESSAGE_LOCAL_ID = "local_id";

    public final static String TABLE_MESSAGE = "private_message";
    /**
     * local_id is an INTEGER PRIMARY KEY AUTOINCREMENT, so it aliases SQLite's rowid and is
     * assigned on insert whenever no value is supplied. That is why neither insert path binds it.
     */
    public final static String TABLE_MESSAGE_CREATE =
            "create table " + TABLE_MESSAGE + "(" + COLUMN_MESSAGE_ID + " integer, " + COLUMN_MESSAGE_USER_ID + " integer, "
                    + COLUMN_MESSAGE_INCOMING + " integer, " + COLUMN_MESSAGE_MESSAGE + " text, "
                    + COLUMN_MESSAGE_APPUSERID + " integer, " + COLUMN_MESSAGE_CREATED + " integer, "
                    + COLUMN_MESSAGE_STATUS + " integer, "
                    + COLUMN_MESSAGE_LOCAL_ID + " integer primary key autoincrement);";

    /**
     * Built during class initialisation, so the database connection must already be open the first
     * time this class is touched. The column indices below are resolved once from this helper and
     * reused for every bind.
     */
    static DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(TalrovikApp.getDBConnection(), TABLE_MESSAGE);
    final static int column_message_id = insertHelper.getColumnIndex(COLUMN_MESSAGE_ID);
    final static int column_message_user_id = insertHelper.getColumnIndex(COLUMN_MESSAGE_USER_ID);
    final static int column_message_incoming = insertHelper.getColumnIndex(COLUMN_MESSAGE_INCOMING);

    final static int column_message_message = insertHelper.getColumnIndex(COLUMN_MESSAGE_MESSAGE);
    final static int column_message_appuserid = insertHelper.getColumnIndex(COLUMN_MESSAGE_APPUSERID);
    final static int column_message_created = insertHelper.getColumnIndex(COLUMN_MESSAGE_CREATED);
    final static int column_message_status = insertHelper.getColumnIndex(COLUMN_MESSAGE_STATUS);
    final static int column_message_local_id = insertHelper.getColumnIndex(COLUMN_MESSAGE_LOCAL_ID);

    /**
     * Inserts a batch in one transaction so the rows are written together. Every row gets the
     * given user_id as the companion and the current account id, whatever user id the Message
     * objects carry. No local_id is bound, so each row gets a new one.
     */
    public static void insertMessages(final List<Message> messages, final long user_id) {
        try {
            TalrovikApp.getDBConnection().beginTransaction();
            for (Message message : messages) {
                insertHelper.prepareForInsert();
                insertHelper.bind(column_message_id, message.getMessage_id());
                insertHelper.bind(column_message_user_id, user_id);
                insertHelper.bind(column_message_appuserid, TalrovikApp.getAccount().getUserId());
                insertHelper.bind(column_message_created, message.getCreated());
                // The boolean bind stores incoming as an integer, the same 1/0 form that
                // prepareMessageValues writes explicitly.
                insertHelper.bind(column_message_incoming, message.isIncoming());
                insertHelper.bind(column_message_message, message.getMessage());
                insertHelper.bind(column_message_status, message.getStatus());
                insertHelper.execute();
            }
            // Reached only if every insert returned without throwing. endTransaction then commits;
            // otherwise it rolls the whole batch back.
            TalrovikApp.getDBConnection().setTransactionSuccessful();

        } finally {
            TalrovikApp.getDBConnection().endTransaction();
            insertHelper.close();
        }
    }

    /**
     * Builds a row for the given companion under the current account. local_id is omitted, so
     * insert assigns a fresh one and update leaves the existing one untouched.
     */
    private static ContentValues prepareMessageValues(final Message message, final long companionId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MESSAGE_APPUSERID, TalrovikApp.getAccount().getUserId());
        values.put(COLUMN_MESSAGE_ID, message.getMessage_id());
        values.put(COLUMN_MESSAGE_USER_ID, companionId);
        values.put(COLUMN_MESSAGE_MESSAGE, message.getMessage());
        values.put(COLUMN_MESSAGE_INCOMING, message.isIncoming() ? 1 : 0);
        values.put(COLUMN_MESSAGE_CREATED, message.getCreated());
        values.put(COLUMN_MESSAGE_STATUS, message.getStatus());
        return values;
    }

    /**
     * Removes a single row by its local id, but only if it belongs to the current account.
     */
    public static void deleteMessage(final long local_id) {
        TalrovikApp.getDBConnection().delete(TABLE_MESSAGE, COLUMN_MESSAGE_LOCAL_ID + "=? and "
                + COLUMN_MESSAGE_APPUSERID + "=?", new String[]{"" + local_id, TalrovikApp.getAccount().getUserId() + ""});
    }

    /**
     * Removes every stored message exchanged with this companion under the current account.
     */
    public static void deleteDialog(final long user_id) {
        TalrovikApp.getDBConnection().delete(TABLE_MESSAGE, COLUMN_MESSAGE_USER_ID + "=? and "
                + COLUMN_MESSAGE_APPUSERID + "=?", new String[]{user_id + "", TalrovikApp.getAccount().getUserId() + ""});
    }

    /**
     * Inserts a new row and returns SQLiteDatabase.insert's row id. Because local_id aliases the
     * rowid, this is the new message's local_id, or -1 if the insert failed.
     */
    public static long createMessage(final Message message, final long companionId) {
        ContentValues values = prepareMessageValues(message, companionId);
        return TalrovikApp.getDBConnection().insert(TABLE_MESSAGE, null,
                values);
    }

    /**
     * Upserts by local id. If the current account has a row with message.getLocalId(), that row is
     * updated; otherwise a new row is inserted with a freshly assigned local_id rather than the
     * message's local id.
     */
    public static void updateMessage(final Message message, final long companionId) {
        ContentValues values = prepareMessageValues(message, companionId);
        Cursor cursor = TalrovikApp
                .getDBConnection()
                .rawQuery(
                        "select * from " + TABLE_MESSAGE + " where " + COLUMN_MESSAGE_LOCAL_ID + " = "
                                + message.getLocalId() + " and " + COLUMN_MESSAGE_APPUSERID + " = "
                                + TalrovikApp.getAccount().getUserId(), null);
        try {
            if (cursor.moveToFirst()) {
                TalrovikApp.getDBConnection().update(TABLE_MESSAGE,
                        values, COLUMN_MESSAGE_LOCAL_ID + " =? ",
                        new String[]{message.getLocalId() + ""});
            } else {
                TalrovikApp.getDBConnection().insert(TABLE_MESSAGE, null,
                        values);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Loads one page of a dialog: rows whose local_id lies strictly between fromId and lastId,
     * newest first, at most count rows. For example, lastId=50, fromId=0, count=20 yields local
     * ids 49 downward, the 20 highest below 50. The list is delivered to listener.perform on the
     * main thread.
     */
    public static void getMessages(final long user_id, final long lastId, final long fromId, final int count, final SimpleListener listener) {
        new AsyncTask<Object, Void, Void>() {
            List<Message> result = new ArrayList<Message>();

            @Override
            protected Void doInBackground(final Object... input) {
                Cursor cursor = TalrovikApp.getDBConnection()
                        .query(TABLE_MESSAGE, null, COLUMN_MESSAGE_USER_ID + " = ? AND " + COLUMN_MESSAGE_APPUSERID + "= ? AND " + COLUMN_MESSAGE_LOCAL_ID + "<? AND " + COLUMN_MESSAGE_LOCAL_ID + ">?",
                                new String[]{user_id + "", TalrovikApp.getAccount().getUserId() + "", lastId + "", fromId + ""}, null, null,
                                COLUMN_MESSAGE_LOCAL_ID + " DESC",
                                count + "");
                // On an empty result moveToFirst returns false and isAfterLast is already true, so
                // the loop body never runs and the listener gets an empty list.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Message message = cursorToMessage(cursor);
                    result.add(message);
                    cursor.moveToNext();
                }
                cursor.close();
                return null;
            }

            @Override
            protected void onPostExecute(final Void input) {
                try {
                    listener.perform(result);
                } catch (Exception e) {
                    Log.e(TAG, e.getStackTrace().toString());
                }
                super.onPostExecute(input);

            }
        }.

                execute();
    }

    /**
     * Reads by position, relying on "select *" returning columns in create order: _id 0, user_id
     * 1, incoming 2, message 3, appuserid 4, created 5, status 6, local_id 7. Position 4 is not
     * read. Adding or reordering columns in TABLE_MESSAGE_CREATE shifts these indices.
     */
    private static Message cursorToMessage(final Cursor cursor) {
        Message message = new Message();
        message.setMessage_id(cursor.getLong(0));
        message.setUser_id(cursor.getLong(1));
        message.setIncoming(cursor.getInt(2) == 1);
        message.setMessage(cursor.getString(3));
        message.setCreated(cursor.getLong(5));
        message.setStatus(cursor.getInt(6));
        message.setLocalId(cursor.getLong(7));
        return message;
    }

    /**
     * Computes the resume point from local data with getLastId, then runs the sync from there.
     */
    public static void syncMessages(final RequestCallback uicallback, final long companionId) {
        syncMessages(uicallback, companionId, getLastId(companionId));
    }

    /**
     * Requests the companion's messages after lastId. On success, parsing, per-message upserts and
     * the LastMessageDao refresh all run in the background, and the UI callback then gets the raw
     * response on the main thread. On error the failure is logged and forwarded to the callback.
     */
    private static void syncMessages(final RequestCallback uicallback, final long companionId, final long lastId) {
        RequestCallback syncCallback = new RequestCallback() {
            @Override
            public void onSuccess(final Response response) {

                new AsyncTask<Object, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Object... params) {
                        List<Message> list = response
                                .parseJSON(Message.class);
                        // parseJSON may return null. The summary refresh below still runs in that
                        // case, so LastMessageDao reflects whatever is stored locally.
                        if (list != null) {
                            for (Message message : list) {
                                updateMessageWithMessageId(message, companionId);
                            }
                        }
                        updateLastMessageDaoWithPrivateChat(companionId);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void result) {
                        try {
                            uicallback.onSuccess(response);
                        } catch (Exception e) {
                            Log.e(TAG, e.getStackTrace().toString());
                        }
                        super.onPostExecute(result);
                    }
                }.execute();
            }

            @Override
            public void onError(final MobbError error) {
                Log.e(TAG, error.getMessage());
                try {
                    uicallback.onError(error);
                } catch (Exception m) {
                    Log.e(TAG, m.getStackTrace().toString());
                }
            }
        };
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("last_id", lastId);
        Request.getResource("v3/pm/" + companionId + "/", params,
                syncCallback);
    }

    /**
     * Copies the latest stored message in the dialog, by server id, into LastMessageDao with the
     * companion id set. When the dialog has no messages, it stores a placeholder outgoing message
     * with the you_liked_each_other text, timestamped now in seconds (currentTimeMillis / 1000).
     */
    public static void updateLastMessageDaoWithPrivateChat(long companionId) {
        Message lastMessage = getLastMessage(companionId);
        if (lastMessage != null) {
            lastMessage.setUser_id(companionId);
            LastMessageDao.updateMessage(lastMessage);
        } else {
            Message message = new Message();
            message.setUser_id(companionId);
            message.setMessage(MobbApp.getContext().getString(R.string.you_liked_each_other));
            message.setCreated(System.currentTimeMillis() / 1000l);
            message.setIncoming(false);
            LastMessageDao.updateMessage(message);
        }
    }


    /**
     * Upserts by server message id within the current account. A message already stored under that
     * _id is updated in place and keeps its local_id, while an unseen _id is inserted with a new
     * local_id.
     */
    private static void updateMessageWithMessageId(final Message message, final long companionId) {
        ContentValues values = prepareMessageValues(message, companionId);
        Cursor cursor = TalrovikApp
                .getDBConnection()
                .rawQuery(
                        "select * from " + TABLE_MESSAGE + " where " + COLUMN_MESSAGE_ID + " = "
                                + message.getMessage_id() + " and " + COLUMN_MESSAGE_APPUSERID + " = "
                                + TalrovikApp.getAccount().getUserId(), null);
        try {
            if (cursor.moveToFirst()) {
                TalrovikApp.getDBConnection().update(TABLE_MESSAGE,
                        values, COLUMN_MESSAGE_ID + " =? and " + COLUMN_MESSAGE_APPUSERID + " =? ",
                        new String[]{message.getMessage_id() + "", TalrovikApp.getAccount().getUserId() + ""});
            } else {
                TalrovikApp.getDBConnection().insert(TABLE_MESSAGE, null,
                        values);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the oldest row, by local_id, of the current account whose status is -1, or null if
     * there is none. The limit of 1 means the loop sets the result at most once.
     */
    public static Message getPendingMessageForResend() {
        Message result = null;
        Cursor cursor = TalrovikApp.getDBConnection()
                .query(TABLE_MESSAGE, null, COLUMN_MESSAGE_APPUSERID + "= ? AND "
                                + COLUMN_MESSAGE_STATUS + "=? ",
                        new String[]{TalrovikApp.getAccount().getUserId() + "", "-1"}, null, null,
                        COLUMN_MESSAGE_LOCAL_ID + " ASC",
                        1 + "");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result = cursorToMessage(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Chooses the last_id that sync resumes from. If an outgoing message with status below 2
     * exists, the result is the server id of the row just before the oldest such message.
     * Otherwise it is the server id of the newest message, or 0 for an empty dialog. Example: rows
     * local 10 (_id 500) and local 11 (_id 501, outgoing, status 1) give localId 11, so last_id is
     * 500.
     */
    private static long getLastId(final long user_id) {
        long lastId = 0;
        long localId = getLocalIdOfLastOutgoingNotRead(user_id);
        // 0 works as "none found" because autoincrement local ids start at 1.
        if (localId != 0) {
            lastId = getOlderThanThis(user_id, localId);
        } else {
            Message lastMessage = getLastMessage(user_id);
            if (lastMessage != null) {
                lastId = lastMessage.getMessage_id();
            }
        }
        return lastId;
    }

    /**
     * Returns the server _id of the row with the highest local_id below localId, or 0 when nothing
     * in the dialog is older.
     */
    private static long getOlderThanThis(final long user_id,
                                         final long localId) {
        long result = 0;
        Cursor cursor = TalrovikApp.getDBConnection()
                .query(TABLE_MESSAGE, new String[]{COLUMN_MESSAGE_ID},
                        COLUMN_MESSAGE_USER_ID + " = ? AND "
                                + COLUMN_MESSAGE_APPUSERID + " = ? AND "
                                + COLUMN_MESSAGE_LOCAL_ID + " <? "
                        , new String[]{user_id + "", TalrovikApp.getAccount().getUserId() + "", localId + ""}, null, null,
                        COLUMN_MESSAGE_LOCAL_ID + " DESC", 1 + "");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result = cursor.getLong(0);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Counts the stored messages for one companion under the current account. The long result from
     * longForQuery is narrowed to int.
     */
    public static int countMessages(final long user_id) {
        final String DATABASE_COMPARE = "select count(*) from "
                + TABLE_MESSAGE
                + " where " + COLUMN_MESSAGE_USER_ID + " = " + user_id +
                " and " + COLUMN_MESSAGE_APPUSERID
                + "="
                + TalrovikApp.getAccount().getUserId();
        return (int) DatabaseUtils.longForQuery(
                TalrovikApp.getDBConnection(), DATABASE_COMPARE, null);
    }

    /**
     * Finds the oldest outgoing row (incoming = 0) in this dialog whose status is below 2, by
     * local_id ascending. It returns that row's local_id, or 0 when there is none.
     */
    public static long getLocalIdOfLastOutgoingNotRead(final long user_id) {
        long result = 0;
        Cursor cursor = TalrovikApp
                .getDBConnection()
                .query(TABLE_MESSAGE,
                        new String[]{COLUMN_MESSAGE_LOCAL_ID},
                        COLUMN_MESSAGE_USER_ID + " = ? AND "
                                + COLUMN_MESSAGE_APPUSERID + " = ? AND "
                                + COLUMN_MESSAGE_STATUS + " < ? AND "
                                + COLUMN_MESSAGE_INCOMING + " =? "
                        ,
                        new String[]{user_id + "", TalrovikApp.getAccount().getUserId() + "", "2", "0"}, null, null,
                        COLUMN_MESSAGE_LOCAL_ID + " ASC", 1 + "");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result = cursor.getLong(0);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }


    /**
     * Orders by server _id, not local_id, so the row chosen is the one with the highest server id.
     * The result is null when the dialog is empty.
     */
    public static Message getLastMessage(final long user_id) {
        Message result = null;
        Cursor cursor = TalrovikApp.getDBConnection()
                .query(TABLE_MESSAGE, null, COLUMN_MESSAGE_USER_ID + "=? and " + COLUMN_MESSAGE_APPUSERID + "=?",
                        new String[]{user_id + "", TalrovikApp.getAccount().getUserId() + ""}, null, null, COLUMN_MESSAGE_ID + " DESC", 1 + "");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result = cursorToMessage(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }
}
