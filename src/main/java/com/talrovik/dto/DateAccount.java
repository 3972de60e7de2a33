/*
 * Holds the signed-in user's own profile as a subclass of Account, mirrored to and from the
 * parent's sharedPreferences. The constructor calls reload, which reads each field with a default
 * value. save writes the fields back, and bindProfile copies a User into them and then saves.
 * isAuthorized ignores these fields and checks only the stored session keys.
 */
package com.talrovik.dto;

import com.sydaro.dto.Account;

public class DateAccount extends Account {
    private String fullName;
    private String avatar;
    private String userName;
	private int fansCount;
    private int mutualCount;
    private String cityName;
    private int sex;
    /**
     * Field initializers run before the constructor body, so reload replaces this value with the
     * stored one. reload's own default is also 21, so the two defaults must change together.
     */
    private int age = 21;
    private int orientation;
    
    public DateAccount() {
        reload();
    }
    
    public String getCityName() {
        return cityName;
    }
    
    public void setCityName(String city) {
        this.cityName = city;
    }
    
    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
    
    public int getAge() {
        return age;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getFansCount() {
        return fansCount;
    }

    public void setFansCount(int fansCount) {
        this.fansCount = fansCount;
    }

    public int getMutualCount() {
        return mutualCount;
    }

    public void setMutualCount(int mutualCount) {
        this.mutualCount = mutualCount;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
    public boolean isAuthorized() {
        // Returns true only when all three keys are present: a missing session_id or token reads
        // as null, and a missing userId reads as -1, either of which fails the check.
        String sessionId = sharedPreferences.getString("session_id", null);
        long userId = sharedPreferences.getLong("userId", -1);
        String access_token = sharedPreferences.getString("token", null);
        
        return (access_token != null && sessionId != null && userId != -1);
    }
	
    @Override
    public void reload() {
        // The parent's state is reloaded before this class reads its own keys.
        super.reload();
        
        // The stored key is instagramName even though it holds fullName; save uses the same key,
        // so renaming it means changing both places.
        fullName = sharedPreferences.getString("instagramName", "");
        avatar = sharedPreferences.getString("avatar", "");
		userName = sharedPreferences.getString("userName", "");
        mutualCount = sharedPreferences.getInt("mutual", 0);
        fansCount = sharedPreferences.getInt("fans", 0);
        // The default sex of 1 equals User.MALE, and the default orientation of 3 equals
        // User.BOTH.
        sex = sharedPreferences.getInt("sex", 1);
        age = sharedPreferences.getInt("user_age", 21);
        orientation = sharedPreferences.getInt("orientation", 3);
        cityName = sharedPreferences.getString("city_name", "");
    }
    
    public void save() {
        // commit writes synchronously and returns whether it succeeded, but that result is ignored
        // here. Each key must match the one that reload reads.
        sharedPreferences
            .edit()
            .putString("instagramName", getFullName())
            .putString("avatar", getAvatar())
            .putString("userName", getUserName())
            .putInt("fans", getFansCount())
            .putInt("mutual", getMutualCount())
            .putInt("sex", getSex())
            .putInt("user_age", getAge())
            .putString("city_name", getCityName())
            .putInt("orientation", getOrientation())
            .commit();
    }

    public void setAge(int age) {
        this.age = age;
    }
    
    /**
     * Fans come from getLikedCount and orientation from getLooking_for. The closing save persists
     * every copied value at once.
     */
    public void bindProfile(User profile) {
        setFullName(profile.getFullName());
        setAvatar(profile.getAvatar());
        setUserName(profile.getName());
        setFansCount(profile.getLikedCount());
        setMutualCount(profile.getMutualCount());
        setSex(profile.getSex());
        setAge(profile.getAge());
        setCityName(profile.getCityName());
        setOrientation(profile.getLooking_for());
        save();
    }
}
