/*
 * Builds a black, vertical LinearLayout holding one VideoView that fills it, and pairs it with a
 * proxy through which outside callers set a video path, start playback and hide the playback
 * controls. The proxy forwards each call to the view it wraps. The media controller only exists
 * after setVideoPath, so hideVideoControls does nothing before then. onViewProxyMeasurement lets
 * the proxy side impose exact sizes on the view and all its children.
 */
package com.obtenix.util.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obtenix.android.dgn.IPortableUiView;
import com.obtenix.android.dgn.PortableUiViewProxy;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class VideoPlaybackView extends LinearLayout implements IPortableUiView {
    /**
     * Created once per view in setupVideoView and handed out by getPortableUiViewProxy.
     */
    protected PortableUiVideoPlaybackViewProxy m_portableUiViewProxy;
    private String m_videoPath;
    private VideoView m_videoView;
    private VideoMediaController m_mediaController;

    public VideoPlaybackView(Context context) {
        super(context);
        setupVideoView();
    }

    public VideoPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupVideoView();
    }

    private void setupVideoView() {
        m_portableUiViewProxy = new PortableUiVideoPlaybackViewProxy(this);

        this.setBackgroundResource(android.R.color.black);
        this.setOrientation(VERTICAL);

        m_videoView = new VideoView(super.getContext());
        m_videoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.setGravity(Gravity.CENTER_HORIZONTAL);
        this.addView(m_videoView);
    }

    public void setVideoPath(String videoPath) {
        m_videoPath = videoPath;
        // Each call builds a fresh controller and attaches it to the video view, replacing any
        // controller set by an earlier call.
        m_mediaController = new VideoMediaController(getContext()); 

        if (m_mediaController != null && m_videoView != null) {
            m_mediaController.setAnchorView(m_videoView);
            m_mediaController.setMediaPlayer(m_videoView);
            m_videoView.setMediaController(m_mediaController);

            m_videoView.setVideoPath(m_videoPath);
        }
    }

    public void playVideo() {
        if (m_videoView != null) {
            m_videoView.start();
        }
    }

    public void hideVideoControls() {
        if(m_mediaController != null) {
            m_mediaController.hide();
        }
    }

    private class VideoMediaController extends MediaController {

        public VideoMediaController(Context context) {
            super(context);
        }

        @Override
        public void show() {
            // The no-argument show also goes through the fixed 1000 ms timeout, so the controls
            // hide again after one second.
            int MIN_TIMEOUT = 1000;
            super.show(MIN_TIMEOUT);
        }

        @Override
        public void show(int timeout) {
            // The requested timeout is ignored and 1000 ms is used instead; for example, show(0),
            // which would normally keep the controls visible until hide(), still hides them after
            // one second.
            int MIN_TIMEOUT = 1000;
            super.show(MIN_TIMEOUT);
        }
    }

    @Override
    public PortableUiViewProxy getPortableUiViewProxy() {
        return m_portableUiViewProxy;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onJavaScriptViewDestroyed() {
        // Dropping the reference makes later hideVideoControls calls no-ops, but the controller
        // remains set on the video view.
        if(m_mediaController != null) {
            m_mediaController = null;
        }
    }

    @Override
    public void onViewProxyMeasurement(int width, int height) {
        // Sets this view's size directly, bypassing onMeasure, then gives every child the same
        // exact size; for example, 640 by 360 measures the VideoView with EXACTLY 640 wide and
        // EXACTLY 360 high.
        setMeasuredDimension(width, height);      

        for (int i = 0; i < this.getChildCount(); i++) {
            this.getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    public static IPortableUiView createPortableUiView(Context context) {
        return new VideoPlaybackView(context);
    }
    
    static class PortableUiVideoPlaybackViewProxy extends PortableUiViewProxy {

        public PortableUiVideoPlaybackViewProxy(IPortableUiView view) {
            super(view);
        }

        public VideoPlaybackView getViewAsVideoPlaybackView() {
            // The cast relies on the wrapped view being a VideoPlaybackView, as setupVideoView
            // passes; any other view type would throw ClassCastException.
            return (VideoPlaybackView) getView();
        }

        /*
         * Proxy methods.
         */
        public void View_SetVideoPath(String videoPath) {
            getViewAsVideoPlaybackView().setVideoPath(videoPath);
        }

        public void View_PlayVideo() {
            getViewAsVideoPlaybackView().playVideo();
        }

        public void View_HideVideoControls() {
            getViewAsVideoPlaybackView().hideVideoControls();
        }
    }
}
