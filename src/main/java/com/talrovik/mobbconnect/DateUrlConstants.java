/*
 * Collects the server's relative REST endpoint paths as string constants, alongside whatever
 * UrlConstants declares; MyPushRegister posts to addDevice and deleteDevice through
 * Request.postResource. Every path ends in a slash, and most start with a v3 or v4 segment.
 */
package com.talrovik.mobbconnect;

import com.sydaro.connect.UrlConstants;

public class DateUrlConstants extends UrlConstants{
	public static final String demoAuth = "v4/demo_user/";
	public static final String loginapi = "v3/auth/instagram/";
	public static final String editProfile = "v3/profile/";	
	public static final String newsFeed = "v3/feed/";
	/**
	 * Paths with angle-bracket tokens such as <user_id>, <photo_id> or <updated> are templates,
	 * and nothing in this class fills those tokens in.
	 */
	public static final String corruptedImage = "v3/photos/corrupted/<user_id>/<photo_id>/";
	public static final String corruptedAvatar = "v3/avatar/corrupted/<user_id>/<updated>/";
	public static final String votes = "v3/favorites/";
	public static final String userProfile = "v3/users/<user_id>/";
	public static final String photoprofile = "v3/photoprofile/";
	public static final String friends = "v3/following/";
	public static final String checkVersion = "version/apk/";
	public static final String wish = "v3/wish/";
	public static final String wishes = "v3/wishes/";
	public static final String comment = "v3/comments/";
	public static final String like = "v3/user/<user_id>/photos/<photo_id>/like/";
	public static final String dialogs = "v3/pm/";
	public static final String invite = "v3/user/<user_id>/invite/";
	public static final String getHorn = "v3/horn/";
	public static final String not = "v3/horn/<user_id>/not/";
	public static final String hot = "v3/horn/<user_id>/hot/";
	/**
	 * These two paths are the device registration pair used by MyPushRegister: addDevice when
	 * registering and deleteDevice when unregistering.
	 */
	public static final String addDevice = "v3/user/devices/android/";
	public static final String deleteDevice = "v3/user/devices/android/del/";
	public static final String badges = "v3/badges/";
	public static final String skip = "v3/user/<user_id>/photos/<photo_id>/skip/";

	public static final String analyticsInstall = "v4/event/install/";
	public static final String analyticsJoinUs = "v4/event/join_us/";
	/**
	 * Unlike the other paths, this field is not final, so it can be reassigned at runtime and is
	 * not a compile-time constant.
	 */
	public static String analyticsSubscribe = "v4/event/purchase/";
	public static final String whoIsHottest = "v3/top100/";
	public static final String fans = "v3/fans/";
	public static final String answer = "v3/answer/";	
	public static final String answers = "v3/answers/";	
	public static final String city = "v3/cities/";	
	public static final String userSync = "v3/users/";	

}
