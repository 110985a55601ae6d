package com.lorsavia.webreader.view.data.response;

import java.util.List;

/**
 * Reply holding the pages of a document, ordered by page number.
 */
public class PagesMetadata extends WSBase {

    /**
     * No default list: a reply without pages leaves this null.
     */
    private List<PageMetadata> pages;

    public List<PageMetadata> getPages() {
        return pages;
    }

    public void setPages(List<PageMetadata> pages) {
        this.pages = pages;
    }
}
