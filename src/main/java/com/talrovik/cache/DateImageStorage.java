package com.talrovik.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.util.ImageUtils;
import com.sydaro.cache.DefaultImageStorage;

public class DateImageStorage extends DefaultImageStorage {

    private static Context context = TalrovikApp.getContext();

    public static final String BANNED_AVATAR = "banned_avatar";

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
        store(FEMALE_AVATAR, ImageUtils.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_default_female), 200));
        store(MALE_AVATAR, ImageUtils.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_default_male), 200));

        store(SUPPORT_AVATAR, BitmapFactory.decodeResource(context.getResources(), R.drawable.chat_support_avatar));
        store(HEART_AVATAR_FRAME, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.find_me_on_avatar_frame), 79, 79, true));

    }

    public static Bitmap getRoundedDefaultAvatar(boolean isFemale) {
        return getDefaultImage(isFemale ? FEMALE_AVATAR : MALE_AVATAR);
    }

    public static Bitmap getBannedAvatar() {
        return getDefaultImage(BANNED_AVATAR);
    }

    public static Bitmap getNewsTypeImage(Integer type) {
        Bitmap bitmap = null;
        switch (type) {
            case 4:
                bitmap = getDefaultImage(CAMERA_ICON);
                break;
            case 5:
                bitmap = getDefaultImage(CAMERA_ICON);
                break;
            case 6:
                bitmap = getDefaultImage(USERS_ICON);
                break;
            case 7:
                bitmap = getDefaultImage(USERS_ICON);
                break;
            case 8:
                bitmap = getDefaultImage(CROWN_ICON);
                break;
            case 9:
                bitmap = getDefaultImage(STAR_ICON);
                break;
            case 10:
                bitmap = getDefaultImage(PERSON_ICON);
                break;
            case 11:
                bitmap = getDefaultImage(PERSON_ICON);
                break;
            case 12:
                bitmap = getDefaultImage(PERSON_ICON);
                break;
            case 13:
                bitmap = getDefaultImage(PERSON_ICON);
                break;
            case 14:
                bitmap = getDefaultImage(PERSON_ICON);
                break;
            case 15:
                bitmap = getDefaultImage(PERSON_ICON);
                break;
            case 16:
                bitmap = getDefaultImage(PERSON_ICON);
                break;
            case 17:
                bitmap = getDefaultImage(PERSON_ICON);
                break;
            case 18:
                bitmap = getDefaultImage(STAR_ICON);
                break;
            case 21:
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.news_badge_icon);
                break;
            case 22:
                bitmap = getDefaultImage(IMAGES_ICON);
                break;
            case 23:
                bitmap = getDefaultImage(IMAGES_ICON);
                break;
            case 24:
                bitmap = getDefaultImage(IMAGES_ICON);
                break;
            case 25:
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.news_icon_wishes);
                break;
            case 26:
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.news_icon_wishes);
                break;
        }
        return bitmap;

    }

}
