/*
 * Stores the signed-in account's photos in a local SQLite table and reads them back as Photo
 * objects. createPhoto turns a Photo and a position into a row through preparePhotoValues and
 * stamps it with the current account id. getPhotos reads rows back through cursorToPhoto, filtered
 * by that same account id and sorted by position. Rows with a category name and rows without one
 * form two groups, which getPhotos returns separately. deleteUserPhotos clears every row of the
 * current account.
 */
package com.talrovik.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Photo;

import java.util.ArrayList;

public class ProfilePhotosDao {

    public static final String TABLE_PROFILE_PHOTOS = "profile_photos";

    public static final String COLUMN_PRIMARY_KEY = "_id";
    public static final String COLUMN_PROFILE_PHOTOS_USER_ID = "user_id";
    public static final String COLUMN_PROFILE_PHOTOS_INDEX = "photo_index";
    public static final String COLUMN_PROFILE_PHOTOS_LIKES_COUNT = "likes_count";
    public static final String COLUMN_PROFILE_PHOTOS_STANDARD_RESOLUTION = "standard_resolution";
    public static final String COLUMN_PROFILE_PHOTOS_THUMBNAIL = "thumbnail";
    public static final String COLUMN_PROFILE_PHOTOS_PHOTO_ID = "photo_id";
    public static final String COLUMN_PROFILE_PHOTOS_LIKEABILITY = "likeability";
    public static final String COLUMN_PROFILE_PHOTOS_CATEGORY_ID = "category_id";
    public static final String COLUMN_PROFILE_PHOTOS_CATEGORY_NAME = "category_name";
    public static final String COLUMN_PROFILE_PHOTOS_MEDIA_URL = "media_url";
    public static final String COLUMN_PROFILE_PHOTOS_MEDIA_ID = "media_id";
    public static final String COLUMN_PROFILE_PHOTOS_LOW_RESOLUTION = "low_resolution";

    /**
     * Schema for the photo table. The autoincrement _id column comes last and is never read back
     * into a Photo. photo_index holds the position passed to createPhoto, so reads can sort by it.
     */
    public final static String TABLE_PROFILE_PHOTO_CREATE = "create table "
            + TABLE_PROFILE_PHOTOS + "(" + COLUMN_PROFILE_PHOTOS_USER_ID
            + " integer, " +  COLUMN_PROFILE_PHOTOS_INDEX
            + " integer, " +  COLUMN_PROFILE_PHOTOS_LIKES_COUNT
            + " integer, " +  COLUMN_PROFILE_PHOTOS_STANDARD_RESOLUTION
            + " text, " +  COLUMN_PROFILE_PHOTOS_THUMBNAIL
            + " text, " +  COLUMN_PROFILE_PHOTOS_PHOTO_ID
            + " integer, " +  COLUMN_PROFILE_PHOTOS_LIKEABILITY
            + " integer, " +  COLUMN_PROFILE_PHOTOS_CATEGORY_ID
            + " integer, " +  COLUMN_PROFILE_PHOTOS_CATEGORY_NAME
            + " text, " +  COLUMN_PROFILE_PHOTOS_MEDIA_URL
            + " text, " +  COLUMN_PROFILE_PHOTOS_MEDIA_ID
            + " text, " +  COLUMN_PROFILE_PHOTOS_LOW_RESOLUTION
            + " text, "
            + COLUMN_PRIMARY_KEY + " integer primary key autoincrement" +
            ");";


    /**
     * Inserts one row and stores the index as given, so callers control the order. Two photos
     * given the same index sort in no fixed order relative to each other.
     */
    public static void createPhoto(Photo photo, int index) {
        ContentValues values = preparePhotoValues(photo, index);
        TalrovikApp.getDBConnection().insert(TABLE_PROFILE_PHOTOS, null, values);
    }

    /**
     * Deletes every row whose user_id matches the current account and leaves other accounts'
     * photos in place.
     */
    public static void deleteUserPhotos() {
        TalrovikApp.getDBConnection().delete(TABLE_PROFILE_PHOTOS, COLUMN_PROFILE_PHOTOS_USER_ID + " = " + TalrovikApp.getAccount().getUserId() + ";", null);

    }

    /**
     * Returns the current account's photos as a new list, which is empty when nothing matches.
     * Passing true selects rows that have a category name; passing false selects rows whose
     * category name is null.
     */
    public static ArrayList<Photo> getPhotos(boolean isPhotoprofile) {
        ArrayList<Photo> photos = new ArrayList<Photo>();
        String selection;
        if (isPhotoprofile) {
           selection = COLUMN_PROFILE_PHOTOS_CATEGORY_NAME + " IS NOT NULL AND " + COLUMN_PROFILE_PHOTOS_USER_ID + "=?";
        } else {
            selection = COLUMN_PROFILE_PHOTOS_CATEGORY_NAME + " is null AND "+ COLUMN_PROFILE_PHOTOS_USER_ID + "=?" ;
        }
        // The account id is passed as a bound argument, turned into a string by concatenating it
        // with an empty string. The ascending sort on photo_index returns, for example, indexes 0,
        // 1, 2 in that order.
        Cursor cursor = TalrovikApp.getDBConnection().query(TABLE_PROFILE_PHOTOS, null,
                selection, new String[]{TalrovikApp.getAccount().getUserId()+""}, null, null, COLUMN_PROFILE_PHOTOS_INDEX +" ASC");

        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Photo photo = cursorToPhoto(cursor);
            photos.add(photo);
            cursor.moveToNext();
        }
        cursor.close();

        return photos;
    }

    /**
     * Copies one row into a new Photo, looking up each column index by name, so the column order
     * in the table does not matter. photo_index and _id are not copied.
     */
    private static Photo cursorToPhoto(Cursor cursor) {
        Photo photo = new Photo();
        photo.setUser_id(cursor.getInt(cursor.getColumnIndex(COLUMN_PROFILE_PHOTOS_USER_ID)));
        photo.setLikesCount(cursor.getInt(cursor.getColumnIndex(COLUMN_PROFILE_PHOTOS_LIKES_COUNT)));
        photo.setStandard_resolution(cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_PHOTOS_STANDARD_RESOLUTION)));
        photo.setThumbnail(cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_PHOTOS_THUMBNAIL)));
        photo.setPhoto_id(cursor.getLong(cursor.getColumnIndex(COLUMN_PROFILE_PHOTOS_PHOTO_ID)));
        photo.setLikeability(cursor.getInt(cursor.getColumnIndex(COLUMN_PROFILE_PHOTOS_LIKEABILITY)));
        photo.setCategory_id(cursor.getInt(cursor.getColumnIndex(COLUMN_PROFILE_PHOTOS_CATEGORY_ID)));
        photo.setCategory_name(cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_PHOTOS_CATEGORY_NAME)));
        photo.setMedia_id(cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_PHOTOS_MEDIA_ID)));
        photo.setMedia_url(cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_PHOTOS_MEDIA_URL)));
        photo.setLow_resolution(cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE_PHOTOS_LOW_RESOLUTION)));

      return photo;
    }

    /**
     * Builds the insert values. user_id always comes from the current account rather than from the
     * Photo, and counter becomes photo_index.
     */
    private static ContentValues preparePhotoValues(Photo photo, int counter) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_PROFILE_PHOTOS_USER_ID, TalrovikApp.getAccount().getUserId());
        values.put(COLUMN_PROFILE_PHOTOS_INDEX,counter);
        values.put(COLUMN_PROFILE_PHOTOS_LIKES_COUNT,photo.getLikesCount());
        values.put(COLUMN_PROFILE_PHOTOS_STANDARD_RESOLUTION, photo.getStandard_resolution());
        values.put(COLUMN_PROFILE_PHOTOS_THUMBNAIL, photo.getThumbnail());
        values.put(COLUMN_PROFILE_PHOTOS_PHOTO_ID, photo.getPhoto_id());
        values.put(COLUMN_PROFILE_PHOTOS_LIKEABILITY, photo.getLikeability());
        values.put(COLUMN_PROFILE_PHOTOS_CATEGORY_ID, photo.getCategory_id());
        values.put(COLUMN_PROFILE_PHOTOS_CATEGORY_NAME, photo.getCategory_name());
        values.put(COLUMN_PROFILE_PHOTOS_MEDIA_ID, photo.getMedia_id());
        values.put(COLUMN_PROFILE_PHOTOS_MEDIA_URL, photo.getMedia_url());
        values.put(COLUMN_PROFILE_PHOTOS_LOW_RESOLUTION, photo.getLow_resolution());

        return values;
    }
}
