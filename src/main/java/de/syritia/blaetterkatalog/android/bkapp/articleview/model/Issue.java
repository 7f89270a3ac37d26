package de.syritia.blaetterkatalog.android.bkapp.articleview.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An issue: its articles in summary order.
 */
public class Issue
{
    private final List<Article> mArticles = new ArrayList<Article>();

    public List<Article> getArticles()
    {
        return mArticles;
    }
}
