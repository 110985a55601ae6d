/*
 * Carries one message from a web service reply as a mutable, serializable bean: plain getters and
 * setters over an id, a view count, the text, an address and its buttons, with no checks or
 * defaults.
 */
package com.lorsavia.webreader.view.data.response;

import java.io.Serializable;
import java.util.List;

/**
 * A message shown as a dialog at most numberViews times, with its buttons.
 */
public class MessageData implements Serializable {

    private int messageId;
    /**
     * Stored as given and 0 until set; no range is checked here.
     */
    private int numberViews;
    private String message;
    private String url;
    /**
     * Stored and returned as the same reference, and null until set.
     */
    private List<MessageButtons> buttons;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getNumberViews() {
        return numberViews;
    }

    public void setNumberViews(int numberViews) {
        this.numberViews = numberViews;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<MessageButtons> getButtons() {
        return buttons;
    }

    public void setButtons(List<MessageButtons> buttons) {
        this.buttons = buttons;
    }
}
