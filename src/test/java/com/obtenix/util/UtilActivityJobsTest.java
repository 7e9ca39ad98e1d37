/*
 * Drives the utility library's activity-bound jobs under Robolectric, with the test playing the
 * calling program. It starts activities, installs fake apps for intents, and feeds results and
 * device state back. The tests cover forms media capture and gallery import into the cache with
 * thumbnails, fresh and mock location delivery, map directions, settings summaries, JSON grid
 * adapters with padding rows, and async result delivery through a fragment. Answers meant for
 * JavaScript are read from the Engine's callbacks, so initialize resets MobileDgn and clears the
 * Engine before each test.
 */
package com.obtenix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obtenix.android.dgn.IMessageHandler;
import com.obtenix.android.dgn.MobileDgn;
import com.obtenix.android.dgn.RunningJavaScriptUi;
import com.obtenix.android.map.BackStageTest;
import com.obtenix.stub.engine.Engine;
import com.obtenix.util.ui.AsyncResultDeliveryFragment;
import com.obtenix.util.ui.SettingsFragment;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The utility library's jobs that run in an activity, with the test doing the calling program's part. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilActivityJobsTest
{
    /** The program's media activity and its setting of the utilities' activity. */
    public static class FormsActivity extends FormsCaptureMediaActivity
    {
        /**
         * No message types and an empty handler: only the activity itself is needed, not its
         * messaging.
         */
        @Override public List<String> GetMessageTypes() { return new ArrayList<String>(); }
        @Override public void HandleMessage(String type, JsonValue data) { }
    }

    static class FormsUtils extends FormsCaptureMediaUtils
    {
        /**
         * Sets the protected static s_activity, so the static capture calls afterwards run against
         * the given activity. It must be called before any of them.
         */
        static void use(FormsCaptureMediaActivity activity) { s_activity = activity; }
    }

    @Before
    public void initialize()
    {
        RunningJavaScriptUi.initializeMobileDgn();
        Engine.clear();
    }

    /**
     * Registers an activity for the action, so the intent resolves to an app. For example,
     * install(ACTION_IMAGE_CAPTURE, "camera") adds org.example.camera/org.example.camera.Main.
     */
    private static void install(String action, String name)
    {
        ComponentName app = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // The default category is required because implicit intents passed to startActivity only
        // match filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private static JsonObject lastAnswer()
    {
        // Takes the newest callback and parses it from its first '{' to the end. A callback
        // without an object makes indexOf return -1, and substring then throws.
        String last = Engine.callbacks.get(Engine.callbacks.size() - 1);
        return JsonObject.readFrom(last.substring(last.indexOf('{')));
    }

    private static void jpeg(File file) throws Exception
    {
        // Creates the parent folders first, then writes a 20×10 JPEG at quality 90: a real image
        // that a thumbnail can be made from.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void formsMediaIsCopiedUnderTheCacheWithThumbnailsAndSentToJavaScript() throws Exception
    {
        ActivityController<FormsActivity> controller = Robolectric.buildActivity(FormsActivity.class).setup();
        FormsActivity forms = controller.get();
        FormsUtils.use(forms);
        // Serves the media store authority from BackStageTest's provider. The file the camera
        // should write is then read from its s_scanned field.
        Robolectric.setupContentProvider(BackStageTest.DeviceMediaStore.class, MediaStore.AUTHORITY);
        install(MediaStore.ACTION_IMAGE_CAPTURE, "camera");
        // The id of a JavaScript string object interface for "_OnMedia". Every answer below is
        // sent to this id.
        int answerTo = forms.getJavaScriptUiContext().getDefaultViewContext().getPortableUiViewContextProxy().createJavaScriptStringObjectInterface("_OnMedia");

        FormsCaptureMediaUtils.capturePhoto(answerTo, "form1", "photos", false);
        ShadowActivity.IntentForResult camera = shadowOf(forms).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File taken = BackStageTest.DeviceMediaStore.s_scanned;
        // Writes the photo where the camera would, before the result is delivered.
        jpeg(taken);
        // The data is null: the job finds the photo through the file it chose before starting the
        // camera, not through the result.
        shadowOf(forms).receiveResult(camera.intent, Activity.RESULT_OK, null);
        JsonObject answer = lastAnswer();
        File copy = new File(forms.getCacheDir(), "form1/photos/" + taken.getName());
        // Files is an array of strings that each hold a quoted path, so the element looks like
        // "\"<cache>/form1/photos/<name>\"" and is encoded twice.
        assertEquals("[\"\\\"" + copy.getPath() + "\\\"\"]", answer.get("Files").toString());
        assertEquals("photos", answer.get("ElementId").asString());
        assertTrue(copy.isFile());
        // The photo is moved, not copied: the original file is gone once the copy exists.
        assertFalse(taken.exists());
        // Thumbnails live in a sibling folder whose name is the media folder's name with
        // "Thumbnails" appended, for example form1/photosThumbnails/<name>.
        File thumbnail = new File(copy.getParent() + "Thumbnails", copy.getName());
        assertTrue(thumbnail.length() > 0);

        // From the gallery: a picked file is copied beside it.
        File picked = new File(forms.getFilesDir(), "picked.jpg");
        jpeg(picked);
        FormsCaptureMediaUtils.displayFormsGallery(answerTo, "form1", "photos", false);
        ShadowActivity.IntentForResult gallery = shadowOf(forms).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // The picked file arrives as the result's data URI. Its copy makes two images in the
        // folder, which gives NumberOfImages 2.
        shadowOf(forms).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(2, lastAnswer().get("NumberOfImages").asInt());

        // loadSelector lists a thumbnail per file in the folder: two here. Passing true is echoed
        // as IsSingleImage.
        FormsCaptureMediaUtils.loadSelector(answerTo, "form1", "photos", true);
        assertEquals(2, lastAnswer().get("Thumbnails").asArray().size());
        assertTrue(lastAnswer().get("IsSingleImage").asBoolean());
        // A missing thumbnail is made again, and each file keeps its own.
        thumbnail.delete();
        FormsCaptureMediaUtils.loadSelector(answerTo, "form1", "photos", true);
        for (int i = 0; i < 2; i++)
            assertEquals(new File(lastAnswer().get("Files").asArray().get(i).asString()).getName(), new File(lastAnswer().get("Thumbnails").asArray().get(i).asString()).getName());
        assertTrue(thumbnail.length() > 0);

        // Deleting through the utility also removes the file's thumbnail.
        FormsCaptureMediaUtils.deleteFile(copy.getPath());
        assertFalse(copy.exists());
        assertFalse(thumbnail.exists());

        install(MediaStore.ACTION_VIDEO_CAPTURE, "recorder");
        FormsCaptureMediaUtils.captureVideo(answerTo, "form1", "videos", true);
        ShadowActivity.IntentForResult recorder = shadowOf(forms).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.intent.getAction());
        try (OutputStream out = new FileOutputStream(BackStageTest.DeviceMediaStore.s_scanned))
        {
            // A few bytes are enough to make the recorded file exist and non-empty before the
            // result comes in.
            out.write(new byte[] {0, 0, 0, 24});
        }
        shadowOf(forms).receiveResult(recorder.intent, Activity.RESULT_OK, null);
        // The path string ends with a quote because of the double encoding shown for Files above.
        assertTrue(lastAnswer().get("Files").asArray().get(0).asString().endsWith(".mp4\""));
        // Walks the activity through the rest of its lifecycle, so whatever the media jobs hold on
        // to is released.
        controller.pause().stop().destroy();
    }

    /**
     * Records every fix it is given and counts the times finding a location failed.
     */
    private static class Heard extends LocationProviderEventListener
    {
        final List<Location> m_locations = new ArrayList<Location>();
        int m_failures;

        Heard(Context context) { super(context); }
        @Override public void onNewLocationAvailable(Location location) { m_locations.add(location); }
        @Override public void onFindingLocationFailed() { m_failures++; }
    }

    /**
     * The accuracy is in metres, and the fix is stamped with the current time so that it counts as
     * fresh.
     */
    private static Location fix(String provider, double latitude, float accuracy)
    {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(7);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void freshLocationsGoToTheListenersOrTheyHearOfTheTimeout()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Mock locations are off here, unlike the replay test, which sets the same setting to "1".
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        FreshLocationProvider provider = FreshLocationProvider.getInstance();
        Heard heard = new Heard(context);
        provider.addLocationEventListener(heard);

        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 46, 500));
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47, 10));
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 48, 900));
        ShadowLooper.idleMainLooper();
        // Of the three fixes (network at 500 m, GPS at 10 m, network at 900 m), only two reach the
        // listener. determineLocation then returns the GPS fix at latitude 47.
        assertEquals(2, heard.m_locations.size());
        assertEquals(47, provider.determineLocation().getLatitude(), 0);

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // With the network provider and Wi-Fi both off, the links come in this order: location
        // source settings first, then Wi-Fi settings.
        assertEquals(Arrays.asList(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_WIFI_SETTINGS), provider.getAllLinksToSettingsForDisabledProviders(context));
        assertFalse(provider.areAllProvidersDisabled(context));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // All providers count as disabled only once GPS is off as well.
        assertTrue(provider.areAllProvidersDisabled(context));
        provider.removeLocationEventListener(heard);
        // With no providers on and the only listener removed, there is no location to return.
        assertNull(provider.determineLocation());

        Heard waiting = new Heard(context);
        provider.addLocationEventListener(waiting);
        // Idling 15 seconds of looper time with every provider off makes the new listener hear
        // exactly one failure.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(1, waiting.m_failures);
        provider.removeLocationEventListener(waiting);
    }

    /** The device's test location providers, which Robolectric's location service lacks. */
    @Implements(LocationManager.class)
    public static class DeviceTestProviders extends ShadowLocationManager
    {
        @Implementation
        protected void setTestProviderLocation(String provider, Location location)
        {
            // Passes test-provider fixes to simulateLocation, so they reach registered listeners
            // like ordinary updates.
            simulateLocation(location);
        }
    }

    @Test
    @Config(shadows = DeviceTestProviders.class)
    public void mockLocationsReplayTheShippedCoordinates() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
        FreshLocationProvider provider = FreshLocationProvider.getInstance();
        Heard heard = new Heard(context);
        provider.addLocationEventListener(heard);
        // The replay gives a coordinate every 2 seconds.
        for (int i = 0; i < 500 && heard.m_locations.isEmpty(); i++)
        {
            Thread.sleep(10);
            // The loop polls up to 500 times, 10 ms apart, idling the looper each time so posted
            // fixes reach the listener. It stops as soon as one arrives.
            ShadowLooper.idleMainLooper();
        }
        // One of the shipped coordinates (the first may come before the listener is in place).
        assertTrue(Arrays.asList(46.5197, 46.5201, 46.5206).contains(heard.m_locations.get(0).getLatitude()));
        provider.removeLocationEventListener(heard);

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Adds the "mock" test provider that MockLocationProvider writes into. Without it,
        // getLastKnownLocation("mock") has nothing to read.
        manager.addTestProvider("mock", false, false, false, false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
        MockLocationProvider cycling = new MockLocationProvider(context, Arrays.asList("1,2,3", "bad", "4,5,6"), 1000, "mock");
        cycling.start();
        List<Double> latitudes = new ArrayList<Double>();
        for (int tick = 0; tick < 4; tick++)
        {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Read after each second of looper time. A tick that meets the bad line sets nothing,
            // so the previous latitude is read again, which gives 1, 4, 1, 1.
            latitudes.add(manager.getLastKnownLocation("mock").getLatitude());
        }
        cycling.cancel();
        // A tick a second from the start: 1, the bad line (skipped), 4, 1 again, the bad line.
        assertEquals(Arrays.asList(1.0, 4.0, 1.0, 1.0), latitudes);
    }

    @Test
    public void directionsOpenGoogleMapsOrOfferToInstallIt()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Makes startActivity fail for intents that no installed activity handles, as if Maps were
        // missing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        GoogleMapsDirections.showDirections(activity, 0, 0, 0, 0);
        // All-zero coordinates start nothing at all.
        assertNull(shadowOf(activity).getNextStartedActivity());

        GoogleMapsDirections.showDirections(activity, 6.6, 46.5, 7.4, 46.9);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.google_maps_directions_message), shadowOf(offer).getMessage());
        // The store opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button opens a store search for the Maps package.
        assertEquals("market://search?q=pname:com.google.android.apps.maps", shadowOf(activity).getNextStartedActivity().getDataString());

        // Maps is installed.
        GoogleMapsDirections.showDirections(activity, 6.6, 46.5, 7.4, 46.9);
        // The arguments are read as longitude then latitude for each point: (6.6, 46.5, 7.4, 46.9)
        // becomes saddr=46.5,6.6 and daddr=46.9,7.4. With activity checks now off, the Maps intent
        // starts directly.
        assertEquals("http://maps.google.com/maps?saddr=46.5,6.6&daddr=46.9,7.4", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsSummariesFollowTheValuesWithPasswordsMasked()
    {
        Activity host = SettingsExample.showSettings(RuntimeEnvironment.getApplication()).get();
        SettingsFragment settings = (SettingsFragment) host.getFragmentManager().findFragmentByTag("settings");
        // The list summary shows the entry label, Metres, and not the stored value.
        assertEquals("Metres", settings.findPreference("units").getSummary());
        assertEquals("ada", settings.findPreference("user").getSummary());
        // Six asterisks for the six-character seeded password.
        assertEquals("******", settings.findPreference("password").getSummary());
        ((ListPreference) settings.findPreference("units")).setValue("imperial");
        ((EditTextPreference) settings.findPreference("user")).setText("grace");
        // Changing the values updates the summaries at once, with no looper idle needed.
        assertEquals("Feet", settings.findPreference("units").getSummary());
        assertEquals("grace", settings.findPreference("user").getSummary());
    }

    /** The program's grid adapter: one text a row, with a bottom padding row. */
    private static class Cells extends JSONArrayAdapter implements PaddedGridAdapter.BottomPaddingEnabler
    {
        Cells(Context context, JSONArray data) { super(context, data); }
        @Override public View newView(int position, ViewGroup parent) { return new TextView(_context); }
        @Override public void bindView(View view, JSONObject json) { ((TextView) view).setText(json.optString("name")); }
        @Override public View getDummyView(Context c) { return new View(c); }
    }

    @Test
    public void adaptersShowJsonRowsWithPaddingRows() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Cells cells = new Cells(activity, new JSONArray("[{\"name\":\"a\"},{\"name\":\"b\"},{\"name\":\"c\"}]"));
        assertEquals("b", ((TextView) cells.getView(1, null, null)).getText().toString());
        View recycled = cells.getView(0, null, null);
        // A view passed back in is reused and bound again, here to the third row's "c".
        assertSame(recycled, cells.getView(2, recycled, null));
        assertEquals("c", ((TextView) recycled).getText().toString());

        GridView grid = new GridView(activity);
        grid.setNumColumns(2);
        grid.setAdapter(cells);
        // Measuring with an exact 200×400 size gives the grid its width before the padded adapter
        // is built around it.
        grid.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        PaddedGridAdapter padded = new PaddedGridAdapter(activity, cells, grid, 10);
        // One padding row of two cells on top, the three rows, then two more cells after them: 7
        // positions, with the data at positions 2 to 4.
        assertEquals(2 + 3 + 2, padded.getCount());
        assertFalse(padded.isEnabled(0));
        // Padding positions are disabled and have no item. Position 2 maps to the first JSON row.
        assertNull(padded.getItem(1));
        assertEquals("a", ((JSONObject) padded.getItem(2)).getString("name"));
        View padding = padded.getView(0, null, grid);
        // The 10 passed to the adapter is taken as dp: it is scaled by the display density and
        // rounded to pixels.
        assertEquals(Math.round(10 * activity.getResources().getDisplayMetrics().density), padding.getLayoutParams().height);
        // The two trailing positions get their own negative view types, apart from the data rows'
        // types.
        assertEquals(-101, padded.getItemViewType(5));
        assertEquals(-100, padded.getItemViewType(6));

        ListAdapter wrapped = new ListAdapterWrapper(cells);
        assertEquals(3, wrapped.getCount());
        // The wrapper passes the count and ids straight through from the adapter it wraps.
        assertEquals(cells.getItemId(2), wrapped.getItemId(2));
    }

    /** The program's activity that waits for a task's result. */
    public static class Waiting extends Activity implements AsyncResultDeliveryFragment.Recipient
    {
        /**
         * Collects the ids whose results became ready, in order.
         */
        final List<String> m_ready = new ArrayList<String>();
        @Override public void onDeliveryReady(String id) { m_ready.add(id); }
    }

    static class Counting extends AsyncResultTask<Counting>
    {
        int m_count;
        Counting(Context context, AsyncResultListener<Counting> listener) { super(context, listener); }
        /**
         * Runs off the main thread and sets the count that the test reads once delivery is done.
         */
        @Override protected Object doInBackground(Void... nothing) { m_count = 42; return null; }
        @Override protected Counting asTask() { return this; }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void asyncResultsAreDeliveredToTheWaitingActivity() throws Exception
    {
        Waiting activity = Robolectric.buildActivity(Waiting.class).setup().get();
        AsyncResultDeliveryFragment delivery = AsyncResultDeliveryFragment.newInstance("count");
        // commitNow attaches the fragment before the task is created, so the task has somewhere to
        // deliver.
        activity.getFragmentManager().beginTransaction().add(delivery, "delivery").commitNow();
        Counting task = new Counting(activity, delivery);
        task.execute();
        // Sleeps in real time while the background work runs, idling the main looper each time so
        // the result is posted and delivered. It gives up after about 2 seconds.
        for (int i = 0; i < 200 && !task.isFinished(); i++)
        {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The activity hears the fragment's id "count" exactly once, and the fragment holds the
        // finished task itself.
        assertEquals(Arrays.asList("count"), activity.m_ready);
        assertSame(task, delivery.getDelivery());
        assertEquals(42, task.m_count);
        // The task keeps the application context even though it was built with the activity.
        assertSame(RuntimeEnvironment.getApplication(), task.getContext());
    }
}
