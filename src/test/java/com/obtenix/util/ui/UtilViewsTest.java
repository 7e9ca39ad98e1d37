/*
 * Robolectric tests that run the library's views inside a running JavaScript UI. Each view is
 * either placed in the test activity or made with `ShadowJavaScriptUiContext.createView`, then
 * driven through its portable UI proxy's `View_` methods, touches, clicks and draws. Audio
 * playback uses `ShadowMediaPlayer` entries registered per path, and shadow looper idling lets
 * timed updates appear. The sign-in view's messages reach a handler registered on
 * `MobileDgn.Messages()`, which is removed in `finally` so the handler cannot outlast its test.
 * Text, layout-parameter, drawable and popup checks construct their objects directly with the test
 * activity.
 */
package com.obtenix.util.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.obtenix.android.dgn.IMessageHandler;
import com.obtenix.android.dgn.MobileDgn;
import com.obtenix.android.dgn.PortableUiView;
import com.obtenix.android.dgn.PortableUiViewProxy;
import com.obtenix.android.dgn.RunningJavaScriptUi;
import com.obtenix.stub.engine.Engine;
import com.obtenix.stub.engine.ShadowJavaScriptUiContext;
import com.obtenix.util.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The utility library's views, in a running JavaScript UI as a program using them runs them. */
@RunWith(RobolectricTestRunner.class)
public class UtilViewsTest extends RunningJavaScriptUi
{
    /**
     * Returns the resource id the image's drawable was created from, so play and pause icons can
     * be compared by id.
     */
    private static int imageOf(ImageView view)
    {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void audioPlaybackPlaysPausesRewindsStopsAndShowsItsTime()
    {
        // Registers a 200000 ms clip for this path, which is 200 s or 3:20, so the shadow player
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m_activity, new Uri.Builder().path("/sdcard/note.m4a").build()),
                new ShadowMediaPlayer.MediaInfo(200000, 0));
        AudioPlaybackView audio = place(AudioPlaybackView.class, 0, 0, 220, 40);
        ((AudioPlaybackView.PortableUiAudioPlaybackViewProxy) audio.getPortableUiViewProxy()).View_SetAudioPath("/sdcard/note.m4a");
        TextView time = audio.findViewById(R.id.audio_progress_text);
        ImageView playIcon = audio.findViewById(R.id.audio_play);
        // Before playback the label shows the elapsed time over the total: 0:00 of 3:20.
        assertEquals("0:00/3:20", time.getText().toString());

        // The five controls lie side by side, inside the bar.
        layout();
        Rect play = new Rect();
        int right = 0;
        // Each control must have width, start at or after the previous control's right edge, and
        // lie inside the bar. The play button's bounds are kept so it can be touched at its
        // centre.
        for (int id : new int[] { R.id.audio_rewind_btn, R.id.audio_play_btn, R.id.audio_stop_btn, R.id.audio_progress, R.id.audio_progress_text })
        {
            View control = audio.findViewById(id);
            Rect bounds = new Rect(0, 0, control.getWidth(), control.getHeight());
            audio.offsetDescendantRectToMyCoords(control, bounds);
            assertTrue(bounds.width() > 0 && bounds.left >= right && bounds.right <= audio.getWidth() && bounds.bottom <= audio.getHeight());
            right = bounds.right;
            if (id == R.id.audio_play_btn)
            {
                play = bounds;
            }
        }
        assertEquals(440, audio.getWidth());

        // A down and up at the play button's centre act as a tap. Idling delivers it, and the icon
        // turns to pause.
        touch(audio, MotionEvent.ACTION_DOWN, play.centerX(), play.centerY());
        touch(audio, MotionEvent.ACTION_UP, play.centerX(), play.centerY());
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ico_pause, imageOf(playIcon));
        // Advancing 75 s of a 200 s clip is 37.5% of the way through, which the progress bar
        // reports as 37. The label is polled because its update may arrive later.
        ShadowLooper.idleMainLooper(75, TimeUnit.SECONDS);
        idleForProgress(time, "1:15/3:20");
        assertEquals(37, ((ProgressBar) audio.findViewById(R.id.audio_progress)).getProgress());

        // Losing audio focus pauses.
        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Transient loss of audio focus pauses playback and shows the play icon again.
        assertEquals(R.drawable.ico_play, imageOf(playIcon));
        // Rewinding resets the label to 0:00, and play followed by stop leaves the play icon and
        // 0:00.
        audio.findViewById(R.id.audio_rewind_btn).performClick();
        assertEquals("0:00/3:20", time.getText().toString());
        audio.findViewById(R.id.audio_play_btn).performClick();
        audio.findViewById(R.id.audio_stop_btn).performClick();
        assertEquals(R.drawable.ico_play, imageOf(playIcon));
        assertEquals("0:00/3:20", time.getText().toString());

        // A file that cannot be played leaves the controls with nothing to do.
        ShadowMediaPlayer.addException(DataSource.toDataSource(m_activity, new Uri.Builder().path("/sdcard/gone.m4a").build()), new IOException("missing"));
        ((AudioPlaybackView.PortableUiAudioPlaybackViewProxy) audio.getPortableUiViewProxy()).View_SetAudioPath("/sdcard/gone.m4a");
        // The path registered to throw on preparation cannot play, so a click leaves the play icon
        // in place.
        audio.findViewById(R.id.audio_play_btn).performClick();
        assertEquals(R.drawable.ico_play, imageOf(playIcon));
        audio.onJavaScriptViewDestroyed();
    }

    /**
     * Polls up to 100 times, sleeping 10 ms and idling the main looper each time, or about one
     * second. The final assert then reports the actual text on a timeout. An interruption is
     * rethrown unchecked.
     */
    private static void idleForProgress(TextView time, String expected)
    {
        for (int i = 0; i < 100 && !expected.equals(time.getText().toString()); i++)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper();
        }
        assertEquals(expected, time.getText().toString());
    }

    @Test
    public void videoPlaybackPlaysItsPath()
    {
        VideoPlaybackView video = ShadowJavaScriptUiContext.createView(VideoPlaybackView.class);
        VideoPlaybackView.PortableUiVideoPlaybackViewProxy proxy = (VideoPlaybackView.PortableUiVideoPlaybackViewProxy) video.getPortableUiViewProxy();
        // The path is set before playing. The view's first child is the `VideoView`, which then
        // holds that path in the started state.
        proxy.View_SetVideoPath("/sdcard/clip.mp4");
        proxy.View_PlayVideo();
        VideoView player = (VideoView) video.getChildAt(0);
        assertEquals("/sdcard/clip.mp4", shadowOf(player).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        proxy.View_HideVideoControls();
    }

    /** Records where text is drawn. */
    private static class TextPositions extends Canvas
    {
        /**
         * Holds the x and y of each `drawText` call in call order. The drawing itself still goes
         * to the bitmap.
         */
        final List<float[]> m_positions = new ArrayList<float[]>();

        TextPositions(Bitmap bitmap) { super(bitmap); }

        @Override
        public void drawText(String text, float x, float y, Paint paint)
        {
            m_positions.add(new float[] {x, y});
            super.drawText(text, x, y, paint);
        }
    }

    @Test
    public void compassElevationAndEyeDrawTheirValues()
    {
        FieldAppsUiCompassView compass = ShadowJavaScriptUiContext.createView(FieldAppsUiCompassView.class);
        ((FieldAppsUiCompassView.FieldAppsUiCompassViewProxy) compass.getPortableUiViewProxy()).View_CompassSetCompassAngle(0.5);
        // The angle set through the proxy reads back unchanged.
        assertEquals(0.5, ((FieldAppsUiCompassView.FieldAppsUiCompassViewProxy) compass.getPortableUiViewProxy()).View_CompassGetCompassAngle(), 0);
        compass.layout(0, 0, 300, 200);
        TextPositions canvas = new TextPositions(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        // Drawn into a 300x200 canvas, the compass places all 8 of its texts at y = 100, half the
        // height.
        compass.draw(canvas);
        assertEquals(8, canvas.m_positions.size());
        for (float[] position : canvas.m_positions)
            assertEquals(100, position[1], 0);

        FieldAppsUiElevationIndicatorView elevation = ShadowJavaScriptUiContext.createView(FieldAppsUiElevationIndicatorView.class);
        FieldAppsUiElevationIndicatorView.FieldAppsUiElevationIndicatorViewProxy elevationProxy =
                (FieldAppsUiElevationIndicatorView.FieldAppsUiElevationIndicatorViewProxy) elevation.getPortableUiViewProxy();
        // The range is 0 to 100 with the current elevation at 40 and label "40 m"; drawing must
        // produce at least one text.
        elevationProxy.View_ElevationIndicatorSetMinElevation(0);
        elevationProxy.View_ElevationIndicatorSetMaxElevation(100);
        elevationProxy.View_ElevationIndicatorSetCurrentElevation(40);
        elevationProxy.View_ElevationIndicatorSetElevationLabel("40 m");
        assertEquals("40 m", elevationProxy.View_ElevationIndicatorGetElevationLabel());
        assertEquals(40, elevationProxy.View_ElevationIndicatorGetCurrentElevation(), 0);
        elevation.layout(0, 0, 60, 300);
        TextPositions elevationCanvas = new TextPositions(Bitmap.createBitmap(60, 300, Bitmap.Config.ARGB_8888));
        elevation.draw(elevationCanvas);
        assertFalse(elevationCanvas.m_positions.isEmpty());
        // Over a range of 1000 to 1100, an alternate elevation on the current one is drawn just below it.
        elevationProxy.View_ElevationIndicatorSetMinElevation(1000);
        elevationProxy.View_ElevationIndicatorSetMaxElevation(1100);
        elevationProxy.View_ElevationIndicatorSetCurrentElevation(1050);
        elevationProxy.View_ElevationIndicatorSetAlternateElevation(1050);
        elevationProxy.View_ElevationIndicatorEnableAlternateElevation(true);
        elevationCanvas = new TextPositions(Bitmap.createBitmap(60, 300, Bitmap.Config.ARGB_8888));
        elevation.draw(elevationCanvas);
        int drawn = elevationCanvas.m_positions.size();
        // The last two texts drawn are the current and alternate elevations. The alternate one
        // lies more than 0 and less than 40 px lower.
        float below = elevationCanvas.m_positions.get(drawn - 1)[1] - elevationCanvas.m_positions.get(drawn - 2)[1];
        assertTrue(String.valueOf(below), below > 0 && below < 40);

        FieldAppsUiEyeView eye = ShadowJavaScriptUiContext.createView(FieldAppsUiEyeView.class);
        ((FieldAppsUiEyeView.FieldAppsUiEyeViewProxy) eye.getPortableUiViewProxy()).View_EyeSetVerticalAngle(Math.toRadians(30));
        // 30 degrees given in radians becomes a rotation of 30 on the image child.
        assertEquals(30, ((ImageView) eye.getChildAt(0)).getRotation(), 0);
        Bitmap shadowed = ((BitmapDrawable) ((ImageView) eye.getChildAt(0)).getDrawable()).getBitmap();
        // The image child's bitmap is 48 px wide.
        assertEquals(48, shadowed.getWidth());
    }

    @Test
    public void imsSignInReportsTheTokenOrANonRecoverableErrorAndStops()
    {
        FieldAppsUiImsSignInWebView signIn = ShadowJavaScriptUiContext.createView(FieldAppsUiImsSignInWebView.class);
        PortableUiViewProxy proxy = signIn.getPortableUiViewProxy();
        List<String> heard = new ArrayList<String>();
        // Listens for the token-found and non-recoverable-error messages and records each as its
        // type plus the JSON data.
        IMessageHandler handler = new IMessageHandler()
        {
            @Override public List<String> GetMessageTypes() { return Arrays.asList("FieldApps.Message.OnTokenFound", "FieldApps.Message.OnNonRecoverableError"); }
            @Override public void HandleMessage(String type, com.eclipsesource.json.JsonValue data) { heard.add(type + " " + data); }
        };
        MobileDgn.Messages().AddHandler(handler);
        try
        {
            ((FieldAppsUiImsSignInWebView.FieldAppsUiImsSignInWebViewProxy) proxy).View_SetAppRelyingPartyUri("https://app.example/");
            ((FieldAppsUiImsSignInWebView.FieldAppsUiImsSignInWebViewProxy) proxy).View_StartImsLoginSession("http://127.0.0.1:8080/signin");
            // Starting a session loads the given sign-in URL in the web view.
            assertEquals("http://127.0.0.1:8080/signin", shadowOf((WebView) signIn).getLastLoadedUrl());

            // The page's JavaScript interface is registered as "FindTokenObject"; the test calls
            // it as the loaded page would.
            FieldAppsUiImsSignInWebView.FindTokenInterface page = (FieldAppsUiImsSignInWebView.FindTokenInterface) shadowOf((WebView) signIn).getJavascriptInterface("FindTokenObject");
            String assertion = "<saml:Assertion ID=\"1\"><saml:Audience>https://app.example/</saml:Audience></saml:Assertion>";
            // The assertion's audience matches the relying-party URI set above, so the whole
            // `saml:Assertion` element, taken out of its wrapper, becomes the token.
            page.findToken("<r>" + assertion + "</r>");
            // Only two messages arrive in all, so this not-found call, made after a token was
            // found, reports nothing.
            page.onTokenNotFound();
            ((FieldAppsUiImsSignInWebView.FieldAppsUiImsSignInWebViewProxy) proxy).View_StartImsLoginSession("http://127.0.0.1:8080/signin");
            // After a fresh session, a page without a token ends in a non-recoverable error with
            // empty data.
            page.onTokenNotFound();
            // The messages reach the handler only after the main looper is idled.
            ShadowLooper.idleMainLooper();
            assertEquals(Arrays.asList("FieldApps.Message.OnTokenFound {\"token\":\"" + assertion.replace("\"", "\\\"") + "\"}",
                    "FieldApps.Message.OnNonRecoverableError {}"), heard);

            // Stopping is the web engine's (stopLoading), which Robolectric's web view does not record.
            ((FieldAppsUiImsSignInWebView.FieldAppsUiImsSignInWebViewProxy) proxy).View_StopImsLoginSession();
        }
        finally
        {
            MobileDgn.Messages().RemoveHandler(handler);
        }
    }

    @Test
    public void filteredEditTextKeepsItsValueWithinBounds()
    {
        AttributeSet attributes = Robolectric.buildAttributeSet().build();
        FilteredEditText number = new FilteredEditText(m_activity, attributes);
        // With bounds 5 to 50: "007" keeps its value without the leading zeros as "7", and "80" is
        // held to 50. "2" stays as typed until `validateMinValue` raises it to 5.
        number.setMinValue(5);
        number.setMaxValue(50);
        number.setText("007");
        assertEquals("7", number.getText().toString());
        number.setText("80");
        assertEquals("50", number.getText().toString());
        number.setText("2");
        number.validateMinValue();
        assertEquals("5", number.getText().toString());
    }

    @Test
    public void keyboardAwareLayoutReadsIgnoreKeyboardPerChild()
    {
        KeyboardAwareLayout layout = new KeyboardAwareLayout(m_activity, R.layout.audioplayback_view);
        AttributeSet ignoring = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "match_parent").addAttribute(android.R.attr.layout_height, "match_parent")
                .addAttribute(R.attr.ignoreKeyboard, "false").build();
        // An explicit `ignoreKeyboard` of false is read into the child's layout params.
        assertFalse(((KeyboardAwareLayout.LayoutParams) layout.generateLayoutParams(ignoring)).ignoreKeyboard);
        AttributeSet plain = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "match_parent").addAttribute(android.R.attr.layout_height, "match_parent").build();
        // Without the attribute, `ignoreKeyboard` defaults to true.
        assertTrue(((KeyboardAwareLayout.LayoutParams) layout.generateLayoutParams(plain)).ignoreKeyboard);
    }

    @Test
    public void croppingAndPopups()
    {

        // A 20x20 crop centred on the image is drawn into 30x30 bounds. Only the drawing itself is
        // checked, for not throwing.
        FocusedCropDrawable crop = FocusedCropDrawable.createFocusedOnCenter(m_activity, R.drawable.eye_look_right_48, 20, 20, 0);
        crop.setBounds(0, 0, 30, 30);
        crop.draw(new Canvas(Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));

        View anchor = place(PortableUiView.class, 10, 10, 40, 40);
        // The anchored menu's window is showing, focusable and closes on outside touches once
        // shown.
        AnchoredPopupWindow menu = new AnchoredPopupWindow(anchor);
        menu.setContentView(new TextView(m_activity));
        menu.showAsPopDownMenu();
        assertTrue(menu._window.isShowing());
        assertTrue(menu._window.isFocusable());
        assertTrue(menu._window.isOutsideTouchable());
        menu.dismiss();

        // Showing the wrapper before it has content throws `IllegalStateException`. Once content
        // is set it shows, and unlike the anchored menu it is not focusable.
        PopupWindowWrapper popup = new PopupWindowWrapper(m_activity);
        try
        {
            popup.showAsPopDownMenu(anchor, 0, 0);
            throw new AssertionError();
        }
        catch (IllegalStateException expected)
        {
        }
        popup.setContentView(new TextView(m_activity));
        popup.showAsPopDownMenu(anchor, 5, 5);
        assertTrue(popup._window.isShowing());
        assertFalse(popup._window.isFocusable());
        popup.dismiss();

        // A touch outside closes it through its onDismiss hook.
        int[] dismissed = new int[1];
        // Counts calls to the `onDismiss` hook.
        PopupWindowWrapper hooked = new PopupWindowWrapper(m_activity)
        {
            @Override
            protected void onDismiss()
            {
                dismissed[0]++;
            }
        };
        hooked.setContentView(new TextView(m_activity));
        hooked.showAsPopDownMenu(anchor, 5, 5);
        // An `ACTION_OUTSIDE` event sent to the popup's root view closes the window and calls
        // `onDismiss` exactly once.
        hooked._window.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertFalse(hooked._window.isShowing());
        assertEquals(1, dismissed[0]);

    }
}
