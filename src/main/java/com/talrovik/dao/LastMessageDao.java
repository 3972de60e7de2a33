/*
 * Caches one latest-message row per conversation partner for the signed-in account, keyed by
 * partner id plus account id. syncLastMessages sends the stored "message_revision" to the server.
 * On a background task it then deletes rows flagged as deleted, upserts the rest together with
 * each partner's User record, and saves the new revision so later syncs send it. The readers
 * return Message objects newest first, build a summary for an unread-messages toast, or count
 * conversations with unread messages; the asynchronous ones deliver results on the UI thread.
 * onMutualDialogOpenChat syncs first, then sets one partner's unread count to zero.
 */
package com.talrovik.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Message;
import com.talrovik.dto.User;
import com.sydaro.app.MobbApp;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.connect.SimpleListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for messages management
 * getLastMessageByUserId - last message for user;
 * getLastMessages - last messages list;
 * getUnreadMessages - unread messages;
 * syncLastMessages - sync last messages for AppUser;
 * updateMessage - add new message if it does not exist, if it exist, then update it;
 * countMessages - unread messages count;
 * deleteMessage - delete message by user ID;
 */

public class LastMessageDao {

    /**
     * Table columns
     */
    public static final String COLUMN_MESSAGE_USER_ID = "_id";
    public static final String COLUMN_MESSAGE_INCOMING = "incoming";
    /**
     * Number of unread messages in that conversation; queries here treat any value above 0 as
     * unread.
     */
    public static final String COLUMN_MESSAGE_NEW_COUNT = "new_count";
    public static final String COLUMN_MESSAGE_MESSAGE = "message";
    /**
     * The column is named "updated" but holds the message's created time; handleFirstMessageInChat
     * writes it in seconds, and the readers sort by it descending.
     */
    public static final String COLUMN_MESSAGE_CREATED = "updated";
    public static final String COLUMN_MESSAGE_APPUSERID = "appuserid";
    public static final String COLUMN_MESSAGE_STATUS = "status";

    private static final String TAG = TalrovikApp.getAppName() + "/" + LastMessageDao.class.toString();
    /**
     * The composite key (_id, appuserid) in the create statement below allows at most one row per
     * partner per account.
     */
    public static final String TABLE_LAST_MESSAGE = "last_private_message";
    /**
     * Table create query string
     */
    public static final String TABLE_MESSAGE_CREATE = "create table " + TABLE_LAST_MESSAGE
            + "(" + COLUMN_MESSAGE_USER_ID
            + " integer, " + COLUMN_MESSAGE_INCOMING
            + " integer, " + COLUMN_MESSAGE_CREATED
            + " integer, " + COLUMN_MESSAGE_MESSAGE
            + " text, " + COLUMN_MESSAGE_APPUSERID
            + " integer, " + COLUMN_MESSAGE_NEW_COUNT
            + " integer, " + COLUMN_MESSAGE_STATUS
            + " integer, "
            + "primary key(" + COLUMN_MESSAGE_USER_ID + "," + COLUMN_MESSAGE_APPUSERID + "));";

    /**
     * Insert a message into the database, or update it if it already exists.
     *
     * @param message The message to be added.
     */
    public static void updateMessage(Message message) {
        // Does a select and then an update or insert, so calling it twice for the same partner
        // leaves one row holding the latest values.
        ContentValues values = prepareMessageValues(message);

        Cursor c = TalrovikApp.getDBConnection().rawQuery("select * from " + TABLE_LAST_MESSAGE + " where " +
                        COLUMN_MESSAGE_USER_ID + " = " + message.getUser_id() + " and " +
                        COLUMN_MESSAGE_APPUSERID + " = " + TalrovikApp.getAccount().getUserId(),
                null);
        try {
            if (c.moveToFirst()) {
                TalrovikApp.getDBConnection().update(TABLE_LAST_MESSAGE, values, COLUMN_MESSAGE_USER_ID + "=? and " + COLUMN_MESSAGE_APPUSERID + "=?",
                        new String[]{message.getUser_id() + "", TalrovikApp.getAccount().getUserId() + ""});
            } else {
                TalrovikApp.getDBConnection().insert(TABLE_LAST_MESSAGE, null, values);
            }
        } finally {
            c.close();
        }

    }

    /**
     * Removes the row for this partner under the current account only; if no row exists, nothing
     * happens.
     */
    public static void deleteMessage(long userId) {
        TalrovikApp.getDBConnection().delete(TABLE_LAST_MESSAGE, COLUMN_MESSAGE_USER_ID + "=? and " + COLUMN_MESSAGE_APPUSERID + "=?",
                new String[]{userId + "", TalrovikApp.getAccount().getUserId() + ""});
    }

    /**
     * Get last message by user id.
     *
     * @param userId user id to get message from.
     *
     * @return @see Message
     */
    public static Message getLastMessageByUserId(long userId) {
        // The key allows at most one matching row, so this returns that row or null when the
        // partner has none.
        Message res = null;
        Cursor cursorNew = TalrovikApp.getDBConnection().query(
                TABLE_LAST_MESSAGE, null,
                COLUMN_MESSAGE_USER_ID + "=? and " + COLUMN_MESSAGE_APPUSERID + "=?",
                new String[]{userId + "", TalrovikApp.getAccount().getUserId() + ""}, null, null, COLUMN_MESSAGE_CREATED + " DESC", null);
        // On an empty cursor, moveToFirst leaves isAfterLast true, so res stays null.
        cursorNew.moveToFirst();
        if (!cursorNew.isAfterLast()) {
            res = cursorToMessage(cursorNew);
        }
        cursorNew.close();
        return res;
    }

    /**
     * Runs synchronously on the calling thread and returns every conversation of the current
     * account, newest first, or an empty list.
     */
    public static List<Message> getLastMessages() {
        List<Message> msgs = new ArrayList<>();
        Cursor cursorNew = TalrovikApp.getDBConnection().query(
                TABLE_LAST_MESSAGE, null,
                COLUMN_MESSAGE_APPUSERID + "=?",
                new String[]{TalrovikApp.getAccount().getUserId() + ""}, null, null, COLUMN_MESSAGE_CREATED + " DESC", null);
        cursorNew.moveToFirst();
        while (!cursorNew.isAfterLast()) {
            Message msg = cursorToMessage(cursorNew);
            msgs.add(msg);
            // move to next message
            cursorNew.moveToNext();
        }
        cursorNew.close();
        return msgs;
    }

    /**
     * Reads only conversations with new_count above 0 and turns them into one toast summary, or
     * null when there are none.
     */
    public static void getUnreadMessages(final ToastCallback uiCallback) {
        new AsyncTask<Object, Void, ToastMessage>() {
            @Override
            protected ToastMessage doInBackground(Object... objects) {
                List<Message> msgs = new ArrayList<>();
                Cursor cursorNew = TalrovikApp.getDBConnection().query(
                        TABLE_LAST_MESSAGE, null,
                        COLUMN_MESSAGE_APPUSERID + "=? and " + COLUMN_MESSAGE_NEW_COUNT + ">0" ,
                        new String[]{TalrovikApp.getAccount().getUserId() + ""}, null, null, null);
                cursorNew.moveToFirst();
                while (!cursorNew.isAfterLast()) {
                    Message msg = cursorToMessage(cursorNew);
                    msgs.add(msg);
                    cursorNew.moveToNext();
                }
                cursorNew.close();
                // null reaches onPostExecute and becomes uiCallback.onError, meaning nothing is
                // unread.
                if (msgs.size() == 0){
                    return null;
                }
                ToastMessage toast = new ToastMessage();
                // With one unread conversation the toast names the partner. A count of 3 gives "3
                // new messages", and a count of 1 shows the message text itself.
                if (msgs.size() == 1) {
                    toast.user = UserDao.getUserById(msgs.get(0).getUser_id());
                    if (msgs.get(0).getNew_count() > 1) {
                        toast.message = msgs.get(0).getNew_count() + " new messages";
                    } else {
                        toast.message = msgs.get(0).getMessage();
                    }
                } else {
                    // With several conversations there is no single user, and counts are summed,
                    // e.g. 2 and 5 give "7 new messages".
                    toast.user = null;
                    int count = 0;
                    for (Message msg : msgs){
                        count += msg.getNew_count();
                    }
                    if (count > 0) {
                        toast.message = count + " new messages";
                    }
                }
                return toast;
            }

            @Override
            protected void onPostExecute(ToastMessage toast) {
                try {
                    if (toast == null) {
                        uiCallback.onError();
                    } else {
                        uiCallback.onSuccess(toast);
                    }
                } catch (Exception e){
                    Log.e(TAG, e.getStackTrace().toString());
                }
            }
        }.execute();
    }

    /**
     * Reads columns by name, and incoming is true only when the stored value is exactly 1;
     * appuserid is not copied into the Message.
     */
    private static Message cursorToMessage (Cursor c){
        Message result = new Message();
        result.setUser_id(c.getLong(c.getColumnIndex(COLUMN_MESSAGE_USER_ID)));
        result.setIncoming(c.getInt(c.getColumnIndex(COLUMN_MESSAGE_INCOMING)) == 1);
        result.setCreated(c.getLong(c.getColumnIndex(COLUMN_MESSAGE_CREATED)));
        result.setMessage(c.getString(c.getColumnIndex(COLUMN_MESSAGE_MESSAGE)));
        result.setNew_count(c.getInt(c.getColumnIndex(COLUMN_MESSAGE_NEW_COUNT)));
        result.setStatus(c.getInt(c.getColumnIndex(COLUMN_MESSAGE_STATUS)));
        return result;
    }

    /**
     * The account id always comes from the current account, so rows are written under whoever is
     * signed in.
     */
    private static ContentValues prepareMessageValues(Message msg){
        ContentValues values = new ContentValues();
        values.put(COLUMN_MESSAGE_APPUSERID,TalrovikApp.getAccount().getUserId());
        values.put(COLUMN_MESSAGE_USER_ID, msg.getUser_id());
        values.put(COLUMN_MESSAGE_MESSAGE,msg.getMessage());
        values.put(COLUMN_MESSAGE_INCOMING, msg.isIncoming() ? 1 : 0);
        values.put(COLUMN_MESSAGE_CREATED,msg.getCreated());
        values.put(COLUMN_MESSAGE_NEW_COUNT,msg.getNew_count());
        values.put(COLUMN_MESSAGE_STATUS,msg.getStatus());
        return values;
    }

    /**
     * Synchronizes messages with web resource
     *
     * @param uiCallback interface for ui interact @see RequestCallback
     */
    public static void syncLastMessages (final RequestCallback uiCallback){

        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(final Response response) {

                new AsyncTask<Object, Void, Void>() {
                    @Override
                    protected Void doInBackground(Object... params) {
                        try {

                            final JSONObject result = response.getJsonResult();
                            JSONArray arr = result.getJSONArray("messages");
                            // Each entry in "messages" is either a deletion or an upsert of the
                            // conversation row.
                            for (int i=0; i < arr.length(); i++){
                                JSONObject jo = arr.getJSONObject(i);
                                // An entry with deleted true removes the row and needs only
                                // user_id; a missing or false flag falls through to the upsert.
                                if(jo.has("deleted") && jo.getBoolean("deleted")){
                                    LastMessageDao.deleteMessage(jo.getLong("user_id"));
                                }else{
                                    // The same JSON object is deserialized twice, once as Message
                                    // and once as User, so the partner's profile is stored from
                                    // the same entry.
                                    Message message = Response.deserializeObject(Message.class,jo);
                                    handleFirstMessageInChat(message);
                                    LastMessageDao.updateMessage(message);
                                    UserDao.updateUser(Response.deserializeObject(User.class,jo));
                                }
                            }
                            // The revision is saved only after every entry is applied; a
                            // JSONException skips it, so the next sync repeats from the old
                            // revision and overwrites rows already written.
                            if(result.has("updated")){
                                RevisionDao.saveRevision("message_revision",result.getInt("updated"));
                            }
                        } catch (JSONException e) {
                            Log.e(TalrovikApp.getAppName() + "/" + LastMessageDao.class.toString(), e.getStackTrace().toString());
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        try {
                            // onSuccess receives the raw response even if parsing failed, because
                            // the JSONException was caught in doInBackground.
                            uiCallback.onSuccess(response);
                        } catch (Exception e){
                            Log.e(TAG, e.getStackTrace().toString());
                        }
                    }
                }.execute();

            }

            @Override
            public void onError(MobbError error) {
                Log.e("MessageDAO error while sync: ", error.getMessage());
                try {
                    uiCallback.onError(error);
                } catch (Exception e){
                    Log.e(TAG, e.getStackTrace().toString());
                }
            }
        };

        HashMap<String,Object> params = new HashMap<>();
        // The "updated" parameter is omitted when no revision is stored yet, as on the first sync.
        Integer updated = RevisionDao.getRevision("message_revision");
        if(updated!=null){
            params.put("updated",updated);
        }
        Request.getResource("v3/pm/", params, callback);
    }

    /**
     * A non-empty message, or partner id 1, is left untouched.
     */
    private static void handleFirstMessageInChat(Message message){
        // A conversation with empty text gets a localized placeholder, one unread message, and the
        // current time in seconds, so it counts as unread and sorts among the newest.
        if(TextUtils.isEmpty(message.getMessage()) && message.getUser_id()!=1L){
            message.setMessage(MobbApp.getContext().getString(R.string.you_liked_each_other));
            message.setNew_count(1);
            message.setCreated(System.currentTimeMillis()/1000);
        }
    }

    /**
     * Counts conversations rather than messages: partners with 3 and 1 unread give 2.
     */
    public static void countMessages(final SimpleListener uiCallback) {
        new AsyncTask<Object, Void, Void>() {
            private int count;
            @Override
            protected Void doInBackground(Object... params) {
                String DATABASE_COMPARE = "select count(*) from " + TABLE_LAST_MESSAGE + " where " + COLUMN_MESSAGE_NEW_COUNT + " > 0 " +
                        " and " + COLUMN_MESSAGE_APPUSERID + "=" + TalrovikApp.getAccount().getUserId();
                // longForQuery returns the single count(*) value; it is cast to int for the
                // listener.
                count = (int) DatabaseUtils.longForQuery(TalrovikApp.getDBConnection(), DATABASE_COMPARE, null);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    uiCallback.perform(count);
                } catch (Exception e){
                    Log.e(TAG, e.getStackTrace().toString());
                }
            }
        }.execute();
    }

    /**
     * onError means no conversation has unread messages, not that a request failed.
     */
    public interface ToastCallback {
        void onSuccess(ToastMessage toast);

        void onError();
    }

    /**
     * user is null when the toast summarizes several conversations.
     */
    public static class ToastMessage {
        public User user;
        public String message;
    }

    /**
     * The sync runs first so the zeroed count is written over the newest server data rather than
     * being replaced by it.
     */
    public static void onMutualDialogOpenChat(final long userId) {
        syncLastMessages(new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                // Runs in the sync's onSuccess on the UI thread, so this read and the update below
                // are synchronous database calls. If the sync fails, the empty onError leaves the
                // unread count unchanged.
                Message msg = getLastMessageByUserId(userId);
                if(msg!=null){
                    msg.setNew_count(0);
                    updateMessage(msg);
                }
            }

            @Override
            public void onError(MobbError error) {

            }
        });

    }

}
