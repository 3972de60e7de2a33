/*
 * Profile of another user: identity, display fields, counters and status flags, plus constants for
 * the sex and looking_for codes. Four flags are Boolean wrappers (is_mutual, is_deleted, is_new,
 * is_public), so an absent value can be told apart from false. optDeleted gives a null-free view
 * of is_deleted only. getProfileInfoString formats city and age for display, and
 * DateAccount.bindProfile copies name, counts, sex, age, city and looking_for from this class.
 */
package com.talrovik.dto;

import com.sydaro.dto.AbstractEntity;

public class User extends AbstractEntity{
    /**
     * Codes compared against sex and looking_for.
     */
    public static final int MALE = 1;
    public static final int FEMALE = 2;
    public static final int BOTH = 3;

    private long user_id;
    private String name;
    private String full_name;
    private String avatar;
    private int sex;
    private int age;
    /**
     * Starts as an empty string, but setCityName accepts null; getProfileInfoString handles both
     * cases.
     */
    private String city_name = "";
    private int liked_count;
    private int mutual_count;
    private int updated;
    /**
     * These wrapper flags stay null until set.
     */
    private Boolean is_mutual;
    private Boolean is_deleted;
    private Boolean is_new;
    private boolean is_blocked;
    private boolean is_hot;
    private boolean is_voted;
    private int instagram_id;
    private int online_status;
    private int invite_status;
    private int looking_for;
    private Boolean is_public;
    
    

    public int getLooking_for() {
        return looking_for;
    }
    
    public void setLooking_for(int looking_for) {
        this.looking_for = looking_for;
    }
    
    public boolean isBlocked() {
        return is_blocked;
     }


	public long getUserId() {
		return user_id;
	}

    public void setUserId(long user_id) {
        this.user_id = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getFullName() {
        return full_name;
    }

    public void setFullName(String full_name) {
        this.full_name = full_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getCityName() {
        return city_name;
    }

    public void setCityName(String city_name) {
        this.city_name = city_name;
    }

    public int getLikedCount() {
        return liked_count;
    }

    public void setLikedCount(int liked_count) {
        this.liked_count = liked_count;
    }

    public int getMutualCount() {
        return mutual_count;
    }

    public void setMutualCount(int mutual_count) {
        this.mutual_count = mutual_count;
    }

    public int getUpdated() {
        return updated;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }

    /**
     * Returns a Boolean that may be null. Testing it directly in a condition unboxes it and throws
     * NullPointerException when the flag is unset.
     */
    public Boolean isMutual() {
        return is_mutual;
    }

    public void setMutual(Boolean is_mutual) {
        this.is_mutual = is_mutual;
    }
    
    public int getInviteStatus() {
        return invite_status;
    }
    
    public void setInviteStatus(int invite_status) {
        this.invite_status = invite_status;
    }
    
    public int getOnlineStatus() {
        return online_status;
    }
    
    public void setOnlineStatus(int online_status) {
        this.online_status = online_status;
    }
    
    public Boolean isDeleted() {
        return is_deleted;
    }
    
    public boolean optDeleted() {
        // Maps an unset is_deleted to false.
        return is_deleted != null ? is_deleted : false;
    }

    public void setDeleted(Boolean is_deleted) {
        this.is_deleted = is_deleted;
    }

    public Boolean isNew() {
        return is_new;
    }

    public void setNew(Boolean is_new) {
        this.is_new = is_new;
    }
    
    public boolean getIs_hot() {
        return is_hot;
    }

    public void setIs_hot(boolean is_hot) {
        this.is_hot = is_hot;
    }
    
    public int getInstagram_id() {
        return instagram_id;
    }

    public void setInstagram_id(int instagram_id) {
        this.instagram_id = instagram_id;
    }
    
    public boolean getIs_voted() {
        return is_voted;
    }

    public void setIs_voted(boolean is_voted) {
        this.is_voted = is_voted;
    }

    public Boolean getIs_public() {
        return is_public;
    }

    public void setIs_public(Boolean is_public) {
        this.is_public = is_public;
    }
    
    public String getProfileInfoString() {
        // The city is added only when it is non-null and non-empty, the separator only when both
        // city and age appear, and the age only when it is above 0. For example, ("Paris", 25)
        // gives "Paris, 25 Years", ("", 25) gives "25 Years", ("Paris", 0) gives "Paris", and
        // (null, 0) gives "".
        String result = "";
        boolean cityAdded = false;
        if (city_name != null && !city_name.equals("")) {
            cityAdded = true;
            result += city_name;
        }
        
        if (cityAdded && age > 0) result += ", ";
        if (age > 0) {
            // "Years" is a fixed English suffix added directly to the string.
            result += age + " Years";
        }
        return result;
    }

    

}
