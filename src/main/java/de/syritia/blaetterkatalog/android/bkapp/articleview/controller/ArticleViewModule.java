/*
 * Builds article views: each call returns a new ArticleViewFragment tagged "articleview" and
 * carrying the start article's URL, its id and the summary URL, all set before the fragment is
 * handed out.
 */
package de.syritia.blaetterkatalog.android.bkapp.articleview.controller;

import de.syritia.blaetterkatalog.android.bkapp.app.exception.ModuleInitException;
import de.syritia.blaetterkatalog.android.bkapp.articleview.view.ArticleViewFragment;

/**
 * Module for the article view.
 */
public class ArticleViewModule implements IArticleViewModule
{
    /**
     * Needs no dependencies; nothing here throws.
     */
    public ArticleViewModule() throws ModuleInitException
    {
    }

    @Override
    public ArticleViewFragment provideArticleViewFragment(final String pArticleUrl, final long pArticleId, final String pSummaryUrl)
    {
        final ArticleViewFragment myFragment = new ArticleViewFragment();
        myFragment.setFragmentTag("articleview");
        myFragment.setInitialArticleUrl(pArticleUrl);
        myFragment.setInitialArticleId(pArticleId);
        myFragment.setInitialSummaryUrl(pSummaryUrl);
        return myFragment;
    }
}
