/*
 * Serializable holder for a featured article's title, which stays null until setTitle is called.
 */
package com.lorsavia.webreader.view.data;

import java.io.Serializable;

/**
 * An article featured by the navigator.
 */
public class FeaturedArticle implements Serializable {

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
