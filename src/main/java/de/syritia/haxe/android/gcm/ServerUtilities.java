/*
 * Registers and unregisters a GCM device token with a backend through an HTTP form POST. register
 * and unregister build the same parameters from the settings and localization modules. Each
 * returns early when either module or the current display language is null. register retries with
 * a doubling, jittered backoff and returns a boolean; unregister tries once and ignores failure.
 * After a successful POST, each one records the server state through GCMRegistrar.
 */
package de.syritia.haxe.android.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;

final public class ServerUtilities 
{
	private static final boolean debug = false;
	
	private static final String TAG = ServerUtilities.class.getSimpleName();
    private static final String REQUEST_PARAM_PLATFORM = "pf";
    private static final String REQUEST_PARAM_PLATFORM_VALUE = "adr";
    private static final String REQUEST_PARAM_LANGUAGE = "language";
    private static final String REQUEST_PARAM_MANDATOR = "mandatorName";
    private static final String REQUEST_PARAM_UDID = "udid";
    private static final String REQUEST_PARAM_TOKEN = "deviceToken";

    /**
     * At most five POSTs, so register sleeps at most four times between them.
     */
    private static final int MAX_ATTEMPTS = 5;
	/**
	 * Starting delay; register adds 0 to 999 ms of jitter and doubles the delay after each
	 * failure.
	 */
	private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();
	
    /**
     * Uses the current display language, as the three-argument form does with a null language.
     */
    public static boolean register(final Context pContext, final String pRegId) {
    	return register(pContext, pRegId, null);
    }
    
    /**
     * Returns true once a POST got HTTP 200 and GCMRegistrar is marked registered. It returns
     * false when a module or the display language is missing, all attempts fail or the sleep is
     * interrupted. An invalid register URL throws IllegalArgumentException, which the loop does
     * not catch.
     */
    public static boolean register(final Context context, final String regId, final String pEnforceLanguage) 
    {
    	final AppModule myAppModule = AppModule.getInstance();
    	final ISettingsModule mySettingsModule = myAppModule.provideSettingsModule();
    	final ILocalizationModule myLocalizationModule = myAppModule.provideLocalizationModule();
    	
    	//do nothing if no settings or I18n module is not available
    	if ((mySettingsModule==null) || (myLocalizationModule==null) || (myLocalizationModule.getCurrentDisplayLanguage()==null)) {
        	Log.i(TAG, "registering device failed");
    		return false;
    	}
    	
        Map<String, String> params = new HashMap<String, String>();

        params.put(REQUEST_PARAM_TOKEN, regId);
        // A null setting is still sent, because post writes it as the text null.
        params.put(REQUEST_PARAM_MANDATOR, mySettingsModule.getSetting("gcm.server.mandator"));
        
        //using the language to be enforced for the current registry process to avoid sending registries of different languages for the same device token for example while switching language
        if (pEnforceLanguage!=null) {
        	// Danish goes out as dk instead of da; other codes are sent unchanged.
        	if (pEnforceLanguage.equals("da")) {
                params.put(REQUEST_PARAM_LANGUAGE, "dk");
        	} else {
                params.put(REQUEST_PARAM_LANGUAGE, pEnforceLanguage);
        	}
        } else {
	        // Without an enforced language, the current display language is used, with the same da
	        // to dk mapping.
	        final String myLanguage = myLocalizationModule.getCurrentDisplayLanguage().getIdentifier();
	        if (myLanguage.equals("da")) {
	            params.put(REQUEST_PARAM_LANGUAGE, "dk");            	
	        } else {
		        params.put(REQUEST_PARAM_LANGUAGE, myLocalizationModule.getCurrentDisplayLanguage().getIdentifier());
	        }
        }

        params.put(REQUEST_PARAM_PLATFORM, REQUEST_PARAM_PLATFORM_VALUE);
        params.put(REQUEST_PARAM_UDID, mySettingsModule.getSetting("bkudid"));

        // Example: a jitter of 500 gives sleeps of 2500, 5000, 10000 and 20000 ms after failed
        // attempts 1 to 4, 37.5 s in all.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
        	Log.d(TAG, "Attempt #" + i + " to register");
            
        	try {
                // The URL is reread from settings on each attempt. post blocks until the
                // background POST ends and throws IOException when it failed, which leads to a
                // retry.
                post(myAppModule.provideSettingsModule().getSetting("gcm.server.register.url"), params);
                GCMRegistrar.setRegisteredOnServer(context, true);
                return true;
            } catch (IOException e) {

            	Log.e(TAG, "Failed to register on attempt " + i, e);

                // No sleep after the last attempt; false is returned after the loop.
                if (i == MAX_ATTEMPTS) {
                    break;
                }

                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Restores the interrupt flag for the caller and stops retrying.
                    Thread.currentThread().interrupt();
                    return false;
                }

                backoff *= 2;
            }
        }
        
        Log.i(TAG, "registering device failed");
        
    	return false;
    }

    public static void unregister(final Context pContext, final String pRegId) {
    	unregister(pContext, pRegId, null);
    }
    
    /**
     * Sends one POST to the unregister URL with the same parameters as register; on HTTP 200 the
     * device is marked unregistered. A missing module or a failed POST ends silently, so the
     * caller is never told.
     */
    public static void unregister(final Context context, final String regId, final String pEnforceLanguage) {
    	final AppModule myAppModule = AppModule.getInstance();
    	final ISettingsModule mySettingsModule = myAppModule.provideSettingsModule();
    	final ILocalizationModule myLocalizationModule = myAppModule.provideLocalizationModule();
    	
    	//do nothing if no settings or I18n module is not available
    	if ((mySettingsModule==null) || (myLocalizationModule==null) || (myLocalizationModule.getCurrentDisplayLanguage()==null)) {
    		return;
    	}
    	
        Map<String, String> params = new HashMap<String, String>();
        
        params.put(REQUEST_PARAM_TOKEN, regId);
        params.put(REQUEST_PARAM_MANDATOR, mySettingsModule.getSetting("gcm.server.mandator"));
        
        //using the language to be enforced for the current registry process to avoid sending registries of different languages for the same device token for example while switching language
        if (pEnforceLanguage!=null) {
        	if (pEnforceLanguage.equals("da")) {
                params.put(REQUEST_PARAM_LANGUAGE, "dk");
        	} else {
                params.put(REQUEST_PARAM_LANGUAGE, pEnforceLanguage);
        	}
        } else {
	        final String myLanguage = myLocalizationModule.getCurrentDisplayLanguage().getIdentifier();
	        if (myLanguage.equals("da")) {
	            params.put(REQUEST_PARAM_LANGUAGE, "dk");            	
	        } else {
		        params.put(REQUEST_PARAM_LANGUAGE, myLocalizationModule.getCurrentDisplayLanguage().getIdentifier());
	        }
        }
        
        params.put(REQUEST_PARAM_PLATFORM, REQUEST_PARAM_PLATFORM_VALUE);
        params.put(REQUEST_PARAM_UDID, mySettingsModule.getSetting("bkudid"));

    	try {
            post(myAppModule.provideSettingsModule().getSetting("gcm.server.unregister.url"), params);
            GCMRegistrar.setRegisteredOnServer(context, false);
        	Log.i(TAG, "unregistering device was successful");
        } catch (IOException e) {
        	//ignore failed unregistering
        }
    }

    /**
     * Form-encodes params, passes URL and body to an AsyncTask and blocks on get() until it
     * finishes, so the caller waits although the POST runs on a worker thread. A failed POST
     * throws IOException; an unparseable endpoint throws IllegalArgumentException.
     */
    private static void post(final String endpoint, final Map<String, String> params)
            throws IOException {

        URL url;

        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }

        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

        // constructs the POST body using the parameters
        while (iterator.hasNext()) {

            Map.Entry<String, String> param = iterator.next();
            // Only values are URL-encoded as UTF-8; keys are the ASCII constants above and follow
            // HashMap order.
            bodyBuilder.append(param.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            // Separators go only between pairs, so there is no trailing &.
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }

        String body = bodyBuilder.toString();

        try {

    		//use an Async Task instance to POST the data off the calling thread
    		final AsyncTask<Object, Integer, String> registerTask = 
    											new AsyncTask<Object, Integer, String>() {
    							
    							// Runs on the worker thread. Returns the status as text on HTTP
    							// 200 and null on any Throwable, including the one thrown for a
    							// non-200 status.
    							@Override
    							protected String doInBackground(Object... params) {
    								String response = null;
    								
    								HttpURLConnection conn = null;
    								OutputStream out = null;
    								// getBytes() uses the default charset; the URL-encoded body is
    								// ASCII, so its length is the Content-Length given below.
    								byte[] bytes = ((String) params[1]).getBytes();
    								
    								try {
    									final URL url = (URL) params[0];
    									conn = (HttpURLConnection) url.openConnection();
    				
    									// set the necessary POST headers
    									conn.setDoOutput(true);
    									conn.setUseCaches(false);
    									// Fixed-length mode streams the body with a Content-Length
    									// header instead of buffering it.
    									conn.setFixedLengthStreamingMode(bytes.length);
    									conn.setRequestMethod("POST");
    									conn.setRequestProperty("Content-Type",
    											"application/x-www-form-urlencoded;charset=UTF-8");
    				
    									// post the request
    									out = conn.getOutputStream();
    									out.write(bytes);
    									out.flush();
    				
    									// handle the response
    									final int status = conn.getResponseCode();
    									// Only 200 counts as success; 201 or 204 are also treated
    									// as failure.
    									if (status != HttpURLConnection.HTTP_OK) {
    										throw new IOException("POST failed with error code " + status);
    									}
    									response = Integer.toString(status);
    								} catch (Throwable e) {
    									response = null;
    								} finally {
    									try {
    										// clean up
    										if (conn != null) {
    											conn.disconnect();
    										}
    										if (out != null) {
    											out.flush();
    											out.close();
    										}
    									} catch (Exception e) {
    										//ignore exceptions
    									}
    								}
    								
    								return response;
    							}
    	    		};
    	    		
    		//commit the registry to the backend; a failed POST gives null
    		if (registerTask.execute(url, body).get() == null) {
    			// A null result becomes the IOException that register retries on and unregister
    			// ignores.
    			throw new IOException("POST to " + endpoint + " failed");
    		}
        } catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
        
    }
}
