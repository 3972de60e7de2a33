/*
 * Photo entity that also travels between Android components as a Parcelable. writeToParcel and the
 * private parcel constructor handle the same fields in the same order, and CREATOR is how Android
 * rebuilds an instance from a parcel. getLikeability reports the score rounded to the nearest ten.
 * equals matches two photos by media_id when both have one, and by category_id when neither does.
 */
package com.talrovik.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.sydaro.dto.AbstractEntity;

public class Photo extends AbstractEntity implements Parcelable{
    
    public static String getJsonFieldName() { return "photos"; }
    
    private String media_id;           
    private String standard_resolution;
    private String thumbnail;     
    private String low_resolution;
    private long photo_id;   
    private boolean is_liked;
    private String media_url;
    private int likeability;
    private int likes_count;
    private long user_id;
    private int category_id;
    private String category_name;
    
    public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public int getLikeability() {
        // Scores below 10 report 0, and in that case the stored field is left unchanged.
        if (likeability < 10) {
            return 0;
        }
        // Dividing by 10f keeps the fraction so that Math.round can round half up: 47 gives 4.7,
        // then 5, then 50, and 44 gives 40. The rounded value is written back into the field, so a
        // later writeToParcel sends the rounded number.
        likeability = Math.round(likeability / 10f) * 10;
        return likeability;
    }

    public void setLikeability(int likeability) {
        this.likeability = likeability;
    }

    public int getLikesCount() {
        return likes_count;
    }

    public void setLikesCount(int likes_count) {
        this.likes_count = likes_count;
    }

    public String getMedia_url() {
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

    public String getMedia_id() {
        return media_id;
    }

    public void setMedia_id(String media_id) {
        this.media_id = media_id;
    }

    public String getStandard_resolution() {
        return standard_resolution;
    }

    public void setStandard_resolution(String standard_resolution) {
        this.standard_resolution = standard_resolution;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getLow_resolution() {
        return low_resolution;
    }

    public void setLow_resolution(String low_resolution) {
        this.low_resolution = low_resolution;
    }

    public long getPhoto_id() {
        return photo_id;
    }

    public void setPhoto_id(long photo_id) {
        this.photo_id = photo_id;
    }

    public boolean getIs_liked() {
        return is_liked;
    }

    public void setIs_liked(boolean liked) {
        this.is_liked = liked;
    }

    
    public int getCategory_id() {
        return category_id;
    }
    
    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }
    
    public String getCategory_name() {
        return category_name;
    }
    
    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }



    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only strings and numbers, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order is a contract with the constructor at 746. A new field must go in the
        // same position in both, or every later field is read into the wrong member.
        parcel.writeString(media_id);
        parcel.writeString(standard_resolution);
        parcel.writeString(thumbnail);
        parcel.writeString(low_resolution);
        parcel.writeLong(photo_id);
        // The boolean travels as 1 or 0, and the reading side treats only 1 as true.
        parcel.writeInt(is_liked ? 1 : 0);
        parcel.writeString(media_url);
        parcel.writeInt(likeability);
        parcel.writeInt(likes_count);
        parcel.writeLong(user_id);
        parcel.writeInt(category_id);
        parcel.writeString(category_name);
    }
    
    public static final Parcelable.Creator<Photo> CREATOR
        = new Parcelable.Creator<Photo>() {
        public Photo createFromParcel(android.os.Parcel parcel) {
            return new Photo(parcel);
        }
    
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
    
    /**
     * Ordinary code creates photos with this public constructor, while the parcel constructor
     * stays private and is reached only through CREATOR.
     */
    public Photo() {}
    private Photo(android.os.Parcel parcel) {
        media_id = parcel.readString();
        standard_resolution = parcel.readString();
        thumbnail = parcel.readString();
        low_resolution = parcel.readString();
        photo_id = parcel.readLong();
        is_liked = parcel.readInt() == 1;
        media_url = parcel.readString();
        likeability = parcel.readInt();
        likes_count = parcel.readInt();
        user_id = parcel.readLong();
        category_id = parcel.readInt();
        category_name = parcel.readString();
    }
    
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // When both media_id values are set, equality is string equality. When both are null, the
        // photos are equal only if their category_id values match; for example, two null-id photos
        // in category 3 are equal. When only one media_id is null, the result is false.
        if (o != null && o instanceof Photo) {
            Photo other = (Photo)o;
            if (media_id != null && other.getMedia_id() != null) {
                result = media_id.equals(other.getMedia_id());
            } else if (media_id == null && other.getMedia_id() == null && category_id == other.getCategory_id()) {
                result = true;
            }
        }
        return result;
    }
    
}
