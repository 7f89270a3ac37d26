package de.syritia.blaetterkatalog.android.bkapp.articleview.model;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import de.syritia.blaetterkatalog.android.bkapp.articleview.view.ArticleViewSlideFragment;

import java.util.List;

/**
 * One ArticleViewSlideFragment per article.
 */
public class ArticleViewSlidePagerAdapter extends FragmentPagerAdapter
{
    private final List<Article> mArticles;
    private final ArticleViewSlideFragment[] mSlideFragments;

    public ArticleViewSlidePagerAdapter(final FragmentManager pFragmentManager, final List<Article> pArticles)
    {
        super(pFragmentManager);
        mArticles = pArticles;
        mSlideFragments = new ArticleViewSlideFragment[pArticles.size()];
    }

    @Override
    public Fragment getItem(final int pPosition)
    {
        return ArticleViewSlideFragment.newInstance(mArticles.get(pPosition).getUrl());
    }

    @Override
    public Object instantiateItem(final ViewGroup pContainer, final int pPosition)
    {
        // The fragment manager may hand back an existing fragment instead of getItem's.
        final ArticleViewSlideFragment myFragment = (ArticleViewSlideFragment) super.instantiateItem(pContainer, pPosition);
        mSlideFragments[pPosition] = myFragment;
        return myFragment;
    }

    @Override
    public int getCount()
    {
        return mArticles.size();
    }

    @Override
    public CharSequence getPageTitle(final int pPosition)
    {
        return mArticles.get(pPosition).getTitle();
    }

    /**
     * The slide fragment of the position, or null while the pager hasn't made it.
     */
    public ArticleViewSlideFragment getSlideFragmentAtPosition(final int pPosition)
    {
        return (pPosition >= 0 && pPosition < mSlideFragments.length) ? mSlideFragments[pPosition] : null;
    }

    /**
     * The position of the article with this id, or 0 when there is none.
     */
    public int getItemPosition(final long pArticleId)
    {
        for (int i = 0; i < mArticles.size(); i++)
        {
            if (mArticles.get(i).getId() == pArticleId)
            {
                return i;
            }
        }
        return 0;
    }
}
