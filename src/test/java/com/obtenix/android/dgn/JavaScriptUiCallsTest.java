/*
 * Calls JavaScriptUi's static helpers by reflection, the way the engine reaches them, on the
 * running test activity. Results are checked on Android objects and in the calls and callbacks the
 * Engine class records. Dialog tests click a shown dialog and then idle the main looper, because
 * the choice reaches the engine as a posted message. Drawable tests load images by file name and
 * sample their pixels, and other results are read through Robolectric shadows. A test that changes
 * the default time zone or locale restores both in a finally block.
 */
package com.obtenix.android.dgn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obtenix.stub.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JavaScriptUi's calls for the engine, made as the engine makes them. */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptUiCallsTest extends RunningJavaScriptUi
{
    /**
     * Reflection reaches the static method whatever its visibility. The result is cast unchecked
     * to the type the caller assigns it to, so a wrong target type fails as a ClassCastException
     * at the call site. Primitive results come back boxed.
     */
    @SuppressWarnings("unchecked")
    private static <T> T call(String method, ClassParameter<?>... parameters)
    {
        return (T) ReflectionHelpers.callStaticMethod(JavaScriptUi.class, method, parameters);
    }

    private JavaScriptUiContext context()
    {
        return m_activity.getJavaScriptUiContext();
    }

    /**
     * Builds the dialog's JSON around the given buttons array, with callback id 77, and shows it,
     * because AlertDialog creates its buttons and list only when shown.
     */
    private AlertDialog showSpecialDialog(String buttons)
    {
        AlertDialog dialog = call("createSpecialDialog", ClassParameter.from(JavaScriptUiContext.class, context()), ClassParameter.from(int.class, 77),
                ClassParameter.from(CharSequence.class, "{\"title\":\"Save\",\"message\":\"Keep it?\",\"buttons\":" + buttons + "}"));
        dialog.show();
        return dialog;
    }

    @Test
    public void dialogsSendTheChoiceBackToJavaScript()
    {
        // Callback id 42 comes back as the last value of the message call. The second value is 0
        // for the negative button and 1 for the positive one.
        AlertDialog confirm = call("createDialog", ClassParameter.from(JavaScriptUiContext.class, context()), ClassParameter.from(int.class, 42), ClassParameter.from(CharSequence.class, "DTC"));
        confirm.show();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The click's message is posted, so the looper must run before the engine sees it.
        ShadowLooper.idleMainLooper();
        assertTrue(Engine.calls.contains("JavaScriptUi.message -1, 0, -1, -1, 42"));
        // With the shorter flag string the negative button is hidden, leaving only the positive
        // one.
        AlertDialog ok = call("createDialog", ClassParameter.from(JavaScriptUiContext.class, context()), ClassParameter.from(int.class, 42), ClassParameter.from(CharSequence.class, "DT"));
        ok.show();
        assertEquals(View.GONE, ok.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Engine.calls.contains("JavaScriptUi.message -1, 1, -1, -1, 42"));

        // With two buttons the second maps to the negative button, so clicking it reports its key,
        // No, rather than its text.
        AlertDialog buttons = showSpecialDialog("[{\"key\":\"Yes\",\"text\":\"Keep\"},{\"key\":\"No\",\"text\":\"Drop\"}]");
        assertEquals("Keep it?", shadowOf(buttons).getMessage());
        buttons.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Engine.callbacks.contains("77 _OnOptionPicked No"));
        // Cancelling instead of clicking reports the key Cancel, which no button declares.
        showSpecialDialog("[{\"key\":\"Yes\",\"text\":\"Keep\"}]").cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(Engine.callbacks.contains("77 _OnOptionPicked Cancel"));

        // Four buttons are shown as a list instead, placed as the second child of the dialog's
        // layout with one row per button.
        AlertDialog list = showSpecialDialog("[{\"key\":\"A\",\"text\":\"a\"},{\"key\":\"B\",\"text\":\"b\"},{\"key\":\"C\",\"text\":\"c\"},{\"key\":\"D\",\"text\":\"d\"}]");
        ListView choices = (ListView) ((LinearLayout) shadowOf(list).getView()).getChildAt(1);
        assertEquals(4, choices.getAdapter().getCount());
        // Picking row 3 reports the fourth key and also dismisses the dialog.
        choices.performItemClick(null, 3, 3);
        assertTrue(Engine.callbacks.contains("77 _OnOptionPicked D"));
        assertFalse(list.isShowing());
    }

    @Test
    public void fontsAndDrawablesByName()
    {
        Context activity = m_activity;
        Typeface boldItalic = JavaScriptUi.getTypefaceForFontWeightAndStyle(activity, 2, 1);
        // Typefaces are cached, so the same weight and style return the same object.
        assertSame(boldItalic, JavaScriptUi.getTypefaceForFontWeightAndStyle(activity, 2, 1));
        assertNotSame(boldItalic, JavaScriptUi.getTypefaceForFontWeightAndStyle(activity, 0, 0));
        // An out-of-range weight and style give the same typeface as 0 and 0.
        assertSame(JavaScriptUi.getTypefaceForFontWeightAndStyle(activity, 0, 0), JavaScriptUi.getTypefaceForFontWeightAndStyle(activity, 7, 7));

        // The file extension is dropped to find the drawable resource. A name with no resource
        // gives 0.
        assertEquals(com.obtenix.util.R.drawable.ico_play, JavaScriptUi.getDrawableResourceId("ico_play.png"));
        assertEquals(0, JavaScriptUi.getDrawableResourceId("nothing.png"));
    }

    @Test
    public void backgroundsFromStatesShapesAndLayers()
    {
        View button = new View(m_activity);
        // The first image is shown in the normal state and the second in the pressed state, as the
        // sampled pixels below show.
        call("setViewStateListBackgroundDrawable", ClassParameter.from(View.class, button), ClassParameter.from(String.class, "ico_play.png"),
                ClassParameter.from(String.class, "ico_pause.png"), ClassParameter.from(String.class, null), ClassParameter.from(String.class, null));
        StateListDrawable states = (StateListDrawable) button.getBackground();
        states.setState(new int[] {android.R.attr.state_pressed});
        // Pixel (16, 16) is sampled from the image shown in each state and compared with that
        // image's color.
        assertEquals(Color.rgb(230, 126, 34), ((BitmapDrawable) states.getCurrent()).getBitmap().getPixel(16, 16));
        states.setState(new int[] {});
        assertEquals(Color.rgb(46, 160, 67), ((BitmapDrawable) states.getCurrent()).getBitmap().getPixel(16, 16));
        // A state whose image has no drawable is left out.
        call("setViewStateListBackgroundDrawable", ClassParameter.from(View.class, button), ClassParameter.from(String.class, "ico_play.png"),
                ClassParameter.from(String.class, "nothing.png"), ClassParameter.from(String.class, null), ClassParameter.from(String.class, null));
        states = (StateListDrawable) button.getBackground();
        states.setState(new int[] {android.R.attr.state_pressed});
        // With no pressed image, the pressed state falls back to the normal image.
        assertEquals(Color.rgb(46, 160, 67), ((BitmapDrawable) states.getCurrent()).getBitmap().getPixel(16, 16));

        Path square = call("createGraphicsPath");
        square.addRect(0, 0, 10, 10, Path.Direction.CW);
        // The stroke width sets the paint's width, and the paint style is STROKE. The last two
        // floats repeat the path's 10 by 10 size.
        ShapeDrawable outline = call("createStrokedShapeDrawable", ClassParameter.from(Path.class, square), ClassParameter.from(int.class, Color.BLUE),
                ClassParameter.from(float.class, 2f), ClassParameter.from(float.class, 10f), ClassParameter.from(float.class, 10f));
        assertEquals(Paint.Style.STROKE, outline.getPaint().getStyle());
        assertEquals(2f, outline.getPaint().getStrokeWidth(), 0);
        ShapeDrawable filled = call("createFilledShapeDrawable", ClassParameter.from(Path.class, square), ClassParameter.from(int.class, Color.RED),
                ClassParameter.from(float.class, 10f), ClassParameter.from(float.class, 10f));
        assertEquals(Paint.Style.FILL, filled.getPaint().getStyle());

        // The count chooses how many of the eight drawable slots are used, and the two given
        // become layers 0 and 1 in order.
        LayerDrawable layers = call("createLayerDrawable", ClassParameter.from(int.class, 2), ClassParameter.from(Drawable.class, filled), ClassParameter.from(Drawable.class, outline),
                ClassParameter.from(Drawable.class, null), ClassParameter.from(Drawable.class, null), ClassParameter.from(Drawable.class, null),
                ClassParameter.from(Drawable.class, null), ClassParameter.from(Drawable.class, null), ClassParameter.from(Drawable.class, null));
        assertEquals(2, layers.getNumberOfLayers());
        assertSame(outline, layers.getDrawable(1));

        PortableUiViewGroup container = place(PortableUiViewGroup.class, 0, 0, 50, 50);
        // The image view is added to the container and carries the container's proxy id instead of
        // an id of its own.
        ImageView background = call("createBackgroundImageView", ClassParameter.from(JavaScriptUiContext.class, context()), ClassParameter.from(ViewGroup.class, container));
        assertSame(container, background.getParent());
        assertEquals(container.getPortableUiViewProxy().getId(), ((IPortableUiView) background).getPortableUiViewProxy().getId());
        // The first flag turns on horizontal tiling.
        call("setViewBackgroundImage", ClassParameter.from(ImageView.class, background), ClassParameter.from(String.class, "ico_play.png"),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        assertEquals(Shader.TileMode.REPEAT, ((BitmapDrawable) background.getDrawable()).getTileModeX());
        Drawable shown = background.getDrawable();
        call("setViewBackgroundImage", ClassParameter.from(ImageView.class, background), ClassParameter.from(String.class, "nothing.png"),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, true));
        // An image name with no drawable leaves the current drawable in place.
        assertSame(shown, background.getDrawable());
    }

    @Test
    public void deviceAppVersionDatesClipboardUrlsAndFiles() throws Exception
    {
        Activity activity = m_activity;
        // These values follow the device configuration the test runs under.
        assertEquals(1, (int) call("getDeviceIdiom", ClassParameter.from(Activity.class, activity)));
        assertEquals(320f, (float) call("getDeviceScreenWidth", ClassParameter.from(Activity.class, activity)), 0.01);
        assertEquals(470f, (float) call("getDeviceScreenHeight", ClassParameter.from(Activity.class, activity)), 0.01);
        assertEquals("05.05.08.06", call("getAppVersion"));

        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        // A fixed zone and locale make the formatted text predictable. The originals are restored
        // in finally so that later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
        try
        {
            // The two ints select the date style and the time style. A long date with no time
            // spells out the month.
            assertEquals("December 15, 2026", call("formatDate", ClassParameter.from(String.class, "2026-12-15T10:30:00.000Z"), ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0)));
            String shortDateTime = call("formatDate", ClassParameter.from(String.class, "2026-12-15T10:30:00.000Z"), ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 1));
            assertTrue(shortDateTime, shortDateTime.startsWith("12/15/26 10:30") && shortDateTime.endsWith("AM"));
            // Text that does not parse comes back unchanged, and styles 0 and 0 give an empty
            // string.
            assertEquals("not a date", call("formatDate", ClassParameter.from(String.class, "not a date"), ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 1)));
            assertEquals("", call("formatDate", ClassParameter.from(String.class, "2026-12-15T10:30:00.000Z"), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0)));
        }
        finally
        {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }

        call("copyText", ClassParameter.from(String.class, "copied"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text becomes the first item of the primary clip.
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        call("openUrl", ClassParameter.from(String.class, "http://127.0.0.1/help"));
        // openUrl starts a view intent with the URL as its data.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/help", view.getDataString());

        File directory = new File(RuntimeEnvironment.getApplication().getCacheDir(), "listed");
        new File(directory, "sub").mkdirs();
        // Names come back as a JSON array, and a missing directory gives an empty array rather
        // than an error.
        assertEquals("[\"sub\"]", call("getDirectoryFileNames", ClassParameter.from(String.class, directory.getPath())));
        assertEquals("[]", call("getDirectoryFileNames", ClassParameter.from(String.class, directory.getPath() + "/missing")));
        assertTrue((boolean) call("isPathDirectory", ClassParameter.from(String.class, directory.getPath())));
        assertFalse((boolean) call("isPathFile", ClassParameter.from(String.class, directory.getPath())));
    }

    @Test
    public void delayedCallbacksAndKeyboard()
    {
        // Registers the callback name and returns the id that the delayed call fires with.
        int timer = root().createJavaScriptBooleanObjectInterface("_OnTimer");
        call("requestDelayedCallback", ClassParameter.from(int.class, timer), ClassParameter.from(long.class, 500L), ClassParameter.from(JavaScriptUiContext.class, context()));
        // At 400 ms the 500 ms delay has not yet elapsed. After 200 ms more it has, and the
        // callback runs with argument 0.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(Engine.callbacks.toString().contains("_OnTimer"));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(Engine.callbacks.toString().contains("_OnTimer 0"));

        PortableUiEditTextView edit = place(PortableUiEditTextView.class, 0, 0, 100, 30);
        ((PortableUiEditTextView.PortableUiEditTextViewProxy) edit.getPortableUiViewProxy()).View_RequestKeyboardOpen();
        // The keyboard request comes before focus, and the keyboard shows once the field has
        // focus.
        edit.requestFocus();
        ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        assertTrue(keyboard.isSoftInputVisible());
        call("forceCloseSoftKeyboard", ClassParameter.from(Activity.class, m_activity));
        assertFalse(keyboard.isSoftInputVisible());
        // loseCurrentViewFocus acts on Activity.getCurrentFocus(), which stays null under
        // Robolectric; it is left to a device.
    }
}
