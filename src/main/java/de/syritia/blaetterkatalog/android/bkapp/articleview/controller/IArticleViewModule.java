package de.syritia.blaetterkatalog.android.bkapp.articleview.controller;

import de.syritia.blaetterkatalog.android.bkapp.articleview.view.ArticleViewFragment;

/**
 * Provides the article view.
 */
public interface IArticleViewModule
{
    /**
     * The article view standing on the article; with a summary URL and an id above zero it pages
     * through all articles of the summary's issue.
     */
    ArticleViewFragment provideArticleViewFragment(String pArticleUrl, long pArticleId, String pSummaryUrl);
}
