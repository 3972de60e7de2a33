/*
 * Defines the schema of a local SQLite store named user.db at schema version 11, using Android's
 * SQLiteOpenHelper. onCreate issues seven CREATE TABLE statements, and onUpgrade drops those same
 * seven tables and then runs onCreate again. Several tables pair a row id with an app user column
 * (appuserid or app_user_id), so rows for different signed-in users can sit side by side. Any
 * schema change needs both a new statement here and a higher DATABASE_VERSION, because the helper
 * calls onUpgrade only when the stored version is lower than this one.
 */
package com.talrovik.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHandler extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
	 * onUpgrade here wipes every table.
	 */
	private static final int DATABASE_VERSION = 11;
	private static final String DATABASE_NAME = "user.db";
	
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// The composite key (_id, appuserid) lets one _id appear once per app user. Inserting a
		// second row with the same pair fails on the constraint unless the insert names a conflict
		// strategy.
		database.execSQL("create table last_private_message("
			    + "_id integer, "
			    + "incoming integer, "
			    + "updated integer, "
			    + "message text, "
			    + "appuserid integer, "
			    + "new_count integer, "
			    + "status integer, "
			    + "primary key(_id,appuserid));"
		);
		// local_id is the only key, so _id has no uniqueness constraint in this table and several
		// rows may share it.
		database.execSQL("create table private_message("
			    + "_id integer, "
			    + "user_id integer, "
			    + "incoming integer, "
			    + "message text, "
			    + "appuserid integer, "
			    + "created integer, "
			    + "status integer, "
			    + "local_id integer primary key autoincrement);"
		);
		database.execSQL("create table likes ("
		        + " id integer primary key autoincrement, "
		        + "user_id integer, "
		        + "name text, "
		        + "full_name text, "
		        + "city_name text, "
		        + "avatar text, "
		        + "deleted integer, "
		        + "age integer, "
		        + "gender integer,"
		        + "relation integer, "
		        + "is_new integer, "
		        + "app_user_id integer, "
		        + "online integer, "
		        + "updated integer"
		        + ");"
		);
		// Nothing limits this table to one row per app user; id is the only key.
		database.execSQL("create table revisions ("
		        + " id integer primary key autoincrement, "
		        + "app_user_id integer, "
		        + "like_revision integer, "
		        + "vote_revision integer, "
		        + "message_revision integer, "
		        + "news_revision integer"
		        + ");"
		);
		database.execSQL("create table profile_photos("
		        + "user_id integer, "
		        + "photo_index integer, "
		        + "likes_count integer, "
		        + "standard_resolution text, "
		        + "thumbnail text, "
		        + "photo_id integer, "
		        + "likeability integer, "
		        + "category_id integer, "
		        + "category_name text, "
		        + "media_url text, "
		        + "media_id text, "
		        + "low_resolution text, "
		        + "_id integer primary key autoincrement);"
		);
		// Keyed by (message_id, app_user_id). Each *_old column sits beside its current
		// counterpart, which mirrors the paired fields of NewsEntity.
		database.execSQL(
		        "create table news ( "
		      + "message_id integer, "
		      + "type integer, "
		      + "user_id integer, "
		      + "name text, "
		      + "full_name text, "
		      + "full_name_old text, "
		      + "avatar text,"
		      + "avatar_old text,"
		      + "standard_resolution text, "
		      + "low_resolution text, "
		      + "alert text, "
		      + "created integer, "
		      + "likes_count integer, "
		      + "sex integer, "
		      + "sex_old integer, "
		      + "looking_for integer, "
		      + "looking_for_old integer, "
		      + "is_public integer, "
		      + "is_public_old integer, "
		      + "photo_id integer, "
		      + "app_user_id integer,"
		      + "primary key(message_id,app_user_id));"
		);
		// Keyed by (id, app_user_id), so the same badge id can be stored once for each app user.
		database.execSQL("create table badges("
		        + "id integer, "
                + "name text, "
                + "message text, "
                + "description text, "
                + "img_small text, "
                + "img_standard text, "
                + "img_big text, "
                + "active integer, "
                + "read integer, "
                + "type integer, "
                + "app_user_id integer,"
                +"sharing_text text,  "
                + "primary key(id,app_user_id)"
                + ");"
		);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The old and new version numbers appear only in the log message; every upgrade takes the
		// same drop-all path, whatever versions are involved.
		Log.w(DatabaseHandler.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
		// This list must name every table that onCreate creates. Those CREATE statements have no
		// IF NOT EXISTS, so a table left in place would make onCreate throw.
		db.execSQL("DROP TABLE IF EXISTS last_private_message");
		db.execSQL("DROP TABLE IF EXISTS private_message");
		db.execSQL("DROP TABLE IF EXISTS likes");
		db.execSQL("DROP TABLE IF EXISTS revisions");
		db.execSQL("DROP TABLE IF EXISTS profile_photos");
		db.execSQL("DROP TABLE IF EXISTS news");
		db.execSQL("DROP TABLE IF EXISTS badges");
		// Rebuilding through onCreate keeps a single definition of the schema for both fresh
		// installs and upgrades.
		onCreate(db);
	}
}
