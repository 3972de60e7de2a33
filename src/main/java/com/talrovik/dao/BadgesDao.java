/*
 * Keeps a local SQLite copy of the signed-in account's badges. syncBadges fetches the list from
 * the server and, on a background task, deletes this account's rows and inserts the parsed badges,
 * then notifies the listener on the UI thread. getBadges reads the rows back into Badge objects on
 * a background task, reports how many are active to analytics and passes the list to the listener.
 * Rows are keyed by badge id plus app user id, and every read, write and delete here filters on
 * the current account's user id. The booleans active and read are stored as integers 1 and 0.
 */
package com.talrovik.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Badge;
import com.talrovik.util.AnalyticsUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.connect.SimpleListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BadgesDao {


    private static final String TAG = TalrovikApp.getAppName() + "/" + BadgesDao.class.toString();

    public static final String TABLE_BADGE = "badges";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME ="name";
    public static final String COLUMN_MESSAGE ="message";
    public static final String COLUMN_DESCRIPTION ="description";
    public static final String COLUMN_IMG_SMALL ="img_small";
    public static final String COLUMN_IMG_STANDARD ="img_standard";
    public static final String COLUMN_IMG_BIG ="img_big";
    public static final String COLUMN_ACTIVE = "active";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_TYPE ="type";
    public static final String COLUMN_APP_USER_ID = "app_user_id";
    public static final String COLUMN_SHARING_TEXT = "sharing_text";


    /**
     * The composite key (id, app_user_id) allows the same badge id once per account; a second
     * insert of the same pair for one account fails that insert.
     */
    public static final String TABLE_BADGES_CREATE = "create table " + TABLE_BADGE + "("+COLUMN_ID+" integer, "+
            COLUMN_NAME + " text, " +
            COLUMN_MESSAGE+ " text, " +
            COLUMN_DESCRIPTION+ " text, " +
            COLUMN_IMG_SMALL + " text, " +
            COLUMN_IMG_STANDARD + " text, " +
            COLUMN_IMG_BIG + " text, " +
            COLUMN_ACTIVE + " integer, " +
            COLUMN_READ + " integer, " +
            COLUMN_TYPE + " integer, " +
            COLUMN_APP_USER_ID+" integer," +
            COLUMN_SHARING_TEXT+" text, "+
            " primary key("+COLUMN_ID+","+COLUMN_APP_USER_ID+"));";

    /**
     * On success the listener is called only after the database rewrite finishes; on error it is
     * called at once and the stored rows stay as they were.
     */
    public static void syncBadges(final SimpleListener callback) {
        Request.getResource("v3/badges/", new HashMap<String, Object>(), new RequestCallback() {
            @Override
            public void onSuccess(final Response response) {
                new AsyncTask<Object, Void, Void>() {
                    @Override
                    protected Void doInBackground(Object... params) {
                        // Clearing before inserting makes the table match the server list, so
                        // badges the server no longer returns disappear locally.
                        clearDB();
                        addBadges(response.parseJSON(Badge.class));
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        try {
                            callback.perform();
                        } catch (Exception e) {
                            Log.e(TAG, e.getStackTrace().toString());
                        }
                    }
                }.execute();
            }

            @Override
            public void onError(MobbError error) {
                Log.e(TalrovikApp.getAppName() + "/" + BadgesDao.class.toString(), error.getMessage());
                // The listener is called with no arguments here, so the UI can continue with the
                // rows already cached.
                callback.perform();
            }
        });
    }

    private static void clearDB() {
        // Deletes only the current account's rows; other accounts' badges in the same table are
        // kept.
        TalrovikApp.getDBConnection().delete(TABLE_BADGE,COLUMN_APP_USER_ID+" = ?",new String[]{""+TalrovikApp.getAccount().getUserId()});
    }

    private static void addBadges(List<Badge> badges) {
        for (Badge badge : badges) {
            TalrovikApp.getDBConnection().insert(TABLE_BADGE, null, prepareContentValue(badge));
        }
    }

    /**
     * The app_user_id comes from the current account, not from the badge, so a badge is always
     * stored under whoever is signed in at write time.
     */
    private static ContentValues prepareContentValue(Badge badge) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, badge.getAchieve_id());
        values.put(COLUMN_NAME, badge.getName());
        values.put(COLUMN_MESSAGE, badge.getMessage());
        values.put(COLUMN_DESCRIPTION, badge.getDescription());
        values.put(COLUMN_IMG_SMALL, badge.getImg_small());
        values.put(COLUMN_IMG_STANDARD, badge.getImg_standard());
        values.put(COLUMN_IMG_BIG, badge.getImg_big());
        // Booleans become 1 or 0 here; createBadgeFromCursor turns 1 back into true and any other
        // value into false.
        values.put(COLUMN_ACTIVE, badge.getActive() ? 1 : 0);
        values.put(COLUMN_READ, badge.getRead() ? 1 : 0);
        values.put(COLUMN_TYPE, badge.getType());
        values.put(COLUMN_SHARING_TEXT, badge.getSharing_text());
        values.put(COLUMN_APP_USER_ID, TalrovikApp.getAccount().getUserId());
        return values;
    }

    /**
     * Updates the row matching the badge id and the current account. If no such row exists,
     * nothing is written, because update never inserts.
     */
    public static void updateBadge(Badge badge) {
        ContentValues values = prepareContentValue(badge);
        TalrovikApp.getDBConnection().update(TABLE_BADGE, values, COLUMN_ID + " = " + badge.getAchieve_id() +
                        " and " + COLUMN_APP_USER_ID + " = "+TalrovikApp.getAccount().getUserId()
                , null);
    }

    /**
     * The list is filled in doInBackground and handed to perform on the UI thread in
     * onPostExecute.
     */
    public static void getBadges(final SimpleListener uiCallback) {
        new AsyncTask<Object, Void, Void>() {
            List<Badge> badges = new ArrayList<Badge>();

            @Override
            protected Void doInBackground(Object... params) {

                Cursor cursor = TalrovikApp.getDBConnection().rawQuery("select * from " +
                        TABLE_BADGE + " where " + COLUMN_APP_USER_ID + " = " + TalrovikApp.getAccount().getUserId(), null);
                // The cursor starts before the first row, so moveToNext visits every row; an empty
                // table yields an empty list.
                while (cursor.moveToNext()) {
                    Badge badge = createBadgeFromCursor(cursor);
                    badges.add(badge);

                }
                cursor.close();
                // Analytics receives the active count from the same read, so it reflects the local
                // table, not the server.
                setBadgesCount(badges);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                uiCallback.perform(badges);
            }
        }.execute();

    }

    /**
     * Reverses prepareContentValue, looking each column up by name; app_user_id is not copied back
     * into the Badge.
     */
    private static Badge createBadgeFromCursor(Cursor cursor) {
        Badge badge = new Badge();
        badge.setAchieve_id(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
        badge.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        badge.setMessage(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE)));
        badge.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION)));
        badge.setActive(cursor.getInt(cursor.getColumnIndex(COLUMN_ACTIVE)) == 1);
        badge.setImg_small(cursor.getString(cursor.getColumnIndex(COLUMN_IMG_SMALL)));
        badge.setImg_standard(cursor.getString(cursor.getColumnIndex(COLUMN_IMG_STANDARD)));
        badge.setImg_big(cursor.getString(cursor.getColumnIndex(COLUMN_IMG_BIG)));
        badge.setType(cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE)));
        badge.setSharing_text(cursor.getString(cursor.getColumnIndex(COLUMN_SHARING_TEXT)));
        badge.setRead(cursor.getInt(cursor.getColumnIndex(COLUMN_READ))==1);
        return badge;
    }

    /**
     * For example, three badges with active true, false, true report a count of 2.
     */
    private static void setBadgesCount(List<Badge> badges) {
        int count = 0;
        for (Badge badge : badges) {
            if (badge.getActive()) {
                count++;
            }
        }
        AnalyticsUtils.setBadgesCount(count);
    }
}
