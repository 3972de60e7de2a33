/*
 * Preloads a fixed set of drawable resources into the inherited image store once, when the class
 * is first used, and keys each bitmap by a string constant. Callers read them back through
 * getDefaultImage, either directly with the public keys or through the helpers here. The two
 * default avatars are stored already passed through getRoundedCornerBitmap, and the heart frame is
 * stored pre-scaled. getNewsTypeImage maps each news type code to one of the stored icons, and
 * decodes two icons fresh from resources instead. Because the static block reads resources through
 * the application context, that context must already exist when this class is first loaded.
 */
package com.talrovik.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.NewsEntity;
import com.talrovik.util.ImageUtils;
import com.sydaro.cache.DefaultImageStorage;

public class DateImageStorage extends DefaultImageStorage {

    /**
     * Captured once at class load and used by the static block below and by getNewsTypeImage, so
     * TalrovikApp.getContext() must not return null before this class is first touched.
     */
    private static Context context = TalrovikApp.getContext();

    /**
     * Public keys like this one may be passed straight to getDefaultImage by other classes.
     */
    public static final String BANNED_AVATAR = "banned_avatar";

    /**
     * Private keys are only reached through getNewsTypeImage; several news types share one icon.
     */
    private static final String PERSON_ICON = "person_icon";
    private static final String STAR_ICON = "star_icon";
    private static final String CAMERA_ICON = "camera_icon";
    private static final String CROWN_ICON = "crown_icon";
    private static final String USERS_ICON = "users_icon";
    private static final String IMAGES_ICON = "images_icon";

    public static final String MALE_AVATAR = "male_avatar_circled";
    public static final String FEMALE_AVATAR = "female_avatar_circled";

    public static final String SUPPORT_AVATAR = "support_avatar";

    public static final String HEART_AVATAR_FRAME = "heart_avatar_frame";

    public static final String PROMOTE_BACK = "promote_back";

    static {
        //Use lower-case_with_underscore string for keys
        store(BANNED_AVATAR, BitmapFactory.decodeResource(context.getResources(), R.drawable.banned_avatar));
        store(PERSON_ICON, BitmapFactory.decodeResource(context.getResources(), R.drawable.news_user_icon));
        store(STAR_ICON, BitmapFactory.decodeResource(context.getResources(), R.drawable.news_star_icon));
        store(PROMOTE_BACK, BitmapFactory.decodeResource(context.getResources(), R.drawable.find_me_on_backgrownd));
        store(CAMERA_ICON, BitmapFactory.decodeResource(context.getResources(), R.drawable.news_camera_icon));
        store(CROWN_ICON, BitmapFactory.decodeResource(context.getResources(), R.drawable.news_crown_icon));
        store(USERS_ICON, BitmapFactory.decodeResource(context.getResources(), R.drawable.news_people_icon));
        store(IMAGES_ICON, BitmapFactory.decodeResource(context.getResources(), R.drawable.news_picture_icon));
        // Both avatars are stored in their processed form with the value 200 passed to
        // getRoundedCornerBitmap, so callers never see the raw drawable.
        store(FEMALE_AVATAR, ImageUtils.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_default_female), 200));
        store(MALE_AVATAR, ImageUtils.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_default_male), 200));

        store(SUPPORT_AVATAR, BitmapFactory.decodeResource(context.getResources(), R.drawable.chat_support_avatar));
        // Scaled to 79 by 79 pixels with filtering enabled, once at load time, so every caller
        // receives the same fixed-size frame.
        store(HEART_AVATAR_FRAME, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.find_me_on_avatar_frame), 79, 79, true));

    }

    /**
     * true selects the female key and false the male key; no other default avatar exists here.
     */
    public static Bitmap getRoundedDefaultAvatar(boolean isFemale) {
        return getDefaultImage(isFemale ? FEMALE_AVATAR : MALE_AVATAR);
    }

    public static Bitmap getBannedAvatar() {
        return getDefaultImage(BANNED_AVATAR);
    }

    /**
     * type is unboxed by the switch, so a null argument throws NullPointerException; codes that
     * match no case leave bitmap as null.
     */
    public static Bitmap getNewsTypeImage(Integer type) {
        Bitmap bitmap = null;
        switch (type) {
            case NewsEntity.NEW_MUTUAL_PHOTO_ONE:
                bitmap = getDefaultImage(CAMERA_ICON);
                break;
            case NewsEntity.NEW_MUTUAL_PHOTOS_FEW:
                bitmap = getDefaultImage(CAMERA_ICON);
                break;
            case NewsEntity.VIRAL_USER_YOU_LIKED:
                bitmap = getDefaultImage(USERS_ICON);
                break;
            case NewsEntity.VIRAL_USER_YOU_INVITED:
                bitmap = getDefaultImage(USERS_ICON);
                break;
            case NewsEntity.YOU_IN_TOP_100:
                bitmap = getDefaultImage(CROWN_ICON);
                break;
            case NewsEntity.YOUR_MUTUAL_IN_TOP_100:
                bitmap = getDefaultImage(STAR_ICON);
                break;
            case NewsEntity.CHANGE_SEX:
                bitmap = getDefaultImage(PERSON_ICON);
                break;
            case NewsEntity.CHANGE_LOOKING_FOR:
                bitmap = getDefaultImage(PERSON_ICON);
                break;
            case NewsEntity.CHANGE_LOOKING_FOR_TO_GAY:
                bitmap = getDefaultImage(PERSON_ICON);
                break;
            case NewsEntity.CHANGE_LOOKING_FOR_TO_BI:
                bitmap = getDefaultImage(PERSON_ICON);
                break;
            case NewsEntity.CHANGE_LOOKING_FOR_TO_LESBI:
                bitmap = getDefaultImage(PERSON_ICON);
                break;
            case NewsEntity.CHANGE_FULL_NAME:
                bitmap = getDefaultImage(PERSON_ICON);
                break;
            case NewsEntity.CHANGE_AVATAR:
                bitmap = getDefaultImage(PERSON_ICON);
                break;
            case NewsEntity.CHANGE_IS_PUBLIC:
                bitmap = getDefaultImage(PERSON_ICON);
                break;
            case NewsEntity.HOTTEST_IN_CITY:
                bitmap = getDefaultImage(STAR_ICON);
                break;
            case NewsEntity.YOUR_MUTUAL_NEW_BADGE:
                // Not taken from the store: each call decodes the drawable again and returns a new
                // Bitmap.
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.news_badge_icon);
                break;
            case NewsEntity.CREATE_PROFILE:
                bitmap = getDefaultImage(IMAGES_ICON);
                break;
            case NewsEntity.EDIT_PROFILE:
                bitmap = getDefaultImage(IMAGES_ICON);
                break;
            case NewsEntity.EDIT_PROFILE_MANY:
                bitmap = getDefaultImage(IMAGES_ICON);
                break;
            case NewsEntity.USER_YOU_WISHED:
                // Both wish-related types decode the same drawable on every call, like the badge
                // case above.
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.news_icon_wishes);
                break;
            case NewsEntity.YOUR_WISH_ANSWERED:
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.news_icon_wishes);
                break;
        }
        // Returns null for any type not listed above, so callers must handle a missing icon.
        return bitmap;

    }

}
