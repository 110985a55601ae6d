package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.FeedData;

import java.util.LinkedList;

/**
 * Reply holding the feeds, built by the feed handler from the parsed list.
 */
public class FeedMetadata extends WSBase {

    /**
     * Concrete LinkedList type; null until set, not an empty list.
     */
    private LinkedList<FeedData> feeds;

    public LinkedList<FeedData> getFeeds() {
        return feeds;
    }

    public void setFeeds(LinkedList<FeedData> feeds) {
        this.feeds = feeds;
    }
}
