/*
 * Wish prompt with three answer choices, built from JSON by createFromJson. Answer pairs an answer
 * id with its text. Each scalar key is copied only when it is present, while the answers array is
 * read by position: index 0 becomes yes, 1 becomes notSure and 2 becomes no. A JSONException
 * anywhere makes the whole result null, so callers must handle a null Wish.
 */
package com.talrovik.dto;

import android.util.Log;

import com.talrovik.app.TalrovikApp;
import com.sydaro.dto.AbstractEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wish extends AbstractEntity{
	/**
	 * Plain holder with public fields, filled only by createFromJson.
	 */
	public static class Answer {
		public Long answer_id;
		public String answer_text;
	}
	
	
	private String name;
	private Long answer_id;
	private Long created;
	private Answer no;
	private Answer notSure;
    private Answer yes;
	private Long wish_id;
	private String wish_text;
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getAnswer_id() {
		return answer_id;
	}
	public void setAnswer_id(Long answer_id) {
		this.answer_id = answer_id;
	}
	public Long getCreated() {
		return created;
	}
	public void setCreated(Long created) {
		this.created = created;
	}
	public Answer getNo() {
		return no;
	}
	public void setNo(Answer no) {
		this.no = no;
	}
	public Answer getNotSure() {
		return notSure;
	}
	public void setNotSure(Answer notSure) {
		this.notSure = notSure;
	}
	public Answer getYes() {
		return yes;
	}
	public void setYes(Answer yes) {
		this.yes = yes;
	}
	
	public static String getJsonFieldName() { return "wishes"; }
	public Long getWish_id() {
		return wish_id;
	}
	public void setWish_id(Long wish_id) {
		this.wish_id = wish_id;
	}
	public String getWish_text() {
		return wish_text;
	}
	public void setWish_text(String wish_text) {
		this.wish_text = wish_text;
	}
	
    public static Wish createFromJson(JSONObject json){
		Wish wish = null;
		// Only JSONException is caught, so a null json argument throws NullPointerException out of
		// this method.
		try {
			wish = new Wish();
			// has() is true even when a key is present but holds a non-numeric value; getLong then
			// throws, and the wish becomes null.
			if (json.has("answer_id")) wish.setAnswer_id(json.getLong("answer_id"));
			if (json.has("wish_id")) wish.setWish_id(json.getLong("wish_id"));
			if (json.has("created")) wish.setCreated(json.getLong("created"));
			// The wish text is read from the splash_text key, not from wish_text.
			if (json.has("splash_text")) wish.setWish_text(json.getString("splash_text"));
			if (json.has("name")) wish.setName(json.getString("name"));
			// The array needs at least three objects, each with answer_id and answer_text. Fewer
			// entries or a missing key throws JSONException, which turns the whole result into
			// null, and entries after index 2 are ignored.
			if (json.has("answers")) {
				JSONArray array = json.getJSONArray("answers");
				Answer answer = new Answer();
				answer.answer_id = array.getJSONObject(0).getLong("answer_id");
				answer.answer_text = array.getJSONObject(0).getString("answer_text");
				wish.setYes(answer);
				
				answer = new Answer();
				answer.answer_id = array.getJSONObject(1).getLong("answer_id");
				answer.answer_text = array.getJSONObject(1).getString("answer_text");
				wish.setNotSure(answer);
				
				answer = new Answer();
				answer.answer_id = array.getJSONObject(2).getLong("answer_id");
				answer.answer_text = array.getJSONObject(2).getString("answer_text");
				wish.setNo(answer);
							
			}
        } catch (JSONException e) {
            Log.e(TalrovikApp.getAppName() + "/" + Wish.class.getName(), e.getMessage());
            // Discards any fields already copied, so a caller never receives a half-filled wish.
            wish = null;
        }
		return wish;
	}

}
