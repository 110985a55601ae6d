package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.ArticleData;

import java.util.LinkedList;

/**
 * Reply holding the articles of a document, built by the article handler from the parsed list.
 */
public class ArticlesMetadata extends WSBase {

    /**
     * Declared as LinkedList, not List, so the setter takes only that type; null until set.
     */
    private LinkedList<ArticleData> articles;

    public LinkedList<ArticleData> getArticles() {
        return articles;
    }

    public void setArticles(LinkedList<ArticleData> articles) {
        this.articles = articles;
    }
}
