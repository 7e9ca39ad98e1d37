/*
 * Drives each simple PortableUi widget through its proxy's View_ methods, the calls the engine
 * makes, and checks both the Android view state and the callbacks recorded in Engine. Every test
 * places its widget on the default view context's root through place from RunningJavaScriptUi,
 * which starts a fresh activity and clears Engine before each test, so recordings never carry
 * over. The activity runs at xhdpi, so sizes given in points come out doubled in pixels. Native
 * graphics lets the drawing tests read real pixel colours, and widgets that load in the background
 * are waited for with idleUntil.
 */
package com.obtenix.android.dgn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.obtenix.stub.engine.Engine;
import com.obtenix.stub.engine.ShadowJavaScriptUiContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The simple PortableUi widgets, created and driven as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class PortableUiWidgetsTest extends RunningJavaScriptUi
{
    /**
     * Joins every recorded callback into one string for substring checks of a name with its data;
     * it shows whether a callback happened, not how often, so the Enter key check counts through
     * the list instead.
     */
    private static String callbacks()
    {
        return Engine.callbacks.toString();
    }

    /**
     * Writes a PNG of the given size to the app's cache directory, every pixel opaque black; the
     * quality argument has no effect for lossless PNG, and reusing a name overwrites the earlier
     * file.
     */
    private static File imageFile(String name, int width, int height) throws Exception
    {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        try (OutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void textViewSizesStylesFormatsAndMeasures()
    {
        PortableUiTextView text = place(PortableUiTextView.class, 0, 0, 200, 40);
        PortableUiTextView.PortableUiTextViewProxy proxy = (PortableUiTextView.PortableUiTextViewProxy) text.getPortableUiViewProxy();
        // Measuring leaves the view's own size as it was, in pixels.
        float initialSize = text.getTextSize();
        proxy.View_MeasureText("Measured", 40);
        assertEquals(initialSize, text.getTextSize(), 0.01);
        // View_SetTextSize takes points: 14 points at density 2 give 28 pixels.
        proxy.View_SetTextSize(14);
        assertEquals(28, text.getTextSize(), 0.01);
        // A non-zero adjusted size overrides the set one (10 points, 20 pixels); 0 drops the
        // override and the 28 pixels from View_SetTextSize come back.
        proxy.View_SetAdjustedTextSize(10);
        assertEquals(20, text.getTextSize(), 0.01);
        proxy.View_SetAdjustedTextSize(0);
        assertEquals(28, text.getTextSize(), 0.01);

        // A copy of the view's paint, so resizing it leaves the view alone; matching it at 40
        // shows View_MeasureText uses its size without density scaling.
        Paint paint = new Paint(text.getPaint());
        paint.setTextSize(40);
        assertEquals(paint.measureText("Measured"), proxy.View_MeasureText("Measured", 40), 0.01);
        assertEquals(28, text.getTextSize(), 0.01);

        proxy.View_SetFontWeightAndStyle(2, 1);
        // assertSame needs the very same Typeface instance, so the lookup must return one object
        // for each weight and style pair.
        assertSame(JavaScriptUi.getTypefaceForFontWeightAndStyle(text.getContext(), 2, 1), text.getTypeface());
        assertNotSame(JavaScriptUi.getTypefaceForFontWeightAndStyle(text.getContext(), 0, 0), text.getTypeface());
        proxy.View_SetTextLineBreakMode(4);
        assertEquals(TextUtils.TruncateAt.END, text.getEllipsize());

        // The JSON lists ranges with their transforms; characters 0 to 4, "Bold", become bold, and
        // the span ends at 4, so endpos is exclusive like Android span ends.
        proxy.View_SetFormattedText("Bold then plain", "{\"indices\":[{\"startpos\":0,\"endpos\":4,\"transforms\":[{\"type\":\"bold\"}]}]}");
        Spanned shown = (Spanned) text.getText();
        StyleSpan bold = shown.getSpans(0, shown.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(4, shown.getSpanEnd(bold));
        proxy.View_SetRichText("Plain");
        assertEquals("Plain", text.getText().toString());

        // The first argument becomes the left padding (1 point, 2 pixels) and the last the bottom
        // (4 points, 8 pixels).
        proxy.View_SetTextPadding(1, 2, 3, 4);
        assertEquals(2, text.getPaddingLeft());
        assertEquals(8, text.getPaddingBottom());
    }

    @Test
    public void editTextSettingsAndCallbacks()
    {
        PortableUiEditTextView edit = place(PortableUiEditTextView.class, 0, 0, 200, 40);
        PortableUiEditTextView.PortableUiEditTextViewProxy proxy = (PortableUiEditTextView.PortableUiEditTextViewProxy) edit.getPortableUiViewProxy();
        // A fresh field keeps its text class, on several lines, when suggestions are turned off.
        proxy.View_TextInputViewDisableAutoCorrection();
        assertEquals(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS, edit.getInputType());
        // A PIN: numbers, then secure entry.
        proxy.View_TextInputViewSetKeyboardType(1);
        // Secure entry on a number keyboard must give the number password variation; only class
        // and variation bits are compared, so flags such as multi-line don't matter.
        proxy.View_TextInputViewSetSecureTextEntry(true);
        assertEquals(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD, edit.getInputType() & (EditorInfo.TYPE_MASK_CLASS | EditorInfo.TYPE_MASK_VARIATION));
        proxy.View_TextInputViewSetSecureTextEntry(false);
        // Keyboard 2 sets the email variation and going back to 1 clears it, so each keyboard type
        // replaces the variation rather than adding to it.
        proxy.View_TextInputViewSetKeyboardType(2);
        assertEquals(EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType() & EditorInfo.TYPE_MASK_VARIATION);
        proxy.View_TextInputViewSetKeyboardType(1);
        assertEquals(EditorInfo.TYPE_CLASS_NUMBER, edit.getInputType() & EditorInfo.TYPE_MASK_CLASS);
        assertEquals(0, edit.getInputType() & EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        proxy.View_TextInputViewSetKeyboardType(0);
        proxy.View_TextInputViewSetReturnKeyType(5);
        assertEquals(EditorInfo.IME_ACTION_DONE, edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        proxy.View_TextInputViewSetSecureTextEntry(true);
        assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
        proxy.View_TextInputViewSetSecureTextEntry(false);

        // With a limit of 5, eight characters are cut to the first five, "abcde", and the change
        // still reaches the engine as _OnChange.
        proxy.View_SetUserInputCharacterLimit(5);
        edit.setText("abcdefgh");
        assertEquals("abcde", edit.getText().toString());
        assertTrue(callbacks().contains("_OnChange"));
        proxy.View_SetTextSelectionIndices(1, 3);
        assertEquals(1, edit.getSelectionStart());
        assertEquals(3, edit.getSelectionEnd());

        edit.requestFocus();
        assertTrue(callbacks().contains("_OnFocus"));
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(callbacks().contains("_OnReturnKeyPress"));
        // One press of Enter on a hardware keyboard is one return.
        proxy.View_TextInputViewSetReturnKeyType(0);
        // The recordings are emptied after the answer is set, so the count below sees only this
        // key press.
        Engine.answer("_OnReturnKeyPress", true);
        Engine.callbacks.clear();
        // The down and the up of one Enter press must together report a single _OnReturnKeyPress,
        // not one per event.
        edit.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, Engine.callbacks.stream().filter(c -> c.contains("_OnReturnKeyPress")).count());
        // Back, seen before the input method handles it, is reported as the user closing the
        // keyboard.
        edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(callbacks().contains("_OnExplicitKeyboardCloseAndroid"));
        edit.clearFocus();
        assertTrue(callbacks().contains("_OnBlur"));

        proxy.View_SetEditable(false);
        assertFalse(edit.isEnabled());
    }

    @Test
    public void imageViewLoadsFromPathsAndAnswersWithItsSize() throws Exception
    {
        PortableUiImageView image = place(PortableUiImageView.class, 0, 0, 100, 100);
        PortableUiImageView.PortableUiImageViewProxy proxy = (PortableUiImageView.PortableUiImageViewProxy) image.getPortableUiViewProxy();
        File file = imageFile("photo.png", 30, 20);
        // The file loads in the background, so success is waited for; it carries the image's 20
        // pixel height, 30 pixel width and the file's modification time.
        proxy.View_SetAbsolutePath(file.getPath(), "{}");
        idleUntil(() -> callbacks().contains("_OnPathSetSuccess {\"id\":0,\"height\":20,\"width\":30,\"lastModified\":" + file.lastModified() + "}"));
        assertEquals(30, proxy.View_GetBitmap().getWidth());

        // A relative path, a missing file and a missing asset must each fail; the asserts look for
        // the failures with ids 1 and 2.
        proxy.View_SetAbsolutePath("relative.png", "{}");
        proxy.View_SetAbsolutePath(file.getPath() + ".missing", "{}");
        proxy.View_SetAssetPath("missing.png", "{}");
        assertTrue(callbacks().contains("_OnPathSetFailure {\"id\":1}"));
        assertTrue(callbacks().contains("_OnPathSetFailure {\"id\":2}"));

        // A resource image set while a file still loads stays.
        proxy.View_SetAbsolutePath(file.getPath(), "{}");
        // The resource answers at once, 32 x 32; once the sleep and looper run let the earlier
        // file load finish, the resource must still be shown, so a later path wins over a load
        // already running.
        proxy.View_SetResourcePath("ico_play.png", "{}");
        assertTrue(callbacks().contains("_OnPathSetSuccess {\"id\":0,\"height\":32,\"width\":32}"));
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // A download that is no image fails as a failed decode.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("text".getBytes());
            exchange.close();
        });
        server.start();
        proxy.View_SetURL("http://127.0.0.1:" + server.getAddress().getPort() + "/page", "{}");
        // After the failure, the 32 pixel image must still be shown: a failed load leaves the
        // current picture in place.
        idleUntil(() -> callbacks().contains("_OnPathSetFailure {\"id\":3}"));
        server.stop(0);
        assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        proxy.View_FitImage();
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, image.getScaleType());
        proxy.View_FillImage();
        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());
        proxy.View_StretchImage();
        assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());

        Bitmap given = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
        proxy.View_SetBitmap(given);
        assertSame(given, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void iconViewIsTintedWithItsColour() throws Exception
    {
        PortableUiIconView icon = place(PortableUiIconView.class, 0, 0, 40, 40);
        PortableUiIconView.PortableUiIconViewProxy proxy = (PortableUiIconView.PortableUiIconViewProxy) icon.getPortableUiViewProxy();
        // The colour is set before the image; the middle pixel of the black 16 x 16 image must
        // come out exactly Color.BLUE, and success is checked at once, with no idling.
        proxy.View_SetIconColor(Color.BLUE);
        proxy.View_SetAbsolutePath(imageFile("icon.png", 16, 16).getPath(), "{}");
        assertTrue(callbacks().contains("_OnPathSetSuccess"));
        assertEquals(Color.BLUE, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(8, 8));
        proxy.View_SetAssetPath("/absolute.png", "{}");
        assertTrue(callbacks().contains("_OnPathSetFailure {\"id\":1}"));
    }

    @Test
    public void fileAnswersItsPathSettersThroughItsOneProxy() throws Exception
    {
        PortableUiFile file = place(PortableUiFile.class, 0, 0, 50, 50);
        PortableUiFile.PortableUiFileProxy proxy = (PortableUiFile.PortableUiFileProxy) file.getPortableUiViewProxy();
        // Each path setter hands its second argument back as callback data after the proxy id and
        // a space, so the letters tell which calls succeeded and which failed.
        String existing = imageFile("any.png", 2, 2).getPath();
        proxy.View_SetAbsolutePath(existing, "a");
        proxy.View_SetAbsolutePath(existing + ".missing", "b");
        proxy.View_SetAssetPath("javascript/default.js", "c");
        proxy.View_SetAssetPath("javascript/missing.js", "d");
        proxy.View_SetResourcePath("ico_stop.xml", "e");
        proxy.View_SetResourcePath("nothing.png", "f");
        proxy.View_SetURL("http://127.0.0.1/file.txt", "g");
        proxy.View_SetURL("no url", "h");
        String id = proxy.getId() + " ";
        for (String success : new String[] {"a", "c", "e", "g"})
            assertTrue(callbacks().contains(id + "_OnPathSetSuccess " + success));
        for (String failure : new String[] {"b", "d", "f", "h"})
            assertTrue(callbacks().contains(id + "_OnPathSetFailure " + failure));

        // One proxy: a touch reaches the engine once, and its border is drawn.
        proxy.View_SetBackgroundColor(0xFF0000FF);
        // Emptied after the setup calls so only the calls caused by the touch are counted.
        Engine.calls.clear();
        touch(file, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(1, Engine.calls.stream().filter(c -> c.startsWith("JavaScriptUi.pointerEvent 0")).count());
        // The colour is RGBA: 0x00FF00FF is red 0, green 255, blue 0, alpha 255, which equals
        // Color.GREEN. The 50 point view fills the 100 pixel bitmap, and pixel (50, 1) sits mid
        // top edge, inside a border 4 points (8 pixels) wide.
        proxy.View_SetBorder(4, 0x00FF00FF, 15);
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        file.draw(new Canvas(drawn));
        assertEquals(Color.GREEN, drawn.getPixel(50, 1));
    }

    @Test
    public void switchSeekBarDatePickerAndProgressReportAndShowTheirValues()
    {
        PortableUiSwitchView toggle = place(PortableUiSwitchView.class, 0, 0, 80, 30);
        ((PortableUiSwitchView.PortableUiSwitchViewProxy) toggle.getPortableUiViewProxy()).View_SetChecked(true);
        // Checking through the proxy is reported as _OnChecked; the toggle then unchecks and
        // reports _OnUnchecked.
        toggle.toggle();
        assertTrue(callbacks().contains("_OnChecked"));
        assertTrue(callbacks().contains("_OnUnchecked"));

        PortableUiSeekBarView seek = place(PortableUiSeekBarView.class, 0, 40, 200, 30);
        PortableUiSeekBarView.PortableUiSeekBarViewProxy seekProxy = (PortableUiSeekBarView.PortableUiSeekBarViewProxy) seek.getPortableUiViewProxy();
        // 25 beyond the maximum of 10 is clamped, and the engine is told the clamped 10.
        seekProxy.View_SetMaximumValue(10);
        seekProxy.View_SetCurrentValue(25);
        assertEquals(10, seek.getProgress());
        assertTrue(callbacks().contains("_OnValueChanged 10"));

        // View_SetCurrentDate takes day, month, year; the callback reports the same numbers as
        // year, month and day fields, the month unchanged.
        PortableUiDatePickerView date = place(PortableUiDatePickerView.class, 0, 80, 300, 200);
        ((PortableUiDatePickerView.PortableUiDatePickerViewProxy) date.getPortableUiViewProxy()).View_SetCurrentDate(24, 11, 2026);
        assertTrue(callbacks().contains("_OnDateSelected {\"year\":2026, \"month\":11, \"day\":24}"));

        PortableUiProgressBarView progress = place(PortableUiProgressBarView.class, 0, 300, 200, 10);
        ((PortableUiProgressBarView.PortableUiProgressBarViewProxy) progress.getPortableUiViewProxy()).View_ProgressBarSetProgress(40);
        assertEquals(40, progress.getProgress());

        PortableUiActivityIndicatorView spinner = place(PortableUiActivityIndicatorView.class, 0, 320, 30, 30);
        PortableUiActivityIndicatorView.PortableUiActivityIndicatorViewProxy spinnerProxy = (PortableUiActivityIndicatorView.PortableUiActivityIndicatorViewProxy) spinner.getPortableUiViewProxy();
        spinnerProxy.View_ActivityIndicatorStopAnimating();
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        spinnerProxy.View_ActivityIndicatorStartAnimating();
        assertEquals(View.VISIBLE, spinner.getVisibility());
    }

    @Test
    public void pageIndicatorDrawsADotAPageWithTheCurrentOneApart()
    {
        PortableUiPageIndicatorView dots = place(PortableUiPageIndicatorView.class, 0, 0, 60, 10);
        PortableUiPageIndicatorView.PortableUiPageIndicatorViewProxy proxy = (PortableUiPageIndicatorView.PortableUiPageIndicatorViewProxy) dots.getPortableUiViewProxy();
        proxy.View_PageIndicatorSetPageCount(3);
        proxy.View_PageIndicatorSetCurrentPage(2);
        // The 60 x 10 point view is 120 x 20 pixels, so the middle dot is centred at x = 60, y =
        // 10; the current page index is zero-based, so page 2 is the rightmost dot, drawn opaque,
        // the others at alpha 96.
        Bitmap drawn = Bitmap.createBitmap(120, 20, Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(drawn));
        // Dots of radius 8 px, 24 px apart, centred: at x = 36, 60 and 84.
        assertEquals(96, Color.alpha(drawn.getPixel(36, 10)));
        assertEquals(96, Color.alpha(drawn.getPixel(60, 10)));
        assertEquals(255, Color.alpha(drawn.getPixel(84, 10)));
        // x = 48 is 12 pixels from both neighbouring centres, beyond the 8 pixel radius, so
        // nothing is drawn there.
        assertEquals(0, Color.alpha(drawn.getPixel(48, 10)));
    }
}
