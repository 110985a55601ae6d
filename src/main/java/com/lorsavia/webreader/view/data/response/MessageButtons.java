package com.lorsavia.webreader.view.data.response;

import java.io.Serializable;

/**
 * A button of a message dialog: its text and the link it opens.
 */
public class MessageButtons implements Serializable {

    private String text;
    /**
     * Null until set; kept as text and not checked as a link.
     */
    private String link;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
