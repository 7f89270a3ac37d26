package de.syritia.blaetterkatalog.android.bkapp.ad.model;

import android.os.AsyncTask;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.syritia.blaetterkatalog.android.bkapp.ad.controller.IAdModule;
import de.syritia.blaetterkatalog.android.bkapp.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The object representation of an Ad-Plist-file.
 */
public class AdPlist {

	/**
	 * Also used as the top-level key in toString.
	 */
	private static final String LOG_TAG = "AdPlist";

	/**
	 * These defaults remain when a key is absent. A plist without a version counts as 0, so any
	 * remote plist with version 1 or higher is treated as newer.
	 */
	private int mVersion = 0;
	private String mType = null;
	private String mLink = null;
	private String mAdGraphic = null;
	private String mUrl = null;
	private String mData = null;

	/**
	 * Marks, if this instance of the Ad-Plist was loaded from a local resource or remote.
	 */
	private boolean mLocal;

	/**
	 * Creates new AdPlist.
	 * The new instance is initialized only with default values. To fill the fields,
	 * use one of the available create-methods, which load parameters from a source.
	 *
	 * IMPORTANT: Don't change to public! Parameter must be set through one of the create-methods,
	 * which load parameters from remote or local source.
	 */
	private AdPlist() { }

	/**
	 * Creates an AdPlist from a passed Source.<br>
	 * If the source is a local path, the plist is loaded from this path.<br>
	 * If the source is a remote location or empty, the cached plist is loaded from the cache directory and
	 * the remote one is loaded from the remote location.<br>
	 * If the remote plist is available and there is no cached one or the remote version is newer, the remote
	 * plist is persisted and used, otherwise the cached one.<br>
	 * In case of no plist was found, <code>null</code> is returned.
	 *
	 * @param pAdModule
	 * 			The module providing the cache path and persisting the plist. May be <code>null</code>.
	 * @param pSource
	 * 			The source URL/path to a XML-file containing the advertisement-information.
	 * @return AdPlist-Object
	 */
	public static AdPlist createFromSource(IAdModule pAdModule, String pSource) {
		// Any non-blank source not starting with "http" is treated as a file path. A null or blank
		// source takes the remote branch, which then only reads the cache.
		AdPlist myResult = null;
		AdPlist myPlistRemote;
		AdPlist myPlistLocal = null;

		if (pSource != null && ! "".equals(pSource.trim()) && ! pSource.startsWith("http")) {
			Log.i(LOG_TAG, "Initiating Ad-Plist from local resource: '" + pSource + "'.");
			myResult = createFromLocalSource(pSource);
		} else {
			Log.i(LOG_TAG, "Initiating Ad-Plist from remote resource: '" + pSource + "'.");
			myPlistRemote = null;
			if (pAdModule != null) {
				// The cached plist is read first so its version can be compared with the remote
				// one.
				myPlistLocal = createFromLocalSource(pAdModule.getAdPlistCachePath());
			}

			try {
				if (pSource != null && ! "".equals(pSource.trim())) {
					myPlistRemote = createFromRemoteSource(pSource);
				} else {
					Log.d(LOG_TAG, "Source is empty");
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error loading Ad-Plist from remote source occured: '" + e.getMessage() + "'.", e);
				myPlistRemote = null;
			}

			// Compare versions and persist, if necessary.
			// Persist and return remote, if no local plist exists.
			if (myPlistLocal == null && myPlistRemote != null
					// or both loaded and the remote version is newer
					|| (myPlistLocal != null) && (myPlistRemote != null) && (myPlistLocal.getVersion() < myPlistRemote.getVersion())) {

				// persist remote ad-plist
				// Caching...
				if (pAdModule != null) {
					// The remote plist wins only when there is no cache or its version is strictly
					// higher. For example, cache 3 and remote 4 returns the remote plist; cache 4
					// and remote 4 keeps the cache. The result of persisting is ignored, so the
					// remote plist is returned even if saving failed.
					pAdModule.persistAdPlist(myPlistRemote);
				}
				myResult = myPlistRemote;
			} else if (myPlistLocal != null) {
				// The cache is the fallback when the remote load failed or was not newer. With
				// neither available the method returns null.
				myResult = myPlistLocal;
			}
		}

		return myResult;
	}

	/**
	 * Returns null for a blank path, a missing file or an unreadable plist. A successful result is
	 * marked as local.
	 */
	private static AdPlist createFromLocalSource(String pLocalSource) {
		AdPlist myResult = null;

		if (pLocalSource != null && ! "".equals(pLocalSource.trim())) {
			File myPlistFile = new File(pLocalSource);
			FileInputStream fis = null;
			if (myPlistFile.exists()) {
				// try to load plist from file
				try {
					fis = new FileInputStream(myPlistFile);
					myResult = createFromInputStream(fis);
					if (myResult != null) {
						myResult.setLocal(true);
					}
				} catch (IOException e) {
					Log.e(LOG_TAG, "Error parsing Ad-Plist from local source: '" + e.getMessage() + "'.", e);
				} finally {
					IOUtil.close(fis);
				}
			} else {
				Log.d(LOG_TAG, "Local Ad-Plist does not exist: " + pLocalSource);
			}
		} else {
			Log.i(LOG_TAG, "source path is empty");
		}

		return myResult;
	}

	/**
	 * execute(...).get() waits for the background request, so this method blocks its caller until
	 * a stream is returned or the request fails.
	 */
	private static AdPlist createFromRemoteSource(String pRemoteSource) throws IOException {
		AdPlist myResult = null;

		if (pRemoteSource != null && ! "".equals(pRemoteSource.trim())) {
			InputStream is = null;

			try {
				is = new AsyncTask<String, Integer, InputStream>() {

					@Override
					protected InputStream doInBackground(String... pParams) {
						InputStream myResult;

						try {
							OkHttpClient myClient = new OkHttpClient();
							Request myRequest = new Request.Builder().url(pParams[0]).get().build();
							Response myResponse = myClient.newCall(myRequest).execute();
							myResult = myResponse.body().byteStream();
						} catch (IOException e) {
							// A failed request yields a null stream, which makes the outer method
							// return null instead of throwing.
							Log.e(LOG_TAG, "IOException loading the Ad-Plist: '" + e.getMessage() + "'.");
							myResult = null;
						}

						return myResult;
					}

				}.execute(pRemoteSource).get();
				if (is != null) {
					myResult = createFromInputStream(is);
					if (myResult != null) {
						myResult.setLocal(false);
					}
					is.close();
				}
			} catch (InterruptedException e) {
				Log.e(LOG_TAG, "Loading of Ad-Plist interrupted: '" + e.getMessage() + "'.");
			} catch (ExecutionException e) {
				Log.e(LOG_TAG, "Error executing load of remote Ad-Plist: '" + e.getMessage() + "'.", e);
			} finally {
				IOUtil.close(is);
			}
		} else {
			Log.i(LOG_TAG, "source path is empty");
		}

		return myResult;
	}

	/**
	 * Keys missing from the plist keep the field defaults. Format and parse errors return null,
	 * while an IOException from reading propagates to the caller.
	 */
	private static AdPlist createFromInputStream(InputStream pIs) throws IOException {
		AdPlist myResult;

		if (pIs == null) {
			Log.w(LOG_TAG, "InputStream is null");
			myResult = null;
		} else {
			// use some default, if parameter not found
			myResult = new AdPlist();
			try {
				NSDictionary myRootDict = (NSDictionary) PropertyListParser.parse(pIs);
				NSString myValue;

				if (myRootDict.containsKey("version")) {
					myValue = (NSString) myRootDict.get("version");
					myResult.setVersion(Integer.parseInt(myValue.getContent()));
				}
				if (myRootDict.containsKey("type")) {
					myValue = (NSString) myRootDict.get("type");
					myResult.setType(myValue.getContent());
				}
				if (myRootDict.containsKey("link")) {
					myValue = (NSString) myRootDict.get("link");
					myResult.setLink(myValue.getContent());
				}
				if (myRootDict.containsKey("ad-graphic")) {
					myValue = (NSString) myRootDict.get("ad-graphic");
					myResult.setAdGraphic(myValue.getContent());
				}
				if (myRootDict.containsKey("url")) {
					myValue = (NSString) myRootDict.get("url");
					myResult.setUrl(myValue.getContent());
				}
				if (myRootDict.containsKey("data")) {
					myValue = (NSString) myRootDict.get("data");
					myResult.setData(myValue.getContent());
				}
			} catch (PropertyListFormatException e) {
				myResult = null;
				Log.e(LOG_TAG, "FormatException paring Ad-Plist: '" + e.getMessage());
			} catch (ParseException e) {
				myResult = null;
				Log.e(LOG_TAG, "ParseException parsing Ad-Plist: '" + e.getMessage());
			} catch (ParserConfigurationException e) {
				myResult = null;
				Log.e(LOG_TAG, "ParserConfigurationException parsing Ad-Plist: '" + e.getMessage());
			} catch (SAXException e) {
				myResult = null;
				Log.e(LOG_TAG, "SAXException parsing Ad-Plist: '" + e.getMessage());
			}
		}

		return myResult;
	}

	public boolean isLocal() {
		return mLocal;
	}

	/**
	 * isLocal decides in AdModule whether the ad ZIP is downloaded.
	 */
	public void setLocal(boolean pLocal) {
		mLocal = pLocal;
	}

	public int getVersion() {
		return mVersion;
	}

	public void setVersion(int pVersion) {
		mVersion = pVersion;
	}

	public String getType() {
		return mType;
	}

	public void setType(String pType) {
		mType = pType;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String pLink) {
		mLink = pLink;
	}

	public String getAdGraphic() {
		return mAdGraphic;
	}

	public void setAdGraphic(String pAdGraphic) {
		mAdGraphic = pAdGraphic;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String pUrl) {
		mUrl = pUrl;
	}

	public String getData() {
		return mData;
	}

	public void setData(String pData) {
		mData = pData;
	}

	@Override
	public String toString() {
		String myObjString;

		// Produces JSON-like text, for example {"AdPlist": {"version": 3, "type": "null", ...}}.
		// Null fields appear as the quoted text "null".
		myObjString = "{\n\t\"" + LOG_TAG + "\": {\n";
		myObjString += "\t\t\"version\": " + getVersion() + ",\n";
		myObjString += "\t\t\"type\": \"" + getType() + "\",\n";
		myObjString += "\t\t\"link\": \"" + getLink() + "\",\n";
		myObjString += "\t\t\"ad-graphic\": \"" + getAdGraphic() + "\",\n";
		myObjString += "\t\t\"url\": \"" + getUrl() + "\",\n";
		myObjString += "\t\t\"data\": \"" + getData() + "\"\n";
		myObjString += "\t}\n}";

		return myObjString;
	}

}
