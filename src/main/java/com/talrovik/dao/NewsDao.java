/*
 * Keeps a local SQLite copy of the news feed, partitioned by the signed-in account. loadNews sends
 * the stored "news_revision" value to the v3/feed/ endpoint. On a response it parses the "feed"
 * array on a background thread, inserts each entry through storeNews, and records the response's
 * "updated" value as the new revision. getNews later reads back up to 100 of the current account's
 * rows on a background thread and hands them to a listener on the main thread.
 * prepareContentValuesNews and createFromCursor are the write and read mappings between NewsEntity
 * and the columns declared in TABLE_NEWS_CREATE.
 */
package com.talrovik.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.NewsEntity;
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

public class NewsDao {
	public final static String TAG = "NewsDao";

	/**
	 * Fetches feed entries changed since the stored revision, saves them and then notifies the
	 * callback. The network response is handled in two stages: parsing and database writes run in
	 * AsyncTask.doInBackground, and the callback is invoked from onPostExecute on the main thread.
	 * The callback receives onSuccess(null) rather than the response, so callers must reload with
	 * getNews to see the data.
	 */
	public static void loadNews(final RequestCallback callback) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		// The server is asked only for entries newer than this revision, and the revision is
		// advanced only after a successful parse and store.
		params.put("updated", RevisionDao.getRevision("news_revision"));

		Request.getResource("v3/feed/", params, new RequestCallback() {

			@Override
			public void onSuccess(final Response response) {
				// Parsing and inserting happen off the main thread, because storeNews writes one
				// row per entry.
				new AsyncTask<Object, Void, Void>() {
					@Override
					protected Void doInBackground(final Object... params) {
						List<NewsEntity> list = new ArrayList<NewsEntity>();
						try {

							JSONArray jFeed = response.getJsonResult()
									.getJSONArray("feed");
							// optJSONObject returns null for elements that are not objects, so
							// such elements are skipped rather than aborting the whole feed.
							for (int i = 0; i < jFeed.length(); i++) {
								JSONObject jObject = jFeed.optJSONObject(i);
								if (jObject != null) {
									NewsEntity entity = NewsEntity
											.createFromJSONObject(jObject);
									list.add(entity);
								}
							}
							// The rows are stored before the revision is saved. If a JSONException
							// is thrown earlier, neither happens and the next load repeats the
							// same request.
							storeNews(list);
							RevisionDao.saveRevision("news_revision",
									response.getJsonResult()
									.getInt("updated"));
						} catch (JSONException e) {
							MyLog.e(TAG, e.getStackTrace().toString());
						}
						return null;
					}

					// This runs whether or not the background step hit a JSONException, so
					// onSuccess is reached even when nothing was stored.
					@Override
					protected void onPostExecute(final Void result) {
						try {
							callback.onSuccess(null);
						} catch (Exception e) {
							MyLog.e(TAG, e.getStackTrace().toString());
						}
					}
				}.execute();
			}

			@Override
			public void onError(final MobbError error) {
				// A callback that throws is caught and logged, so the error message on the
				// following line is still written.
				try {
					callback.onError(error);
				} catch (Exception e) {
					MyLog.e(TAG, e.getStackTrace().toString());
				}
				MyLog.e(TAG, error.getMessage());
			}
		});

	}

	/**
	 * Maps one entity to a row. Booleans are stored as 1/0, and the current account's user id is
	 * added so rows from different accounts sharing the table stay apart.
	 */
	private static ContentValues prepareContentValuesNews(
			final NewsEntity entity) {
		ContentValues values = new ContentValues();
		values.put(MESSAGE_ID, entity.getMessage_id());
		values.put(TYPE, entity.getType());
		values.put(ALERT, entity.getAlert());
		values.put(AVATAR, entity.getAvatar());
		values.put(AVATAR_OLD, entity.getAvatar_old());
		values.put(CREATED, entity.getCreated());
		values.put(FULL_NAME, entity.getFull_name());
		values.put(FULL_NAME_OLD, entity.getFull_name_old());
		values.put(NAME, entity.getName());
		values.put(IS_PUBLIC, entity.getIs_public() ? 1 : 0);
		values.put(IS_PUBLIC_OLD, entity.getIs_public_old() ? 1 : 0);
		values.put(LIKES_COUNT, entity.getLikes_count());
		values.put(LOOKING_FOR, entity.getLooking_for());
		values.put(LOOKING_FOR_OLD, entity.getLooking_for_old());
		values.put(SEX, entity.getSex());
		values.put(SEX_OLD, entity.getSex_old());
		values.put(STANDARD, entity.getStandard_resolution());
		values.put(LOW, entity.getLow_resolution());
		values.put(USER_ID, entity.getUser_id());
		values.put(PHOTO_ID, entity.getPhoto_id());
		values.put(COLUMN_APPUSER_ID, TalrovikApp.getAccount().getUserId());
		return values;
	}

	/**
	 * Inserts one row per entity with SQLiteDatabase.insert, which returns -1 and does not throw
	 * on a constraint conflict. An entry whose (message_id, app_user_id) pair already exists is
	 * therefore left as it was, not overwritten.
	 */
	private static void storeNews(final List<NewsEntity> input) {
		for (NewsEntity entity : input) {
			TalrovikApp.getDBConnection().insert(TABLENAME, null,
					prepareContentValuesNews(entity));
		}
	}

	/**
	 * Reads the current account's newest 100 entries, ordered by message_id descending, and passes
	 * the list to listener.perform on the main thread. If the account has no rows, the listener
	 * gets an empty list, never null.
	 */
	public static void getNews(final SimpleListener listener) {
		new AsyncTask<Object, Void, Void>() {
			// The list is filled in doInBackground and read in onPostExecute. AsyncTask runs these
			// in order, so the list is complete when the listener sees it.
			List<NewsEntity> result = new ArrayList<NewsEntity>();

			@Override
			protected Void doInBackground(final Object... input) {
				Cursor cursor = TalrovikApp
						.getDBConnection()
						.rawQuery(
								"select * from "
										+ TABLENAME
										+ " where "
										+ COLUMN_APPUSER_ID
										+ " = "
										+ TalrovikApp.getAccount()
												.getUserId()
										+ " order by message_id desc limit 100;",
								null);
				while (cursor.moveToNext()) {
					result.add(createFromCursor(cursor));
				}
				cursor.close();
				return null;
			}

			@Override
			protected void onPostExecute(final Void input) {
				// An exception from the listener is caught and logged, so it does not propagate
				// into the AsyncTask machinery.
				try {
					listener.perform(result);
				} catch (Exception e) {
					MyLog.e(TAG, e.getStackTrace().toString());
				}
				super.onPostExecute(input);
			}

		}.execute();
	}

	/**
	 * Columns are looked up by name, so this mapping does not depend on the column order in the
	 * create statement. The is_public flags are true only when the stored value is exactly 1,
	 * matching the 1/0 written by prepareContentValuesNews.
	 */
	private static NewsEntity createFromCursor(final Cursor cursor) {
		NewsEntity entity = new NewsEntity();
		entity.setMessage_id(cursor.getInt(cursor.getColumnIndex(MESSAGE_ID)));
		entity.setType(cursor.getInt(cursor.getColumnIndex(TYPE)));
		entity.setUser_id(cursor.getLong(cursor.getColumnIndex(USER_ID)));
		entity.setAlert(cursor.getString(cursor.getColumnIndex(ALERT)));
		entity.setAvatar(cursor.getString(cursor.getColumnIndex(AVATAR)));
		entity.setAvatar_old(cursor.getString(cursor.getColumnIndex(AVATAR_OLD)));
		entity.setLikes_count(cursor.getInt(cursor.getColumnIndex(LIKES_COUNT)));
		entity.setLooking_for(cursor.getInt(cursor.getColumnIndex(LOOKING_FOR)));
		entity.setLooking_for_old(cursor.getInt(cursor.getColumnIndex(LOOKING_FOR_OLD)));

		entity.setCreated(cursor.getInt(cursor.getColumnIndex(CREATED)));
		entity.setName(cursor.getString(cursor.getColumnIndex(NAME)));
		entity.setFull_name(cursor.getString(cursor.getColumnIndex(FULL_NAME)));
		entity.setFull_name_old(cursor.getString(cursor.getColumnIndex(FULL_NAME_OLD)));
		entity.setIs_public(cursor.getInt(cursor.getColumnIndex(IS_PUBLIC)) == 1);
		entity.setIs_public_old(cursor.getInt(cursor.getColumnIndex(IS_PUBLIC_OLD)) == 1);
		entity.setSex(cursor.getInt(cursor.getColumnIndex(SEX)));
		entity.setSex_old(cursor.getInt(cursor.getColumnIndex(SEX_OLD)));
		entity.setStandard_resolution(cursor.getString(cursor.getColumnIndex(STANDARD)));
		entity.setPhoto_id(cursor.getLong(cursor.getColumnIndex(PHOTO_ID)));
		entity.setLow_resolution(cursor.getString(cursor.getColumnIndex(LOW)));
		return entity;
	}

	private static final String LIKES_COUNT = "likes_count";
	private static final String AVATAR = "avatar";
	private static final String AVATAR_OLD = "avatar_old";
	private static final String STANDARD = "standard_resolution";
	private static final String LOW = "low_resolution";
	private static final String ALERT = "alert";
	private static final String SEX = "sex";
	private static final String SEX_OLD = "sex_old";
	private static final String LOOKING_FOR = "looking_for";
	private static final String LOOKING_FOR_OLD = "looking_for_old";
	private static final String PHOTO_ID = "photo_id";
	private static final String TYPE = "type";
	private static final String USER_ID = "user_id";
	private static final String CREATED = "created";
	private static final String NAME = "name";
	private static final String FULL_NAME = "full_name";
	private static final String FULL_NAME_OLD = "full_name_old";
	private static final String IS_PUBLIC = "is_public";
	private static final String IS_PUBLIC_OLD = "is_public_old";
	private static final String MESSAGE_ID = "message_id";
	/**
	 * Partitions rows by the signed-in account. It is also the second half of the primary key.
	 */
	private static final String COLUMN_APPUSER_ID = "app_user_id";

	public static final String TABLENAME = "news";
	/**
	 * The composite primary key (message_id, app_user_id) lets the same message exist once per
	 * account, and it is the constraint that makes a repeated insert in storeNews a no-op.
	 */
	public static final String TABLE_NEWS_CREATE = "create table " + TABLENAME
			+ " ( " + MESSAGE_ID + " integer, " + TYPE + " integer, "
			+ USER_ID + " integer, " + NAME + " text, " + FULL_NAME
			+ " text, " + FULL_NAME_OLD
			+ " text, "
			+ AVATAR + " text,"
			+ AVATAR_OLD
			+ " text,"
			+ STANDARD
			+ " text, "
			+ LOW
			+ " text, "
			+ ALERT + " text, " + CREATED + " integer, " + LIKES_COUNT
			+ " integer, " + SEX + " integer, " + SEX_OLD + " integer, "
			+ LOOKING_FOR + " integer, "
			+ LOOKING_FOR_OLD
			+ " integer, "
			+ IS_PUBLIC
			+ " integer, "
			+ IS_PUBLIC_OLD + " integer, "
			+ PHOTO_ID + " integer, "
			+ COLUMN_APPUSER_ID
			+ " integer,"
			+ "primary key(" + MESSAGE_ID + "," + COLUMN_APPUSER_ID + "));";

}
