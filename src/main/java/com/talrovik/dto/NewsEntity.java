/*
 * Feed item that describes an event about a user, with the event kind held as one of the type
 * codes below. Fields that can change carry a current value and an *_old value (name, avatar, sex,
 * looking_for, is_public), matching the columns of the news table. createFromJSONObject builds an
 * item from a feed JSON object. It first maps the nested data object through
 * Response.deserializeObject, then overwrites message_id, type and created with the values from
 * the outer object.
 */
package com.talrovik.dto;

import com.sydaro.connect.Response;

import org.json.JSONObject;

public class NewsEntity {
	/**
	 * Values for the type field. They start at 4 and are not contiguous: no constant here uses 19
	 * or 20.
	 */
	public static final int NEW_MUTUAL_PHOTO_ONE = 4;
	public static final int NEW_MUTUAL_PHOTOS_FEW = 5;
	public static final int VIRAL_USER_YOU_LIKED = 6;
	public static final int VIRAL_USER_YOU_INVITED = 7;
	public static final int YOU_IN_TOP_100 = 8;
	public static final int YOUR_MUTUAL_IN_TOP_100 = 9;
	public static final int CHANGE_SEX = 10;
	public static final int CHANGE_LOOKING_FOR = 11;
	public static final int CHANGE_LOOKING_FOR_TO_GAY = 12;
	public static final int CHANGE_LOOKING_FOR_TO_BI = 13;
	public static final int CHANGE_LOOKING_FOR_TO_LESBI = 14;
	public static final int CHANGE_FULL_NAME = 15;
	public static final int CHANGE_AVATAR = 16;
	public static final int CHANGE_IS_PUBLIC = 17;
	public static final int HOTTEST_IN_CITY = 18;
	public static final int YOUR_MUTUAL_NEW_BADGE = 21;
	public static final int CREATE_PROFILE = 22;
	public static final int EDIT_PROFILE = 23;
	public static final int EDIT_PROFILE_MANY = 24;
	public static final int USER_YOU_WISHED = 25;
	public static final int YOUR_WISH_ANSWERED = 26;
	
	private Long photo_id;
	private Integer message_id;
	private Integer type;
	private Long user_id;
	private String name;
	private String full_name;
	private String full_name_old;
	private String avatar;
	private String avatar_old;
	private String standard_resolution;
	private String low_resolution;
	private String alert;
	private Integer created;
	private Integer likes_count;
	private Integer sex;
	private Integer sex_old;
	private Integer looking_for;
	private Integer looking_for_old;
	/**
	 * These are primitive booleans, while their setters take Boolean, so passing null to
	 * setIs_public or setIs_public_old throws NullPointerException on unboxing.
	 */
	private boolean is_public;
	private boolean is_public_old;
	private Integer updated;
	
	
	
	public Integer getUpdated() {
        return updated;
    }

    public void setUpdated(Integer updated) {
        this.updated = updated;
    }

    public void setPhoto_id(Long photo_id) {
		this.photo_id = photo_id;
	}
	public void setMessage_id(Integer message_id) {
		this.message_id = message_id;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public void setUser_id(Long user_id) {
		this.user_id = user_id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setFull_name(String full_name) {
		this.full_name = full_name;
	}
	public void setFull_name_old(String full_name_old) {
		this.full_name_old = full_name_old;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public void setAvatar_old(String avatar_old) {
		this.avatar_old = avatar_old;
	}
	public void setStandard_resolution(String standard_resolution) {
		this.standard_resolution = standard_resolution;
	}
	public void setAlert(String alert) {
		this.alert = alert;
	}
	public void setCreated(Integer created) {
		this.created = created;
	}
	public void setLikes_count(Integer likes_count) {
		this.likes_count = likes_count;
	}
	public void setSex(Integer sex) {
		this.sex = sex;
	}
	public void setSex_old(Integer sex_old) {
		this.sex_old = sex_old;
	}
	public void setLooking_for(Integer looking_for) {
		this.looking_for = looking_for;
	}
	public void setLooking_for_old(Integer looking_for_old) {
		this.looking_for_old = looking_for_old;
	}
	public void setIs_public(Boolean is_public) {
		this.is_public = is_public;
	}
	public void setIs_public_old(Boolean is_public_old) {
		this.is_public_old = is_public_old;
	}

	public Long getPhoto_id() {
		return photo_id;
	}
	public Integer getMessage_id() {
		return message_id;
	}
	public Integer getType() {
		return type;
	}
	public Long getUser_id() {
		return user_id;
	}
	public String getName() {
		return name;
	}
	public String getFull_name() {
		return full_name;
	}
	public String getFull_name_old() {
		return full_name_old;
	}
	public String getAvatar() {
		return avatar;
	}
	public String getAvatar_old() {
		return avatar_old;
	}
	public String getStandard_resolution() {
		return standard_resolution;
	}
	public String getAlert() {
		return alert;
	}
	public Integer getCreated() {
		return created;
	}
	public Integer getLikes_count() {
		return likes_count;
	}
	public Integer getSex() {
		return sex;
	}
	public Integer getSex_old() {
		return sex_old;
	}
	public Integer getLooking_for() {
		return looking_for;
	}
	public Integer getLooking_for_old() {
		return looking_for_old;
	}
	public boolean getIs_public() {
		return is_public;
	}
	public boolean getIs_public_old() {
		return is_public_old;
	}	
	
    public static NewsEntity createFromJSONObject(JSONObject feedEntity) {
        NewsEntity newsEntity = new NewsEntity();
        // optJSONObject returns null when "data" is absent or is not an object; in that case the
        // blank instance created above is kept.
        JSONObject data = feedEntity.optJSONObject("data");
        if (data != null) {
            // The blank instance is replaced outright by the object that deserializeObject builds
            // from data.
            newsEntity = Response.deserializeObject(NewsEntity.class, data);
        }
       
        // optInt returns 0 when a key is missing or not numeric, so these three fields are always
        // set after this method. The outer values win over any same-named keys inside data. For
        // example, {"message_id":7,"type":5,"data":{}} gives message_id 7, type 5 and created 0.
        newsEntity.message_id = feedEntity.optInt("message_id");
        newsEntity.type = feedEntity.optInt("type");
        newsEntity.created = feedEntity.optInt("created");
        return newsEntity;
    }

    public String getLow_resolution() {
        return low_resolution;
    }

    public void setLow_resolution(String low_resolution) {
        this.low_resolution = low_resolution;
    }

	
}
