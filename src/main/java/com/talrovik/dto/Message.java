/*
 * Chat message entity whose identity is its text plus localId, and whose natural order puts larger
 * localId first. equals and hashCode agree because both use getMessage() together with localId.
 */
package com.talrovik.dto;

import com.sydaro.dto.AbstractEntity;

public class Message extends AbstractEntity implements Comparable<Message>{
    private String message;
    private long user_id;
    private boolean incoming;
    /**
     * A wrapper type, so it can stay null when no message_id has been set.
     */
    private Long message_id;
    private long created;
    private int status;
    private int new_count;
    private long localId;
    
    public int getNew_count() {
        return new_count;
    }

    public void setNew_count(int new_count) {
        this.new_count = new_count;
    }
    
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof Message) {
            Message another = (Message)o;
            // getMessage() turns null text into "", so a message with null text equals one with
            // empty text when their localId values match.
            result = getMessage().equals(another.getMessage()) && (localId == another.getLocalId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The long localId is folded the same way Long.hashCode folds it, by XORing its high and
        // low 32 bits.
        return getMessage().hashCode() * 31 + (int) (localId ^ (localId >>> 32));
    }

    public String getMessage() {
        return message != null ? message : "";
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getUser_id() {
        return user_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }
    
    public static String getJsonFieldName() { return "messages"; }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public Long getMessage_id() {
        return message_id;
    }

    public void setMessage_id(Long message_id) {
        this.message_id = message_id;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int compareTo(Message o) {
        // The operands are reversed to give descending order. With this.localId 5 and o's localId
        // 9, the result is 4, which is positive, so 5 sorts after 9.
        return (int)(o.getLocalId() - this.localId);
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

}
