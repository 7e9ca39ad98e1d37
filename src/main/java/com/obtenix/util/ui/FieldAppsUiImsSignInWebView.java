/*
 * Hosts a sign-in web page in a JavaScript-enabled WebView and pulls a SAML assertion out of the
 * page it ends on. After each page finishes, an injected script reads the 'wresult' form field and
 * passes its decoded value to FindTokenInterface. That object keeps the assertion only if its
 * audience equals the relying-party URI set through the proxy. A matching token is sent to the UI
 * as a message and all cookies are cleared, while load starts, load ends and errors are reported
 * through proxy callback handles created on first use. startImsLoginSession resets the per-session
 * flags, so each session begins with no token found and no error seen.
 */
package com.obtenix.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtenix.android.dgn.IPortableUiView;
import com.obtenix.android.dgn.MobileDgn;
import com.obtenix.android.dgn.PortableUiViewProxy;
import com.eclipsesource.json.JsonObject;

/**
 * A WebView that hosts the IMS sign-in page and extracts the SAML token from its result.
 */
public class FieldAppsUiImsSignInWebView
    extends WebView
    implements IPortableUiView
{
    /**
     * Object exposed to JavaScript so the sign-in page can hand back the SAML token.
     */
    public class FindTokenInterface
    {
        Context m_context;
        /**
         * The view whose relying-party URI is compared and whose callbacks receive the result.
         */
        FieldAppsUiImsSignInWebView m_webView;

        /**
         * Constructor
         */
        FindTokenInterface(Context c, FieldAppsUiImsSignInWebView webView)
        {
            m_context = c;
            m_webView = webView;
        }

        /**
         * Cuts the text between the first occurrence of start and the first occurrence of end,
         * keeping the markers when includeStartEnd is true, and returns an empty string unless
         * both markers are found past index 0. For example, with str "x<a>b</a>", start "<a>" and
         * end "</a>", iStart is 1 and iEnd is 5, so false gives substring(4, 5) = "b" and true
         * gives substring(1, 9) = "<a>b</a>".
         */
        private String findString(String str, String start, String end, Boolean includeStartEnd)
        {
            int iStart = str.indexOf (start);
            int iEnd = str.indexOf (end);
            if ((iStart > 0) && (iEnd > 0))
            {
                if (includeStartEnd)
                    return str.substring(iStart, iEnd + end.length());
                final int startLen = start.length();
                return str.substring(iStart + startLen, iEnd);
            }

            return "";
        }

        /**
         * Method that js can call to return the SAML token.
         */
        @JavascriptInterface
        public void findToken(String token)
        {
            // The markers are kept because the whole assertion, tags included, is what gets handed
            // on.
            String samlAssertion = findString(token, "<saml:Assertion ", "</saml:Assertion>", true);
            if (samlAssertion.length() > 0)
            {
                // If we find a saml token of the appropriate type, for our uri, notify the ui.
                String uri = findString(samlAssertion, "<saml:Audience>", "</saml:Audience>", false);
                // The comparison is exact string equality, so an assertion for any other audience
                // is dropped silently and no callback is made.
                if (uri.equals(m_webView.getAppRelyingPartyUri()))
                    m_webView.onTokenFound (samlAssertion);
            }
        }

        /**
         * Called by the injected script when the page is the browser's error page; the view
         * decides whether anything is reported.
         */
        @JavascriptInterface
        public void onTokenNotFound()
        {
            m_webView.onTokenNotFound();
        }
    }

    /**
     * Proxy through which the rest of the program drives this view; the cast in getViewAsWebView
     * requires that it wraps an instance of this class, as the constructor below does.
     */
    static class FieldAppsUiImsSignInWebViewProxy
        extends PortableUiViewProxy
    {
        public FieldAppsUiImsSignInWebViewProxy(IPortableUiView view)
        {
            super(view);
        }

        @Override
        public FieldAppsUiImsSignInWebView getViewAsWebView()
        {
            return (FieldAppsUiImsSignInWebView) getView();
        }

        public void View_SetAppRelyingPartyUri(String appRPUri)
        {
            // findToken compares against whatever value is current when a token arrives, and
            // onTokenFound resets it to an empty string.
            getViewAsWebView().m_appRelyingPartyUri = appRPUri;
        }

        public void View_StartImsLoginSession(String signInUrl)
        {
            getViewAsWebView().startImsLoginSession(signInUrl);
        }

        public void View_StopImsLoginSession()
        {
            // Stops only the current page load; the session flags and cookies stay as they are.
            getViewAsWebView().stopLoading();
        }

        public void View_LoadHTMLString(String htmlString)
        {
            // The resulting page has a data: URL, so onLoadStarted and onLoadFinished emit no
            // callbacks for it.
            getViewAsWebView().loadData(htmlString, "text/html", null);
        }
    }

    private FieldAppsUiImsSignInWebViewProxy m_viewProxy = null;
    /**
     * Set once the JavaScript side of the view is gone; after that no proxy callbacks are created
     * or invoked.
     */
    private Boolean m_javascriptViewDestroyed = false;
    private String m_appRelyingPartyUri = "";
    /**
     * True once a matching assertion has been handed over; it stops the token script from being
     * injected again and suppresses the not-found message.
     */
    private Boolean m_tokenFound = false;
    /**
     * Set by onError so that a later error page does not also raise the non-recoverable message.
     */
    private Boolean m_isValidError = false;

    public FieldAppsUiImsSignInWebView(Context c)
    {
        super(c);
        // Starts with a zero size; the real size is applied through onViewProxyMeasurement.
        setLayoutParams(new ViewGroup.LayoutParams(0, 0));

        m_viewProxy = new FieldAppsUiImsSignInWebViewProxy(this);

        WebSettings webSettings = super.getSettings();
        // Needed both by the sign-in page itself and by the injected token script.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        // Add a javascript interface object through which the page's script can hand
        // the token back to this view.
        addJavascriptInterface(new FindTokenInterface(c, this), "FindTokenObject");

        // The webView won't call back on any of the methods we provide unless
        // we're the view client (overriding defaults, obviously).
        super.setWebViewClient(new WebViewClient()
        {
            // Handles for the proxy callbacks; 0 means not yet created, and each is created on
            // first use and then reused.
            private int m_onErrorInterface = 0;
            private int m_onLoadStartedInterface = 0;
            private int m_onLoadStoppedInterface = 0;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // This allows us to inspect all URL's that are loaded in this webView.
                MobileDgn.logD("ShouldOverrideUrlLoading: " + url);
                // return true (with or without an additional loadUrl call) if we want to override that request
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String urlStr, Bitmap favicon)
            {
                onLoadStarted(urlStr);
                MobileDgn.logD("onPageStarted: " + urlStr);
            }

            @Override
            public void onPageFinished(WebView view, String urlStr)
            {
                onLoadFinished(urlStr);
                MobileDgn.logD("onPageFinished: " + urlStr);

                // Once a token has been found, later page loads are not scanned.
                if (!m_tokenFound)
                {
                    // Look for the 'wresult' form field and pass its decoded value to the token parser;
                    // on the browser's error page, report that no token was found.
                    String js = "var wresults = document.getElementsByName('wresult'); if(wresults.length>0){var str = decodeURIComponent(wresults[0].attributes.getNamedItem('value').nodeValue); window.FindTokenObject.findToken(str); }else if (window.location.toString() === 'data:text/html,chromewebdata'){window.FindTokenObject.onTokenNotFound(); } ";

                    // ...execute javascript code.
                    view.loadUrl("javascript:" + js);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // An SSL failure ends the load, so the finished callback goes out first and the
                // error after it.
                onLoadFinished(error.getUrl());
                MobileDgn.logE("onReceivedSslError: " + error.toString());
                onError ("");
                // Leaves the request to the default WebViewClient handling, which cancels the
                // load.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // The finished callback is sent for every error, including unsupported schemes
                // that are not reported as errors.
                onLoadFinished(failingUrl);

                // Unsupported-scheme errors are not reported.
                if (WebViewClient.ERROR_UNSUPPORTED_SCHEME != errorCode)
                {
                    MobileDgn.logE("onReceivedError: " + description);
                    onError ("");
                }
            }

            public void onError(String urlStr)
            {
                // Set even when the JavaScript view is gone, so onTokenNotFound still stays quiet
                // after an error.
                m_isValidError = true;
                if (!m_javascriptViewDestroyed)
                {
                    if (m_onErrorInterface == 0)
                        m_onErrorInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("OnError");
                    getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onErrorInterface, urlStr);
                }
            }

            public void onLoadStarted(String urlStr)
            {
                // data: URLs, such as HTML loaded through View_LoadHTMLString and the browser's
                // error page, produce no load callbacks.
                if (!urlStr.startsWith("data:"))
                    if (!m_javascriptViewDestroyed)
                    {
                        if (m_onLoadStartedInterface == 0)
                            m_onLoadStartedInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("OnLoadStarted");
                        getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onLoadStartedInterface);
                    }
            }

            public void onLoadFinished(String urlStr)
            {
                // Same filter as onLoadStarted, so starts and finishes stay paired for non-data
                // URLs.
                if (!urlStr.startsWith("data:"))
                    if (!m_javascriptViewDestroyed)
                    {
                        if (m_onLoadStoppedInterface == 0)
                            m_onLoadStoppedInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("OnLoadFinished");
                        getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onLoadStoppedInterface);
                    }
            }
        });

        super.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                MobileDgn.logD(cm.message() + " -- line "
                        + cm.lineNumber() + " in "
                        + cm.sourceId());
                // Returning true marks the message as handled once it has been written to the
                // debug log.
                return true;
            }
        });
    }

    public String getAppRelyingPartyUri()
    {
        return m_appRelyingPartyUri;
    }

    @Override
    public PortableUiViewProxy getPortableUiViewProxy()
    {
        return m_viewProxy;
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public void onJavaScriptViewDestroyed()
    {
        m_javascriptViewDestroyed = true;
    }

    @Override
    public void onViewProxyMeasurement(int width, int height)
    {
        // Applies a size chosen by the proxy as this view's measured size.
        setMeasuredDimension(width, height);
    }

    public static IPortableUiView createPortableUiView(Context context)
    {
        return new FieldAppsUiImsSignInWebView(context);
    }

    private void clearSession()
    {
        // Removes all cookies, session ones included, then syncs so the removal is written through
        // before the next page load.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this.getContext());
        cookieSyncManager.startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
        cookieSyncManager.stopSync();
        cookieSyncManager.sync();
    }

    public void startImsLoginSession(String signInUrl)
    {
        // Reset per session so an earlier token or error does not affect this one.
        m_tokenFound = false;
        m_isValidError = false;

        // Clear any cached sessions so we always request credentials.
        clearSession();

        loadUrl (signInUrl);
    }

    public void onTokenFound(String token)
    {
        m_tokenFound = true;
        // Together with m_tokenFound this keeps a later page from delivering a second token.
        m_appRelyingPartyUri = "";

        // Clear any cached sessions so we always request credentials.
        clearSession();

        // Send the token to the UI.
        JsonObject tokenObject = new JsonObject ();
        tokenObject.add("token", token);
        MobileDgn.Messages().SendToUi("FieldApps.Message.OnTokenFound", tokenObject);
    }

    public void onTokenNotFound()
    {
        // An error already reported or a token already delivered in this session suppresses the
        // message.
        if ((!m_isValidError) && (!m_tokenFound))
        {
            JsonObject tokenObject = new JsonObject();
            MobileDgn.Messages().SendToUi("FieldApps.Message.OnNonRecoverableError", tokenObject);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Both handlers always run, because each result is computed before they are combined; the
        // event counts as handled if either one handled it.
        boolean proxyResult = m_viewProxy.onViewTouchEvent(event);
        boolean superResult = super.onTouchEvent(event);
        return proxyResult || superResult;
    }
}
