/*
 * Fetches the summary with one blocking request, parses it with the platform DOM parser and turns
 * each article element, in document order, into an Article of a new Issue. Any failure, including
 * one bad id, yields null rather than a partial issue.
 */
package de.syritia.blaetterkatalog.android.bkapp.articleview.model;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Downloads an issue's summary XML (param: its URL) and reads its articles:
 * &lt;issue&gt;&lt;article id="1" title=".." url=".."/&gt;...&lt;/issue&gt;. The result is null when
 * the download or the XML fails.
 */
public class DownloadXmlTask extends AsyncTask<String, Void, Issue>
{
    private static final String LOG_TAG = DownloadXmlTask.class.getSimpleName();

    @Override
    protected Issue doInBackground(final String... pParams)
    {
        Issue myIssue = null;
        try
        {
            final Response myResponse = new OkHttpClient().newCall(new Request.Builder().url(pParams[0]).get().build()).execute();
            if (myResponse.isSuccessful())
            {
                final InputStream myStream = myResponse.body().byteStream();
                // getElementsByTagName searches the whole document, so article elements count at
                // any depth, not only directly under issue.
                final NodeList myNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(myStream)
                        .getElementsByTagName("article");
                // The Issue exists only after parsing succeeded; a summary without articles gives
                // an empty Issue, not null.
                myIssue = new Issue();
                for (int i = 0; i < myNodes.getLength(); i++)
                {
                    final Element myElement = (Element) myNodes.item(i);
                    final Article myArticle = new Article();
                    // A missing id attribute reads as an empty string, which Long.parseLong
                    // rejects, so the whole load fails.
                    myArticle.setId(Long.parseLong(myElement.getAttribute("id")));
                    myArticle.setTitle(myElement.getAttribute("title"));
                    myArticle.setUrl(myElement.getAttribute("url"));
                    myIssue.getArticles().add(myArticle);
                }
                myStream.close();
            }
            else
            {
                Log.e(LOG_TAG, "Summary download failed with status " + myResponse.code() + ".");
            }
        }
        catch (IOException | ParserConfigurationException | SAXException | NumberFormatException e)
        {
            Log.e(LOG_TAG, "Error reading summary: '" + e.getMessage() + "'.", e);
            // Drops an issue already filled in part, so callers see null.
            myIssue = null;
        }
        return myIssue;
    }
}
