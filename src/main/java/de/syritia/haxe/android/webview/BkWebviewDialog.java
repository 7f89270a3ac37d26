package de.syritia.haxe.android.webview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.syritia.blaetterkatalog.customer.energetix.R;

public class BkWebviewDialog extends Dialog implements View.OnClickListener 
{
	private static final String LOG_TAG = "BkWebviewDialog";
	
    private String bkWebviewUrl;
    
    /**
     * Used through its application context to start mail and external-link activities.
     */
    private final Context mParentContext;
    
    /**
     * A local reference to `this` to use in internal activity callbacks
     */
    private final BkWebviewDialog mSelfReference = this;
    
    /**
     * Internal reference to already loaded webview content
     */
    private WebView bkWebview;

    /**
     * Initial direction point of touch gesture when scrolling with one finger across touch screen;
     * used to enforce horizontal swipe events
     */
    private float downX;
	
    /**
	 * setup new dialog using the relevant context
	 * 
	 * @param context
	 * @param theme
	 */
	public BkWebviewDialog(Context context, int theme) {
		super(context, theme);
		
		//keep the context for opening activities to load apps or activities
		mParentContext = context;
	}

	/**
	 * this method will trigger the loading of the custom backend webview with the given URL
	 */
    public void triggerUrlLoading(String url)
    {
    	//store the URL
    	bkWebviewUrl = url;
    	
    	// Before onCreate, bkWebview is still null, so a call at that point dismisses the dialog.
    	// The url is stored in every case, and onCreate loads it.
    	if ((bkWebview==null) || (url==null) || (url.equals("")==true)) {
            dismiss();
    	} else {
            //load the HTML page into WebView
            bkWebview.loadUrl(url);
    	}
    }
    
    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.bkwebview_topbar_button_close:
                //close the dialog
                this.dismiss();
                break;
            case R.id.bkwebview_topbar_button_reload:
                //reload is possible if the Object for the webview has been initialized
                if (bkWebview!=null) {
                    // Stops any pending load before clearing and reloading the current page.
                    bkWebview.stopLoading();
                    bkWebview.clearView();
                    bkWebview.reload();
                }
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Dialog#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // FLAG_HARDWARE_ACCELERATED exists only from API 11.
        if (Build.VERSION.SDK_INT >= 11) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        
        setContentView(R.layout.bkwebview_dialog);
        
        // bkWebview stays null until this point, so triggerUrlLoading only stores the url and
        // reload does nothing before onCreate.
        bkWebview = (WebView) this.findViewById(R.id.bkwebview_webview);
        
        setupButtonHandler();
        
        setupBkWebview();
        
        //load the URL stored before the dialog was shown
        if ((bkWebview!=null) && (bkWebviewUrl!=null) && (bkWebviewUrl.equals("")==false)) {
            bkWebview.loadUrl(bkWebviewUrl);
        }
    }

    /**
     * setup the button handle for the dialog webview
     */
    private void setupButtonHandler()
    {
    	findViewById(R.id.bkwebview_topbar_button_close).setOnClickListener(this);
    	findViewById(R.id.bkwebview_topbar_button_reload).setOnClickListener(this);
    }
    
    /**
     * setup the custom back end webview 
     */
    @SuppressLint("SetJavaScriptEnabled")
	private void setupBkWebview()
    {
    	if (bkWebview==null) {
    		return;
    	}
    	
    	try {
            /*
             * optimize WebView settings, especially on low memory devices 
             */
            //preserve single password data privacy by disabling the Android System related password dialogs
            bkWebview.getSettings().setSavePassword(false);
            bkWebview.getSettings().setSaveFormData(false);

            //overlay fading scrollbars outside the content
            bkWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            bkWebview.setScrollbarFadingEnabled(true);       
            
            //enable WebView loader capabilities 
            bkWebview.getSettings().setAllowFileAccess(true);
            // These two settings exist only from API 11.
            if (Build.VERSION.SDK_INT >= 11) {
            	bkWebview.getSettings().setAllowContentAccess(true);
            	bkWebview.getSettings().setDisplayZoomControls(false);
            }
            
            bkWebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            
            //always load fresh content and enable JS support
            bkWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            bkWebview.getSettings().setJavaScriptEnabled(true);
            
            bkWebview.getSettings().setUseWideViewPort(true);
            bkWebview.getSettings().setLoadWithOverviewMode(true);
            bkWebview.getSettings().setLoadsImagesAutomatically(true);
            
            //restrict touch gestures to horizontal scrolls
            bkWebview.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final float x = event.getX();
				
					// Returning false always hands the (possibly altered) event on to the WebView.
					switch (event.getAction()) {
					//record start position of motion event
			        case MotionEvent.ACTION_DOWN: {
			        	downX = x;
			            break;
			        }
			        //create movement without x-axis movement
			        case MotionEvent.ACTION_MOVE:
			        case MotionEvent.ACTION_UP:
			        case MotionEvent.ACTION_CANCEL: {
			            //put back to the start position
			            event.setLocation(downX, event.getY());
			            break;
			        }
			    }
					
					//process the event
					return false;
				}
			});
            
            //handle special and external urls
            bkWebview.setWebViewClient(new WebViewClient() {
            	@Override
                public boolean shouldOverrideUrlLoading(WebView view, String url){
            		if (url==null) {
                		return false;
            		}

		        	String tmpUrlA = url.replace("https://", "http://");
		        	String tmpUrlB = bkWebview.getUrl();
		        	
		        	//possible NPE 
		        	if (tmpUrlB!=null) {
			        	tmpUrlB = tmpUrlB.replace("https://", "http://");
		        	}
		        	
            		if (url.startsWith("bk://")) {
            			if (url.equalsIgnoreCase("bk://close")) {
                            mSelfReference.dismiss();
                            return true;
            			}
            		} else if (url.startsWith("mailto:")) {
            			final Uri uri = Uri.parse(url);
        	            Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        	            // NEW_TASK is required because the activity is started from an application
        	            // context, not an Activity.
        	            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	            try {
        	            	mParentContext.getApplicationContext().startActivity(i);
        	            } catch (ActivityNotFoundException e) {
        	            	// No mail app on this device: the link is dropped, the page stays.
        	            }
                        return true;
	        		//urls outside the currently loaded page are opened in an external activity
            		} else if (tmpUrlB!=null && 
            				!tmpUrlA.startsWith(tmpUrlB) &&
            				!tmpUrlB.startsWith(tmpUrlA)) {
            			// A url counts as the same page when either normalized url is a prefix of
            			// the other. While no page is loaded (getUrl null), every url stays in the
            			// WebView.
            			try {
	            			final Uri uri = Uri.parse(url);
	            	        final Intent i = new Intent(Intent.ACTION_VIEW, uri);
	            	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	        mParentContext.getApplicationContext().startActivity(i);
	                        return true;
            			} catch (Exception e) {
	            			// If no activity can open the url, it loads inside the WebView
	            			// instead.
	            			return false;
            			}
            		}
            		
            		return false;
                }
            });
        } catch (Exception e) {
			//cancel the dialog and return to upper layer
			cancel();
			return;
        }
    }

    /**
     * retrieving the internal url for further processing
     * 
     * @return
     */
	public String getBkWebviewUrl() {
		return bkWebviewUrl;
	}

	/**
	 * storing of new url and triggering the loading of the content
	 * 
	 * @param bkWebviewUrl
	 */
	public void setBkWebviewUrl(String bkWebviewUrl) {
		//restart loading only if we received a new url...
		if (this.bkWebviewUrl!=bkWebviewUrl) {
			this.triggerUrlLoading(bkWebviewUrl);
		}
	}
}
