/*
 * Activity that creates a JavaScriptUiContext in onCreate and forwards each later lifecycle
 * callback, configuration change and back press to it. Resume and pause are also reported to
 * MobileDgn. Each forward runs before the matching super call.
 */
package com.obtenix.android.dgn;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

public class JavaScriptUiActivity extends Activity
    {
    /**
     * Null until onCreate runs, so getJavaScriptUiContext returns null before then.
     */
    private JavaScriptUiContext m_javaScriptUiContext;

    public JavaScriptUiActivity()
        {
        }

    public JavaScriptUiContext getJavaScriptUiContext()
        {
        return m_javaScriptUiContext;
        }

    @Override
    public void onCreate (Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        m_javaScriptUiContext = new JavaScriptUiContext (this);
        }

    @Override
    protected void onStart()
        {
        m_javaScriptUiContext.onActivityStart();
        super.onStart();
        }

    @Override
    protected void onResume()
        {
        m_javaScriptUiContext.onActivityResume();
        // MobileDgn is told after the context has handled resume; pause follows the same order.
        MobileDgn.onActivityResumed(this);
        super.onResume();
        }

    @Override
    protected void onPause()
        {
        m_javaScriptUiContext.onActivityPause();
        MobileDgn.onActivityPaused(this);
        super.onPause();
        }

    @Override
    protected void onStop()
        {
        m_javaScriptUiContext.onActivityStop();
        super.onStop();
        }

    @Override
    protected void onDestroy()
        {
        m_javaScriptUiContext.onActivityDestroy();
        super.onDestroy();
        }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
        {
        m_javaScriptUiContext.onActivityConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
        }

    @Override
    public void onBackPressed()
        {
        // The context's answer decides the back press: true consumes it, and only false lets the
        // default Activity behaviour run.
        if (!m_javaScriptUiContext.getJavaScriptBackButtonHandlerResponse())
            {
            super.onBackPressed();
            }
        }
    }
