/*
 * A WebView subclass that adds nothing; its three constructors pass straight to WebView so code
 * and layouts can create it.
 */
package de.syritia.blaetterkatalog.android.bkapp.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's WebView, used as a view class in layouts.
 */
public class BKAppWebview extends WebView {

    public BKAppWebview(Context context) {
        super(context);
    }

    /**
     * The constructor that layout inflation calls.
     */
    public BKAppWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKAppWebview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
