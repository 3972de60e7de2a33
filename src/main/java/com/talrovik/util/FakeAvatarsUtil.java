/*
 * Maps list positions onto a fixed set of twelve drawables, repeating them in order.
 */
package com.talrovik.util;

import com.talrovik.R;

public class FakeAvatarsUtil {

    private static int[] fakeViewedAvatars = new int[]{
            R.drawable.hotbook_blur_avatar_1,
            R.drawable.hotbook_blur_avatar_2,
            R.drawable.hotbook_blur_avatar_3,
            R.drawable.hotbook_blur_avatar_4,
            R.drawable.hotbook_blur_avatar_5,
            R.drawable.hotbook_blur_avatar_6,
            R.drawable.hotbook_blur_avatar_7,
            R.drawable.hotbook_blur_avatar_8,
            R.drawable.hotbook_blur_avatar_9,
            R.drawable.hotbook_blur_avatar_10,
            R.drawable.hotbook_blur_avatar_11,
            R.drawable.hotbook_blur_avatar_12
    };

    public static int getFakeAvatar(int position) {
        // The index wraps modulo twelve, e.g. position 13 gives the second drawable; a negative
        // position yields a negative index and throws.
        return fakeViewedAvatars[position % fakeViewedAvatars.length];
    }

}
