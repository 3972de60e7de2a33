/*
 * Caches, per signed-in account, a list of other users in a local SQLite table and keeps it in
 * step with a remote API. Every row stores the account id, so each query and write is filtered by
 * TalrovikApp.getAccount().getUserId(), and a relation code marks the row as vote, fan or mutual.
 * syncLikes and syncVotes send the revision kept by RevisionDao, save the one returned and rewrite
 * the received users through storeUsersList. syncUsers applies returned users one at a time. List
 * reads run on an AsyncTask and report to a SimpleListener on the main thread.
 */
package com.talrovik.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Log;

import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.User;
import com.talrovik.util.AnalyticsUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.connect.SimpleListener;
import com.sydaro.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDao {
    private static final String TAG = "UserDao";
    /**
     * The users table is named likes. It holds fans, mutuals and votes alike, told apart by the
     * relation column.
     */
    public static final String TABLE_USERS = "likes";

    public static final String COLUMN_PRIMARY_KEY = "id";
    public static final String COLUMN_APPUSER_ID = "app_user_id";
    public static final String COLUMN_ID = "user_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_FULL_NAME = "full_name";
    public static final String COLUMN_CITY_NAME = "city_name";
    public static final String COLUMN_AVATAR = "avatar";
    public static final String COLUMN_AGE = "age";
    public static final String COLUMN_GENDER = "gender";
    public static final String COLUMN_IS_NEW = "is_new";
    public static final String COLUMN_RELATION = "relation";
    public static final String COLUMN_DELETED = "deleted";
    public static final String COLUMN_UPDATED = "updated";
    public static final String COLUMN_ONLINE = "online";

    /**
     * Codes stored in the relation column: 0 is vote, 1 is fan, 2 is mutual.
     */
    private interface Relation {
    	int VOTE = 0;
		int FAN = 1;
		int MUTUAL = 2;}

    public final static String TABLE_USERS_CREATE = "create table "
            + TABLE_USERS + " ( "
            + COLUMN_PRIMARY_KEY + " integer primary key autoincrement, "
            + COLUMN_ID + " integer, "
            + COLUMN_NAME + " text, "
            + COLUMN_FULL_NAME + " text, "
            + COLUMN_CITY_NAME + " text, "
            + COLUMN_AVATAR + " text, "
            + COLUMN_DELETED + " integer, "
            + COLUMN_AGE + " integer, "
            + COLUMN_GENDER + " integer,"
            + COLUMN_RELATION + " integer, "
            + COLUMN_IS_NEW + " integer, "
            + COLUMN_APPUSER_ID + " integer, "
            + COLUMN_ONLINE + " integer, "
            + COLUMN_UPDATED + " integer"
            + ");";

    /**
     * Created when the class loads, so the database connection must already be open and the table
     * present. It is only used to resolve the column indexes below.
     */
    private static DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(TalrovikApp.getDBConnection(), TABLE_USERS);

    /**
     * Bind indexes for the likes table. storeUsersList uses them with its own InsertHelper on the
     * same table, where they resolve to the same positions.
     */
    final static int column_id = insertHelper.getColumnIndex(UserDao.COLUMN_ID);
    final static int column_name = insertHelper.getColumnIndex(UserDao.COLUMN_NAME);
    final static int column_full_name = insertHelper.getColumnIndex(UserDao.COLUMN_FULL_NAME);
    final static int column_city_name = insertHelper.getColumnIndex(UserDao.COLUMN_CITY_NAME);
    final static int column_avatar = insertHelper.getColumnIndex(UserDao.COLUMN_AVATAR);
    final static int column_age = insertHelper.getColumnIndex(UserDao.COLUMN_AGE);
    final static int column_gender = insertHelper.getColumnIndex(UserDao.COLUMN_GENDER);
    final static int column_appuser_id = insertHelper.getColumnIndex(UserDao.COLUMN_APPUSER_ID);
    final static int column_primary_key = insertHelper.getColumnIndex(UserDao.COLUMN_PRIMARY_KEY);
    final static int column_is_new = insertHelper.getColumnIndex(UserDao.COLUMN_IS_NEW);
    final static int column_deleted = insertHelper.getColumnIndex(UserDao.COLUMN_DELETED);
    final static int column_relation = insertHelper.getColumnIndex(UserDao.COLUMN_RELATION);
    final static int column_updated = insertHelper.getColumnIndex(UserDao.COLUMN_UPDATED);
    final static int column_online = insertHelper.getColumnIndex(UserDao.COLUMN_ONLINE);

    /**
     * Writes a batch inside one transaction. For each user, any existing row for that user and
     * account is deleted and a fresh row inserted, so a repeated user replaces its old row rather
     * than adding a duplicate. If any step throws, endTransaction runs without
     * setTransactionSuccessful and the whole batch is rolled back.
     */
    private static void storeUsersList(List<User> usersList, int defaultRelation) {
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(TalrovikApp.getDBConnection(), TABLE_USERS);
        try {
            TalrovikApp.getDBConnection().beginTransaction();
            // Walks the list from the end, so the first user gets the highest primary key. For a
            // list A, B, C the inserts go C, B, A, and the later reads ordered by primary key
            // descending return A, B, C again.
            int i = usersList.size() - 1;
            while (i > -1) {
                TalrovikApp.getDBConnection().delete(TABLE_USERS, COLUMN_ID + " = " + usersList.get(i).getUserId() + " and " + COLUMN_APPUSER_ID + " = " + TalrovikApp.getAccount().getUserId(), null);
                User user = usersList.get(i);
                insertHelper.prepareForInsert();
                insertHelper.bind(column_id, user.getUserId());
                insertHelper.bind(column_name, user.getName());
                insertHelper.bind(column_full_name, user.getFullName());
                insertHelper.bind(column_city_name, user.getCityName());
                insertHelper.bind(column_avatar, user.getAvatar());
                insertHelper.bind(column_age, user.getAge());
                insertHelper.bind(column_gender, user.getSex());
                insertHelper.bind(column_appuser_id, TalrovikApp.getAccount().getUserId());

                // A mutual flag from the server overrides the relation the caller chose. For
                // example, a user in the fans response with isMutual true is stored as 2, not 1.
                int relation = user.isMutual() ? Relation.MUTUAL : defaultRelation;
                insertHelper.bind(column_relation, relation);
				// Votes are stored as already seen. Fans and mutuals start as new and count in
				// getNewLikesCount and getNewMutualsCount until they are cleared.
				insertHelper.bind(column_is_new, relation == Relation.VOTE ? 0 : 1);
                // A null deleted value leaves this column unbound after prepareForInsert, so the
                // row stores null there.
                if (user.isDeleted() != null)
                    insertHelper.bind(column_deleted, user.isDeleted());

                insertHelper.bind(column_updated, user.getUpdated());
                insertHelper.bind(column_online, user.getOnlineStatus());
                insertHelper.execute();
                i--;
            }

            // Marking success before endTransaction is what commits the deletes and inserts. The
            // helper is closed whether or not the transaction succeeded.
            TalrovikApp.getDBConnection().setTransactionSuccessful();
        } finally {
            TalrovikApp.getDBConnection().endTransaction();
            insertHelper.close();
        }
    }

    /**
     * Rebuilds a User from the current row. mutual is true only for relation 2, and new and
     * deleted are true only when their columns hold exactly 1.
     */
    private static User userFromCursor(Cursor cr) {
        User user = new User();
        user.setUserId(cr.getLong(cr.getColumnIndex(COLUMN_ID)));
        user.setName(cr.getString(cr.getColumnIndex(COLUMN_NAME)));
        user.setFullName(cr.getString(cr.getColumnIndex(COLUMN_FULL_NAME)));
        user.setCityName(cr.getString(cr.getColumnIndex(COLUMN_CITY_NAME)));
        user.setAge(cr.getInt(cr.getColumnIndex(COLUMN_AGE)));
        user.setAvatar(cr.getString(cr.getColumnIndex(COLUMN_AVATAR)));
        user.setMutual(Relation.MUTUAL == cr.getInt(cr.getColumnIndex(COLUMN_RELATION)));
        user.setNew(1 == cr.getInt(cr.getColumnIndex(COLUMN_IS_NEW)));
        user.setSex(cr.getInt(cr.getColumnIndex(COLUMN_GENDER)));
        user.setMutual(cr.getInt(cr.getColumnIndex(COLUMN_RELATION)) == Relation.MUTUAL);
        user.setDeleted(cr.getInt(cr.getColumnIndex(COLUMN_DELETED)) == 1);
        user.setUpdated(cr.getInt(cr.getColumnIndex(COLUMN_UPDATED)));
        user.setOnlineStatus(cr.getInt(cr.getColumnIndex(COLUMN_ONLINE)));
        return user;
    }

    /**
     * Counts the current account's fan rows still flagged new, and returns 0 when the query yields
     * no row.
     */
    public static int getNewLikesCount() {
        Cursor cr = TalrovikApp.getDBConnection().rawQuery("select count(*) from " + TABLE_USERS + " where " + COLUMN_APPUSER_ID + " = " + TalrovikApp.getAccount().getUserId() + " and " + COLUMN_RELATION + " = " + Relation.FAN + " and " + COLUMN_IS_NEW + "=1;", null);
        int newLikesCount = 0;
        if (cr.moveToFirst()) {
            newLikesCount = cr.getInt(0);
        }

        cr.close();
        return newLikesCount;
    }

    /**
     * Same count as getNewLikesCount but for mutual rows, so a user upgraded to mutual moves from
     * one count to the other.
     */
    public static int getNewMutualsCount() {
        int newMutualsCount = 0;
        Cursor cr = TalrovikApp.getDBConnection().rawQuery("select count(*) from " + TABLE_USERS + " where " + COLUMN_APPUSER_ID + " = " + TalrovikApp.getAccount().getUserId() + " and " + COLUMN_IS_NEW + " = 1 " + " and " + COLUMN_RELATION + " = " + Relation.MUTUAL + ";", null);

        if (cr.moveToFirst())
            newMutualsCount = cr.getInt(0);


        cr.close();
        return newMutualsCount;
    }

    /**
     * Loads fans (relation 1), or mutuals (relation 2) when mutual is true, off the main thread
     * with the newest insert first, and splits them into new and already-seen lists. Both totals
     * go to AnalyticsUtils. onPostExecute then passes newList and oldList, in that order, to the
     * callback on the main thread; an exception from the callback is logged and swallowed.
     */
    public static void getDBFansLists(final boolean mutual, final SimpleListener callback) {
        new AsyncTask<Object, Void, Void>() {
            List<User> newList = new ArrayList<User>();
            List<User> oldList = new ArrayList<User>();

            @Override
            protected Void doInBackground(Object... objects) {
                String filter = " and " + COLUMN_RELATION + (mutual ? " = " + Relation.MUTUAL : " = " + Relation.FAN);
                Cursor cr = TalrovikApp.getDBConnection().rawQuery("Select * from " + TABLE_USERS + " where " + COLUMN_APPUSER_ID + " = " + TalrovikApp.getAccount().getUserId() + filter + " order by " + COLUMN_PRIMARY_KEY + " desc;", null);
                while (cr.moveToNext()) {
                    User user = userFromCursor(cr);
                    // isNew is true only when is_new holds 1, so any other value lands in oldList.
                    if (user.isNew())
                        newList.add(user);
                    else
                        oldList.add(user);
                }
                AnalyticsUtils.setLikesCount(mutual, newList.size() + oldList.size());
                AnalyticsUtils.setNewLikesCount(mutual, newList.size());
                cr.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    callback.perform(newList, oldList);
                } catch (Exception e) {
                    MyLog.e(TAG, e.getStackTrace().toString());
                }
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Upserts one user for the current account. The update touches only the columns
     * prepareContentValuesFan filled, and when no row matched, the same values are inserted as a
     * new row.
     */
    public static void updateUser(User user) {
        ContentValues values = prepareContentValuesFan(user);
        int rowAffected = TalrovikApp.getDBConnection().
                update(TABLE_USERS, values, COLUMN_APPUSER_ID + "=" + TalrovikApp.getAccount().getUserId() + " and " + COLUMN_ID + " = " + user.getUserId(), null);

        if (rowAffected < 1)
            TalrovikApp.getDBConnection().insert(TABLE_USERS, null, values);
    }

    /**
     * Marks every new fan of the current account as seen, so getNewLikesCount returns 0
     * afterwards. Mutual rows keep their flag.
     */
    public static void clearNewFans() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_IS_NEW, 0);
        TalrovikApp.getDBConnection().update(TABLE_USERS, values, "(" + COLUMN_APPUSER_ID + " = ? and " + COLUMN_IS_NEW + "= 1 and " + COLUMN_RELATION + " = " + Relation.FAN + ")",
                new String[]{TalrovikApp.getAccount().getUserId() + ""});
    }

    /**
     * Marks every new mutual of the current account as seen and leaves fan rows unchanged.
     */
    public static void clearNewMutuals() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_IS_NEW, 0);
        TalrovikApp.getDBConnection().update(TABLE_USERS, values, "(" + COLUMN_APPUSER_ID + " = ? and " + COLUMN_IS_NEW + "= 1 and " + COLUMN_RELATION + " = " + Relation.MUTUAL + ")",
                new String[]{TalrovikApp.getAccount().getUserId() + ""});
    }

    /**
     * Loads the current account's vote rows (relation 0) in the background with the newest insert
     * first. It reports their number to AnalyticsUtils and passes the list to the callback on the
     * main thread, logging any exception the callback throws.
     */
    public static void getVotes(final SimpleListener callback) {
        new AsyncTask<Object, Void, Void>() {
            List<User> votesList = new ArrayList<User>();

            @Override
            protected Void doInBackground(Object... objects) {
                String filter = " and " + COLUMN_RELATION + " = " + Relation.VOTE + " ";
                Cursor cr = TalrovikApp.getDBConnection().rawQuery("Select * from " + TABLE_USERS + " where " + COLUMN_APPUSER_ID + " = " + TalrovikApp.getAccount().getUserId() + filter + " order by " + COLUMN_PRIMARY_KEY + " desc;", null);

                while (cr.moveToNext()) {
                    User user = userFromCursor(cr);
                    votesList.add(user);
                }
                cr.close();
                AnalyticsUtils.setVotesCount(votesList.size());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    callback.perform(votesList);
                } catch (Exception e) {
                    MyLog.e(TAG, e.getStackTrace().toString());
                }
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Builds values for updateUser, skipping nulls and zero numbers so an update keeps what the
     * row already holds. Relation is never written, so an updated row keeps its relation. Account
     * id, user id and online status are always included.
     */
    private static ContentValues prepareContentValuesFan(User fan) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_APPUSER_ID, TalrovikApp.getAccount().getUserId());
        values.put(COLUMN_ID, fan.getUserId());
        if (fan.getName() != null)
            values.put(COLUMN_NAME, fan.getName());
        if (fan.getFullName() != null) {
            values.put(COLUMN_FULL_NAME, fan.getFullName());
        }
        if (fan.getCityName() != null)
            values.put(COLUMN_CITY_NAME, fan.getCityName());
        if (fan.getAvatar() != null)
            values.put(COLUMN_AVATAR, fan.getAvatar());
        if (fan.getAge() != 0)
            values.put(COLUMN_AGE, fan.getAge());
        // A deleted user is always marked not new. For example, isDeleted true with isNew true
        // stores is_new 0, while a null isDeleted falls through to isNew when isNew is set.
        if (fan.isDeleted() != null && fan.isDeleted()) {
            values.put(COLUMN_IS_NEW, 0);
        } else if (fan.isNew() != null)
            values.put(COLUMN_IS_NEW, fan.isNew() ? 1 : 0);
        if (fan.isDeleted() != null)
            values.put(COLUMN_DELETED, fan.isDeleted() ? 1 : 0);
        if (fan.getSex() != 0)
            values.put(COLUMN_GENDER, fan.getSex());
        if (fan.getUpdated() != 0)
            values.put(COLUMN_UPDATED, fan.getUpdated());
        values.put(COLUMN_ONLINE, fan.getOnlineStatus());
        return values;
    }

    /**
     * Fetches fans changed since the stored like revision, or all of them when no revision is
     * stored. It then stores the new revision and rewrites each returned user as a fan. Parsing
     * and database work run on an AsyncTask. The optional callback's onFinish runs after that work
     * on success, and also on a request error.
     */
    public static void syncLikes(final Callback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        Integer likeRevision = RevisionDao.getRevision(RevisionDao.COLUMN_LIKE_REVISION);
        if (likeRevision != null) {
            params.put("updated", likeRevision);
        }
        Request.getResource("v3/fans/", params, new RequestCallback() {
            @Override
            public void onSuccess(final Response response) {
                new AsyncTask<Object, Void, Void>() {
                    @Override
                    protected Void doInBackground(Object... objects) {
                        JSONObject json = response.getJsonResult();
                        try {
                            if (json != null) {
                                // The revision is saved before the users are stored. A missing
                                // updated or users key throws JSONException, which is logged and
                                // ends the parse.
                                int updated = json.getInt("updated");
                                RevisionDao.saveRevision(RevisionDao.COLUMN_LIKE_REVISION, updated);
                                JSONArray array = json.getJSONArray("users");
                                if (array != null) {
                                    List<User> users = Response.deserializeArray(User.class, array);
                                    storeUsersList(users, Relation.FAN);
                                }
                            }
                        } catch (JSONException e) {
                            MyLog.e(TAG, e.getMessage());
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        try {
                            if (callback != null)
                                callback.onFinish();
                        } catch (Exception e) {
                            MyLog.e(TAG, e.getStackTrace().toString());
                        }
                        super.onPostExecute(aVoid);
                    }
                }.execute();
            }

            // On a failed request neither the revision nor the table changes.
            @Override
            public void onError(MobbError error) {
                try {
                    if (callback != null)
                        callback.onFinish();
                } catch (Exception e) {
                    MyLog.e(TAG, e.getStackTrace().toString());
                }
                MyLog.e(TAG, error.getMessage());
            }
        });
    }

    /**
     * Same flow as syncLikes, but against the favorites resource with the vote revision. Returned
     * users are stored as votes, with relation 0 and not new.
     */
    public static void syncVotes(final Callback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        Integer voteRevision = RevisionDao.getRevision(RevisionDao.COLUMN_VOTE_REVISION);
        if (voteRevision != null) {
            params.put("updated", voteRevision);
        }
        Request.getResource("v3/favorites/", params, new RequestCallback() {
            @Override
            public void onSuccess(final Response response) {
                new AsyncTask<Object, Void, Void>() {
                    @Override
                    protected Void doInBackground(Object... objects) {
                        JSONObject json = response.getJsonResult();
                        try {
                            if (json != null) {
                                int updated = json.getInt("updated");
                                RevisionDao.saveRevision(RevisionDao.COLUMN_VOTE_REVISION, updated);
                                JSONArray array = json.getJSONArray("users");
                                List<User> users = Response.deserializeArray(User.class, array);
                                storeUsersList(users, Relation.VOTE);
                            }
                        } catch (JSONException e) {
                            MyLog.e(TAG, e.getMessage());
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        try {
                            callback.onFinish();
                        } catch (Exception e) {
                            Log.e(TAG, e.getStackTrace().toString());
                        }
                        super.onPostExecute(aVoid);
                    }
                }.execute();
            }

            @Override
            public void onError(MobbError error) {
                try {
                    callback.onFinish();
                } catch (Exception e) {
                    Log.e(TAG, e.getStackTrace().toString());
                }
            }
        });
    }


    /**
     * Sends the update stamps of the given users and applies the users the server returns. Blocked
     * users are deleted from the cache and the rest are upserted through updateUser. The
     * callback's onFinish runs after that work on success, and also on error.
     */
    public static void syncUsers(List<User> updatedUsers, final Callback callback) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        JSONObject object = new JSONObject();
        for (User user : updatedUsers) {
            try {
                // Keys are user ids as strings and values are their update stamps. For example,
                // users 42 and 7 with stamps 3 and 9 become {"42":3,"7":9}, and an empty list
                // sends an empty object.
                object.put(String.valueOf(user.getUserId()), user.getUpdated());
            } catch (JSONException e) {
                Log.e(UserDao.class.getName(), e.getStackTrace().toString());
            }
        }
        param.put("users", object);
        Request.postResource("v3/users/", param, new RequestCallback() {
            @Override
            public void onSuccess(final Response response) {
                new AsyncTask<Object, Void, Void>() {
                    @Override
                    protected Void doInBackground(Object... objects) {
                        JSONObject json = response.getJsonResult();
                        try {
                            if (json != null) {
                                JSONArray array = json.getJSONArray("users");
                                List<User> users = Response.deserializeArray(User.class, array);

                                // Each user is written in its own statement with no shared
                                // transaction, so a failure partway through leaves the earlier
                                // users applied.
                                for (User user : users) {
                                    if (user.isBlocked()) {
                                        deleteUser(user.getUserId());
                                    } else {
                                        updateUser(user);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            MyLog.e(TAG, e.getMessage());
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        try {
                            callback.onFinish();
                        } catch (Exception e) {
                            Log.e(TAG, e.getStackTrace().toString());
                        }
                        super.onPostExecute(aVoid);
                    }
                }.execute();
            }

            @Override
            public void onError(MobbError error) {
                try {
                    callback.onFinish();
                } catch (Exception e) {
                    MyLog.e(TAG, e.getStackTrace().toString());
                }
                MyLog.e(TAG, error.getMessage());
            }
        });
    }

    /**
     * Returns the current account's row for that user id, or null if there is none. If several
     * rows match, the last one read wins.
     */
    public static User getUserById(long userId) {
        Cursor cr = TalrovikApp.getDBConnection().rawQuery("select * from " + TABLE_USERS + " where " + COLUMN_ID + " = " + userId + " and " + COLUMN_APPUSER_ID + " = " + TalrovikApp.getAccount().getUserId(), null);
        User user = null;
        while (cr.moveToNext()) {
            user = userFromCursor(cr);
        }

        cr.close();
        return user;
    }

    /**
     * Removes that user's row for the current account, except for user id 1, which is never
     * deleted here.
     */
    private static void deleteUser(long userId) {
        if (userId != 1) {
            TalrovikApp.getDBConnection().delete(TABLE_USERS, COLUMN_APPUSER_ID + " = " + TalrovikApp.getAccount().getUserId() + " and " + COLUMN_ID + " = " + userId, null);
        }
    }

    /**
     * Completion hook for the sync methods; no result is passed.
     */
    public interface Callback {
        void onFinish();
    }
}
