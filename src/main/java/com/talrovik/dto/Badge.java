/*
 * Data holder for an achievement badge, filled from the "badges" array of a reply by Response's
 * reflection mapper, which matches JSON keys to these field names. Its three image URLs of
 * different sizes let the splash dialog pick one by screen width. name and sharing_text start as
 * empty strings, so when their keys are missing from the JSON they stay non-null.
 */
package com.talrovik.dto;

import com.sydaro.dto.AbstractEntity;

public class Badge extends AbstractEntity {
    /**
     * Field names must match the JSON keys exactly; renaming a field stops it from being filled.
     */
    private int achieve_id;
    private String name = "";
    private String message;
    private String description;
    private String img_small;
    private String img_standard;
    private String img_big;
    private boolean active;
    private boolean read;
    private int type;
    private String sharing_text = "";

    /**
     * Declared here so parseJSON reads the "badges" array instead of the default "items".
     */
    public static String getJsonFieldName() { return "badges"; }

    public int getAchieve_id() {
        return achieve_id;
    }

    public void setAchieve_id(int achieve_id) {
        this.achieve_id = achieve_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImg_small() {
        return img_small;
    }

    public void setImg_small(String img_small) {
        this.img_small = img_small;
    }

    public String getImg_standard() {
        return img_standard;
    }

    public void setImg_standard(String img_standard) {
        this.img_standard = img_standard;
    }

    public String getImg_big() {
        return img_big;
    }

    public void setImg_big(String img_big) {
        this.img_big = img_big;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSharing_text() {
        return sharing_text;
    }

    public void setSharing_text(String sharing_text) {
        this.sharing_text = sharing_text;
    }
}
