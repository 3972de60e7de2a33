/*
 * Keeps one row of revision numbers per account in a revisions table, with one integer column per
 * kind, read and written by column name.
 */
package com.talrovik.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrovik.app.TalrovikApp;

public class RevisionDao {
	public static final String TABLE_REVISIONS = "revisions";
	private static final String COLUMN_PRIMARY_KEY = "id";
	private static final String COLUMN_APPUSER_ID = "app_user_id";

	public static final String COLUMN_NEWS_REVISION = "news_revision";
	public static final String COLUMN_LIKE_REVISION = "like_revision";
	public static final String COLUMN_VOTE_REVISION = "vote_revision";
	public static final String COLUMN_MESSAGE_REVISION = "message_revision";

	public final static String TABLE_REVISIONS_CREATE = "create table " + TABLE_REVISIONS + " ( "
			+ COLUMN_PRIMARY_KEY 	+ " integer primary key autoincrement, "
			+ COLUMN_APPUSER_ID 	+ " integer, "
			+ COLUMN_LIKE_REVISION 	+ " integer, "
			+ COLUMN_VOTE_REVISION 	+ " integer, "
			+ COLUMN_MESSAGE_REVISION + " integer, "
			+ COLUMN_NEWS_REVISION 	+ " integer);";

	/**
	 * Upserts a revision, and type must be one of the revision column names. It updates that
	 * column on the current account's row, and if no row was updated it inserts one. For example,
	 * saveRevision(COLUMN_LIKE_REVISION, 42) on an empty table creates a row with like_revision 42
	 * and the other revisions null.
	 */
	public static void saveRevision(String type, int revision) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_APPUSER_ID, TalrovikApp.getAccount().getUserId());
		values.put(type, revision);
		int rowAffected = TalrovikApp.getDBConnection().update(TABLE_REVISIONS, values, COLUMN_APPUSER_ID + " = " + TalrovikApp.getAccount().getUserId(), null);
		if (rowAffected < 1)
			TalrovikApp.getDBConnection().insert(TABLE_REVISIONS, null, values);
	}

	/**
	 * Returns the named column from the current account's row, or null when that row does not
	 * exist yet.
	 */
	public static Integer getRevision(String revisionColumn) {
		Cursor cr = TalrovikApp.getDBConnection().query(TABLE_REVISIONS, new String[]{revisionColumn}, COLUMN_APPUSER_ID + " = " + TalrovikApp.getAccount().getUserId(), null, null, null, null);

		Integer revision = null;
		if (cr.moveToFirst())
			revision = cr.getInt(0);

		cr.close();
		return revision;
	}
}
