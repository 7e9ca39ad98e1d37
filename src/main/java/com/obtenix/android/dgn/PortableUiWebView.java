package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;

public class PortableUiWebView extends WebView implements IPortableUiView
{

    /**
     * Built in the constructor before the clients are set, so every callback can read its id and
     * interface handles.
     */
    protected PortableUiWebViewProxy m_portableUiViewProxy;
    /**
     * Set only by onJavaScriptViewDestroyed and never cleared, so callbacks stay off for the rest
     * of this view's life.
     */
    private Boolean m_javascriptViewDestroyed = false;

    public PortableUiWebView( Context context )
    {
        super( context );
        m_portableUiViewProxy = new PortableUiWebViewProxy( this );

        WebSettings settings = super.getSettings();
        settings.setJavaScriptEnabled( true );
        settings.setDefaultTextEncodingName( "utf-8" );

        super.setWebViewClient( new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String urlStr )
            {
                URI uri;
                try
                {
                    // A URL that cannot be parsed returns false, which leaves the load to the
                    // WebView.
                    uri = new URI( urlStr );
                }
                catch ( Exception e )
                {
                    return false;
                }

                // Only the mobiledgn scheme with host sendjson is taken over; any other URL loads
                // normally.
                if ( !uri.getScheme().equals( "mobiledgn" ) || !uri.getHost().equals( "sendjson" ) )
                    return false;

                String query = uri.getQuery();
                if ( query != null )
                {
                    String dataMatch = "data=";
                    // The payload is everything after the first "data=", including any later
                    // parameters; for example, the query "data=abc&x=1" yields "abc&x=1".
                    final String json = query.substring( query.indexOf( dataMatch ) + dataMatch.length() );
                    if ( null != JavaScriptUiContext.getActiveActivity() && !m_javascriptViewDestroyed )
                    {
                        // Delivery is posted to the active activity's UI thread and keyed by the
                        // proxy id, so the JavaScript context knows which view sent it.
                        JavaScriptUiContext.getActiveActivity().runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                JavaScriptUiContext.getActiveContext().getJavaScriptBooleanObjectValue( m_portableUiViewProxy.getId(), json );
                            }
                        } );
                    }
                }

                // Returns true even when there is no query, so a sendjson URL never becomes a real
                // navigation.
                return true;
            }


            @Override
            public void onPageStarted( WebView view, String urlStr, Bitmap favicon )
            {
                // Fires the _OnPageLoadStarted handle that the proxy registered.
                if ( !m_javascriptViewDestroyed )
                    m_portableUiViewProxy.getContext().getJavaScriptStringObjectValue( m_portableUiViewProxy.m_onPageLoadStartedInterface );
            }


            @Override
            public void onPageFinished( WebView view, String urlStr )
            {
                // Fires the _OnPageLoadFinished handle that the proxy registered.
                if ( !m_javascriptViewDestroyed )
                    m_portableUiViewProxy.getContext().getJavaScriptStringObjectValue( m_portableUiViewProxy.m_onPageLoadFinishedInterface );
            }
        } );

        super.setWebChromeClient( new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage( ConsoleMessage cm )
            {
                // Returning true marks the message as handled after it is written to the debug log
                // with its line and source.
                MobileDgn.logD( cm.message() + " -- line " + cm.lineNumber() + " in " + cm.sourceId() );
                return true;
            }
        } );
    }


    public void loadFile( String path )
    {
        super.loadUrl( "file:///android_asset/" + path );
    }


    public void executeJs( String js )
    {
        // From API 19 on, encoded backslashes and quotes need an extra escape.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            // Backslashes are doubled before quotes are escaped, because the reverse order would
            // double the %5C just added: "%22" would become "%5C%5C%22" instead of "%5C%22".
            js = js.replace( "%5C", "%5C%5C" );
            js = js.replace( "%22", "%5C%22" );
        }
        super.loadUrl( "javascript:" + js );
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // Pass event to the proxy
        boolean handledByProxy = this.m_portableUiViewProxy.onViewTouchEvent( event );
        // The view always gets the event too, even when the proxy handled it, so built-in
        // scrolling keeps working; either one handling it counts.
        boolean handledByView = super.onTouchEvent( event );
        return handledByProxy || handledByView;
    }

    @Override
    public PortableUiViewProxy getPortableUiViewProxy()
    {
        return m_portableUiViewProxy;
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
    public void onViewProxyMeasurement( int width, int height )
    {
        // Applies the size the proxy measured directly, without the WebView's own measuring.
        super.setMeasuredDimension( width, height );
    }

    public static IPortableUiView createPortableUiView( Context context )
    {
        return new PortableUiWebView( context );
    }

    static class PortableUiWebViewProxy extends PortableUiViewProxy
    {
        @Override
        public WebView getViewAsWebView()
        {
            return (WebView) getView();
        }


        public void View_LoadHtmlString( String htmlContents )
        {
            // The HTML is loaded as UTF-8 data, not fetched from a URL.
            this.getViewAsWebView().loadData( htmlContents, "text/html; charset=utf-8", "UTF-8" );
        }


        public void View_LoadWebPage( String url )
        {
            this.getViewAsWebView().loadUrl( url );
        }

        /**
         * Handles returned by createJavaScriptIntegerObjectInterface and passed to
         * getJavaScriptStringObjectValue by the page-load callbacks.
         */
        int                m_onPageLoadStartedInterface;
        int                m_onPageLoadFinishedInterface;

        public PortableUiWebViewProxy( IPortableUiView androidUiView )
        {
            super( androidUiView );

            // Registered in the constructor, so both handles exist before the first page load can
            // start.
            m_onPageLoadStartedInterface = this.createJavaScriptIntegerObjectInterface( "_OnPageLoadStarted" );
            m_onPageLoadFinishedInterface = this.createJavaScriptIntegerObjectInterface( "_OnPageLoadFinished" );
        }
    }
}
