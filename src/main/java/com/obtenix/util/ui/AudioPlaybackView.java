/*
 * A compound view that plays one audio file with rewind, play/pause and stop buttons, a progress
 * bar and "m:ss/m:ss" text. setAudioPath requests audio focus, creates the MediaPlayer and records
 * the duration. Button clicks act only once focus has been granted. While playing, a
 * PeriodicUpdate thread posts position updates to the handler every 250 ms and exits once the
 * player stops playing. onJavaScriptViewDestroyed releases the player and gives up focus. A nested
 * proxy exposes setAudioPath to the portable UI layer.
 */
package com.obtenix.util.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtenix.android.dgn.IPortableUiView;
import com.obtenix.android.dgn.PortableUiViewProxy;
import com.obtenix.util.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AudioPlaybackView extends LinearLayout implements IPortableUiView, OnClickListener, OnAudioFocusChangeListener, OnCompletionListener {

	/**
	 * This is null until a focus request in setAudioPath is granted. onClick ignores every button
	 * while it is not TRUE.
	 */
	private Boolean m_haveAccess;
	private View m_rewindBtn;
	private View m_playBtn;
	private View m_stopBtn;
	private MediaPlayer m_mediaPlayer;
	private AudioManager m_audioManager;
	private ProgressBar m_progressBar;
	private TextView m_progressText;
	private ImageView m_playIcon;
	private String m_audioPath;
	/**
	 * The length in seconds. It stays 0 until a player has been created.
	 */
	private double m_duration;
	private Handler m_handler = new Handler();
	private PeriodicUpdate m_periodicUpdate = null;
	
	public AudioPlaybackView(Context context) {
		super(context);
		setupAudioView();
	}
	
	public AudioPlaybackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupAudioView();
	}

    protected PortableUiAudioPlaybackViewProxy m_portableUiViewProxy;
	
	private void setupAudioView() {
        m_portableUiViewProxy = new PortableUiAudioPlaybackViewProxy(this);
        
		inflate(getContext(), R.layout.audioplayback_view, this); 

		m_progressBar = (ProgressBar) findViewById(R.id.audio_progress);
		m_rewindBtn = findViewById(R.id.audio_rewind_btn);
		m_rewindBtn.setOnClickListener(this);

		m_playBtn = findViewById(R.id.audio_play_btn);
		m_playBtn.setOnClickListener(this);

		m_playIcon = (ImageView) findViewById(R.id.audio_play);
		m_stopBtn = findViewById(R.id.audio_stop_btn);
		m_stopBtn.setOnClickListener(this);
		
		m_progressText = (TextView) findViewById(R.id.audio_progress_text);
		
		// With m_duration still 0, 0/0 gives NaN, which casts to 0. The bar therefore starts empty
		// and the text reads "0:00/0:00".
		setProgress(0);
	}
	
	public void setAudioPath(String audioPath) {
		m_audioPath = audioPath;
		
		m_audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		if (m_audioManager != null) {
			// Focus is requested on every setAudioPath call, and this view is passed as the
			// listener for later focus changes.
			int audioPermission = m_audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if(AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioPermission)
				m_haveAccess = true;
			
			Uri.Builder builder = new Uri.Builder();
			builder.path(m_audioPath);
			Uri uri = builder.build();
			// A path set again replaces the earlier player, which is released.
			if (m_mediaPlayer != null)
				m_mediaPlayer.release();
			m_mediaPlayer = MediaPlayer.create(getContext(), uri);
			// A missing or unsupported file gives no player, and the controls do nothing.
			if (m_mediaPlayer == null)
				return;
			m_mediaPlayer.setOnCompletionListener(this);
			// Milliseconds are converted to seconds. For example, 185000 ms becomes 185.0, which
			// shows as "3:05".
			m_duration = m_mediaPlayer.getDuration() / 1000.0;
			setProgress(0);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (Boolean.TRUE.equals(m_haveAccess)) {

			if (m_rewindBtn == v) {
				Rewind();
			}
			else if (m_playBtn == v) {
				Play();
			}
			else if (m_stopBtn == v) {
				Stop();
			}
		}		
	}

	private void Rewind() {
		if (m_mediaPlayer != null) {
			m_mediaPlayer.seekTo(0);
			setProgress(0);
		}
	}

	private void Play() {
		// Play doubles as pause: the button toggles on the current state. Without a player there
		// is nothing to play.
		if (m_mediaPlayer == null)
			return;
		if (m_mediaPlayer.isPlaying()) {
			m_mediaPlayer.pause();
			
			// the m_periodicUpdate thread ends on its own once playback is paused
			m_periodicUpdate = null;
						
			m_playIcon.setImageResource(R.drawable.ico_play);
		}
		else {
			m_mediaPlayer.start();
			
			// This will create and start a new m_periodicUpdate thread, it will quit once the music finish playing
			if (m_periodicUpdate == null || !m_periodicUpdate.isAlive()) {
				m_periodicUpdate = new PeriodicUpdate();
				m_periodicUpdate.start();
			}
			
			m_playIcon.setImageResource(R.drawable.ico_pause);			
		}
	}

	private void Stop() {
		// Stop acts only on a playing player. A paused player keeps its position until rewound.
		if (m_mediaPlayer != null && m_mediaPlayer.isPlaying()) {
			m_playIcon.setImageResource(R.drawable.ico_play);
			m_mediaPlayer.seekTo(0);
			m_mediaPlayer.pause();
			setProgress(0);
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Every loss (for good, transient, or transient with ducking) is at most AUDIOFOCUS_LOSS;
		// Play toggles a playing player to paused.
		if (focusChange <= AudioManager.AUDIOFOCUS_LOSS && m_mediaPlayer != null && m_mediaPlayer.isPlaying()) {
			Play();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		m_playIcon.setImageResource(R.drawable.ico_play);
		// At the end the bar is filled to 100%. The update thread ends on its own because
		// isPlaying is now false.
		setProgress(m_duration);
	}
	
	private void setProgress(double progress) {
		// Example: at 46.25 s of 185 s, this gives 25%, and the text below reads "0:46/3:05".
		int percent = (int) (100.0 * (progress / m_duration));
		m_progressBar.setProgress(percent);
		
		// Each cast binds before / and %, so minutes and seconds come from the whole-second value.
		String progressStr = String.format("%d:%02d/%d:%02d", (int) progress / 60, (int) progress % 60, (int) m_duration / 60, (int) m_duration % 60);
		m_progressText.setText(progressStr);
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
		if (m_mediaPlayer != null) {
			if (m_mediaPlayer.isPlaying()) {
				m_mediaPlayer.stop();
			}
			
			// Setting the player to null makes later clicks, the update loop and posted updates
			// all see that no player exists.
			m_mediaPlayer.release();
			m_mediaPlayer = null;
		}

		if (m_audioManager != null) {
			m_audioManager.abandonAudioFocus(this);
		}
	}
	
	@Override
	public void onViewProxyMeasurement(int measuredWidth, int measuredHeight) {
		// set the specified measurements
		setMeasuredDimension(measuredWidth, measuredHeight);
		// measure our child views
		for (int i = 0; i < this.getChildCount(); i++) {
			// Each child is measured to exactly the size the proxy supplies.
			this.getChildAt(i).measure(MeasureSpec.makeMeasureSpec(measuredWidth,
	        		MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
		}
	}

	public static IPortableUiView createPortableUiView(Context context) {
		return new AudioPlaybackView(context);
	}

	// This thread will be running while the music is playing
	class PeriodicUpdate extends Thread {

		/**
		 * The loop checks the player state off the UI thread and stops once the player is released
		 * or no longer playing. Exceptions are printed and do not end the loop early.
		 */
		@Override
		public void run() {
			try {
				while (m_mediaPlayer != null && m_mediaPlayer.isPlaying()) {
					try {
						// setProgress touches views, so it is posted to the handler created when
						// this view was constructed, rather than run on this thread.
						m_handler.post(new Runnable() {
							@Override
							public void run() {
								// The player may be released between the post and the run, so it
								// is checked again here.
								if (m_mediaPlayer != null) {
									double progress = m_mediaPlayer.getCurrentPosition() / 1000.0;
									setProgress(progress);
								}
							}							
						});
						// The 250 ms sleep gives about four progress updates per second.
						Thread.sleep(250);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
    static class PortableUiAudioPlaybackViewProxy extends PortableUiViewProxy {

        public PortableUiAudioPlaybackViewProxy(IPortableUiView view) {
            super(view);
        }

        public AudioPlaybackView getViewAsAudioPlaybackView() {
            return (AudioPlaybackView) getView();
        }

        /**
         * The portable UI layer sets the file through this method, which forwards it to
         * setAudioPath.
         */
        public void View_SetAudioPath(String path) {
            getViewAsAudioPlaybackView().setAudioPath(path);
        }
    }
}
