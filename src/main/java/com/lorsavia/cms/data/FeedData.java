/*
 * Serializable holder for a feed's title and its article list, with plain getters and setters;
 * both stay null until set, and the list is returned as stored.
 */
package com.lorsavia.cms.data;

import java.io.Serializable;
import java.util.List;

/**
 * A feed: its title and the articles in it.
 */
public class FeedData implements Serializable
{
    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public List<ArticleData> getArticles()
    {
        return articles;
    }

    public void setArticles(List<ArticleData> articles)
    {
        this.articles = articles;
    }

    private String title;
    private List<ArticleData> articles;
}
