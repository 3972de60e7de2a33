package com.talrovik.dto;

import com.sydaro.dto.AbstractEntity;

/** A friend's answer to one of the user's secret wishes (GET v3/answers/). answer_type 0: not answered yet. */
public class Answer extends AbstractEntity {
    private String wish_text;
    private String name;
    private String avatar;
    private int answer_type;
    private String answer_text = "";
    private boolean read;

    public static String getJsonFieldName() { return "answers"; }

    public String getWish_text() {
        return wish_text;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getAnswer_type() {
        return answer_type;
    }

    public String getAnswer_text() {
        return answer_text;
    }

    public boolean isRead() {
        return read;
    }
}
