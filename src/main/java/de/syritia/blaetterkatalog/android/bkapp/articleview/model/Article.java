/*
 * Holds one article as DownloadXmlTask reads it from the summary XML.
 */
package de.syritia.blaetterkatalog.android.bkapp.articleview.model;

/**
 * One article of an issue: its id, title and page URL.
 */
public class Article
{
    /**
     * Stays -1 until setId is called; the pager adapter matches articles by this id.
     */
    private long mId = -1;
    private String mTitle;
    private String mUrl;

    public long getId()
    {
        return mId;
    }

    public void setId(final long pId)
    {
        mId = pId;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(final String pTitle)
    {
        mTitle = pTitle;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public void setUrl(final String pUrl)
    {
        mUrl = pUrl;
    }
}
