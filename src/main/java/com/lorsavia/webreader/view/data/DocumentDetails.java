package com.lorsavia.webreader.view.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.lorsavia.webreader.util.data.ImageSize;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MessageData;

import java.util.List;

/**
 * Full details of one issue, adding to its listing the title, page count, initial page, cover
 * size, referrers and the message shown when access is denied.
 */
public class DocumentDetails extends DocumentMetadata {

    /**
     * How readers get access to a document. A name the app does not know reads as null, so the
     * document is treated as having an unsupported login type.
     */
    public enum LOGIN_TYPE {
        NO_LOGIN,
        REFERRER_LOGIN,
        SUBSCRIBER_LOGIN,
        ECOMMERCE_INAPP_LOGIN;

        /**
         * Jackson calls this for each value, so an unknown or null name gives null instead of a
         * parse failure.
         */
        @JsonCreator
        public static LOGIN_TYPE fromName(String name) {
            for (LOGIN_TYPE type : values()) {
                // The match is exact and case-sensitive: "no_login" gives null.
                if (type.name().equals(name)) {
                    return type;
                }
            }
            // Callers must treat null as the unsupported login type.
            return null;
        }
    }

    private String title;
    /**
     * 0 until set; not checked against initialPage.
     */
    private int numPages;
    private int initialPage;
    private ImageSize coverSize;
    /**
     * Null when the reply has none; the list is stored as given.
     */
    private List<DocumentReferrer> referrers;
    private MessageData accessDeniedMsg;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getNumPages() {
        return numPages;
    }

    public void setNumPages(int numPages) {
        this.numPages = numPages;
    }

    public int getInitialPage() {
        return initialPage;
    }

    public void setInitialPage(int initialPage) {
        this.initialPage = initialPage;
    }

    public ImageSize getCoverSize() {
        return coverSize;
    }

    public void setCoverSize(ImageSize coverSize) {
        this.coverSize = coverSize;
    }

    public List<DocumentReferrer> getReferrers() {
        return referrers;
    }

    public void setReferrers(List<DocumentReferrer> referrers) {
        this.referrers = referrers;
    }

    public MessageData getAccessDeniedMsg() {
        return accessDeniedMsg;
    }

    public void setAccessDeniedMsg(MessageData accessDeniedMsg) {
        this.accessDeniedMsg = accessDeniedMsg;
    }
}
