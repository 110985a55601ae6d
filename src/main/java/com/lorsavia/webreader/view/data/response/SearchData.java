/*
 * Holds one search hit as a mutable, serializable bean of five strings, each getter returning its
 * field as the setter stored it.
 */
package com.lorsavia.webreader.view.data.response;

import java.io.Serializable;

/**
 * One search hit; documentId is kept as the text the server sends.
 */
public class SearchData implements Serializable {

    /**
     * All five fields are String and null until set, so ids are never parsed or checked for form
     * here.
     */
    private String articleId;
    private String articleTitle;
    private String blurb;
    private String documentId;
    /**
     * Only an address to the image is kept; no image data is held.
     */
    private String thumbnailUrl;

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public String getBlurb() {
        return blurb;
    }

    public void setBlurb(String blurb) {
        this.blurb = blurb;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
