/*
 * Tests the back stage activity through the same cold start that AppHost uses. Each test launches
 * the app with an intent, drives it by sending UI messages and idling the main looper, and then
 * checks Engine's recorded messages and calls, UI state values, copied files and the intents the
 * activity starts. Three nested types play the other side of the device: DeviceFiles serves
 * another app's files by content URI, DeviceMediaStore answers the media store call that a photo
 * capture makes, and DeviceVideoDecoder supplies video thumbnails. Capture tests chain the back
 * stage, CaptureMediaActivity and the other app by hand, passing each result back up in turn.
 */
package com.obtenix.android.map;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.obtenix.android.dgn.AbstractUiStateManager;
import com.obtenix.android.dgn.MobileDgn;
import com.obtenix.stub.engine.Engine;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.flurry.android.FlurryAgent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class BackStageTest
{
    /**
     * Sets UI state before a start and reads back what the app wrote to it.
     */
    private final AbstractUiStateManager m_uiState = new AbstractUiStateManager();

    @Before
    public void clearState()
    {
        // Engine's record and the three keys below are reset, so each test starts signed out, with
        // no open in progress and no pending open path, and sees only its own messages.
        Engine.clear();
        m_uiState.setValue("BentleyConnect_SignedIn", false);
        m_uiState.setValue(Messages.APPSTATE_OpenInProgress, false);
        m_uiState.setValue(Messages.APPSTATE_OpenInPath, (String) null);
    }

    private static ActivityController<MapMobileBackStageActivity> start(Intent launch) throws Exception
    {
        // Every test starts through coldStart, so back stages from earlier starts, in this test or
        // an earlier one, are torn down and initialisation runs again.
        return AppHost.coldStart(launch);
    }

    private static void send(String type, JsonObject data)
    {
        // Idling after the send runs the UI handlers on the main looper before the test checks
        // their effects.
        MobileDgn.Messages().SendToUi(type, data);
        ShadowLooper.idleMainLooper();
    }

    private static List<String> messagesOfType(String type)
    {
        List<String> found = new ArrayList<String>();
        // Each entry of Engine.messages is a type, a space, then the JSON data. The trailing space
        // keeps a type from matching a longer type that begins with it, and an entry "X {}" for
        // type X yields "{}".
        for (String message : Engine.messages)
            if (message.startsWith(type + " "))
                found.add(message.substring(type.length() + 1));
        return found;
    }

    private static File write(File file, Bitmap.CompressFormat format) throws IOException
    {
        file.getParentFile().mkdirs();
        // Any real image bytes will do, because the tests compare lengths or need a decodable
        // file; even .dgn names get a 40 by 20 PNG or JPEG.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    private static File documents()
    {
        // The folder the app copies sent files into; a new MapMobileAppInfo on each call reads the
        // directory name afresh.
        return new File(new MapMobileAppInfo().getDocumentsDirectoryName());
    }

    @Test
    public void aSentFileIsCopiedUnderAFreeNameWhenSignedInAndAnnouncedOnce() throws Exception
    {
        m_uiState.setValue("BentleyConnect_SignedIn", true);
        File shared = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "site.dgn"), Bitmap.CompressFormat.PNG);
        // An empty site.dgn already in the documents folder holds that name, so the copy has to go
        // to "site (2).dgn".
        new FileOutputStream(new File(documents(), "site.dgn")).close();

        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        start(send);

        File copy = new File(documents(), "site (2).dgn");
        assertEquals(shared.length(), copy.length());
        assertEquals(copy.getPath(), m_uiState.getValue(Messages.APPSTATE_OpenInPath, ""));
        // The one send produces exactly one OpenIn command to Engine.
        assertEquals(1, messagesOfType(Messages.MAPMOBILE_COMMAND_OpenIn).size());

        // From another app's content: the file keeps its display name.
        Robolectric.setupContentProvider(DeviceFiles.class, "device.files");
        // road.dgn is not an image, so DeviceFiles reports no DATA path and the app has to read
        // the file as a stream through openFile; the copy takes the display name road.dgn.
        write(new File(DeviceFiles.directory(), "road.dgn"), Bitmap.CompressFormat.PNG);
        start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, DeviceFiles.uri("road.dgn")));
        assertEquals(new File(DeviceFiles.directory(), "road.dgn").length(), new File(documents(), "road.dgn").length());
    }

    @Test
    public void aViewedFileIsOnlyRecordedWhenSignedOutAndIgnoredWhileAnOpenIsInProgress() throws Exception
    {
        File viewed = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.dgn"), Bitmap.CompressFormat.PNG);
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(viewed)));
        // While signed out, the viewed file is not copied, but the documents path it would have
        // had is recorded as the open-in path.
        assertFalse(new File(documents(), "plan.dgn").exists());
        assertEquals(new File(documents(), "plan.dgn").getPath(), m_uiState.getValue(Messages.APPSTATE_OpenInPath, ""));

        // Clearing Engine and the path first means the assertions below see only what the
        // following four starts do.
        Engine.clear();
        m_uiState.setValue(Messages.APPSTATE_OpenInPath, (String) null);
        m_uiState.setValue(Messages.APPSTATE_OpenInProgress, true);
        // With an open in progress, both VIEW and EDIT leave the path unset and send no OpenIn.
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(viewed)));
        start(new Intent(Intent.ACTION_EDIT, Uri.fromFile(viewed)));
        // A name with no dot, or a send with no stream, is not opened either.
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(write(new File(viewed.getParentFile(), "plan"), Bitmap.CompressFormat.PNG))));
        start(new Intent(Intent.ACTION_SEND));
        assertNull(m_uiState.getValue(Messages.APPSTATE_OpenInPath, (String) null));
        assertTrue(messagesOfType(Messages.MAPMOBILE_COMMAND_OpenIn).isEmpty());
    }

    @Test
    public void gpsMessagesDriveTracking() throws Exception
    {
        start(new Intent(Intent.ACTION_MAIN));
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);

        send(Messages.MAPMOBILE_MESSAGE_GPSPrep, new JsonObject());
        // A prep message with no user trigger makes the first GPS message report triggeredByUser
        // false.
        assertEquals("{\"triggeredByUser\":false}", messagesOfType(Messages.MAPMOBILE_MESSAGE_GPS).get(0));
        send(Messages.MAPMOBILE_MESSAGE_GPSStart, new JsonObject());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        fix.setLongitude(6.6);
        fix.setTime(1000);
        // Only after GPSStart does a simulated location reach Engine, as a GPS.location call with
        // its latitude and longitude.
        shadowOf(locationManager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertTrue(Engine.calls.toString().contains("GPS.location 46.5, 6.6"));

        send(Messages.MAPMOBILE_MESSAGE_GPSStop, new JsonObject());
        // Clearing the calls after the stop means any GPS.location found below must come from the
        // location sent after it.
        Engine.calls.clear();
        shadowOf(locationManager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertFalse(Engine.calls.toString().contains("GPS.location"));

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off, a prep resets a GPSState of 2 to 0 and marks GPS as not
        // allowed; the getValue defaults of -1 and true make the asserts fail if the app wrote
        // nothing.
        m_uiState.setValue("DgnDbMvc.UiState.GPSState", 2);
        send(Messages.MAPMOBILE_MESSAGE_GPSPrep, new JsonObject());
        assertEquals(0, m_uiState.getValue("DgnDbMvc.UiState.GPSState", -1));
        assertFalse(m_uiState.getValue(Messages.APPSTATE_GPS_Allowed, true));
    }

    @Test
    public void analyticsIsOnByDefaultAndFollowsTheUi() throws Exception
    {
        start(new Intent(Intent.ACTION_MAIN));
        // A fresh start stores analytics as enabled in MobileDgn's local state before any UI
        // message arrives.
        assertEquals(JsonValue.TRUE, MobileDgn.localState().getValue("MapMobile", "enabled_analytics"));
        // Dropping the events logged during start leaves only the ones this test sends.
        FlurryAgent.s_events.clear();

        send(Messages.MVC_COMMAND_TRACK_EVENT, new JsonObject().add("type", "Opened").add("params", new JsonObject().add("a", "x").add("b", 2)));
        send(Messages.LOG_FLURRY_EVENT, new JsonObject().add("EVENT", "Measured"));
        int ends = FlurryAgent.s_sessionEnds;
        send(Messages.MAPMOBILE_MESSAGE_FlurryState, new JsonObject().add("state", false));
        send(Messages.LOG_FLURRY_EVENT, new JsonObject().add("EVENT", "Dropped"));
        assertEquals(ends + 1, FlurryAgent.s_sessionEnds);
        // The tracked event keeps its string parameter a but not the numeric b, and the logged
        // event keeps its name. Dropped, sent after analytics was turned off, is absent, and
        // turning analytics off ended one session.
        assertEquals("[Opened {a=x}, Measured]", FlurryAgent.s_events.toString());
        // Turns analytics back on, leaving the stored setting as the test found it.
        send(Messages.MAPMOBILE_MESSAGE_FlurryState, new JsonObject().add("state", true));
    }

    /** The device's media store: it scans a file handed to another app and gives its content URI. */
    public static class DeviceMediaStore extends ContentProvider
    {
        /**
         * The path of the last file the app asked the store to scan, which is where the camera is
         * expected to leave the photo; the test writes the photo there itself.
         */
        public static File s_scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras)
        {
            // The file path arrives as the call's string argument. Whatever the method name, the
            // answer is a fixed media content URI under EXTRA_STREAM.
            s_scanned = new File(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /**
     * Another app's files (a gallery, a camera's recordings, a file manager), by name under
     * content://device.files/. Images that exist tell their path; other files are read as streams.
     */
    public static class DeviceFiles extends ContentProvider
    {
        static File directory()
        {
            // Lives under the app's files directory and is created on every call, so writing into
            // it needs no setup.
            File directory = new File(RuntimeEnvironment.getApplication().getFilesDir(), "device");
            directory.mkdirs();
            return directory;
        }

        static Uri uri(String name)
        {
            return Uri.parse("content://device.files/" + name);
        }

        private static File file(Uri uri)
        {
            return new File(directory(), uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o)
        {
            MatrixCursor cursor = new MatrixCursor(
                    new String[] {OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA});
            // Returns one row: always the display name, and a DATA path only for an image that
            // exists. wide.jpg gives its path, while clip.mp4, road.dgn and the absent gone.jpg
            // give null and must be opened as streams.
            cursor.addRow(new Object[] {uri.getLastPathSegment(), getType(uri).startsWith("image/") && file(uri).exists() ? file(uri).getPath() : null});
            return cursor;
        }

        @Override
        public String getType(Uri uri)
        {
            String name = uri.getLastPathSegment();
            // The type is chosen by suffix alone: .jpg, .mp4, or a generic binary type for
            // anything else.
            return name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            // ParcelFileDescriptor.open throws FileNotFoundException for a file that is not there,
            // which is how an absent file reaches the app as unreadable.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** The device's video decoder, which Robolectric lacks: a plain first frame for any video. */
    @Implements(ThumbnailUtils.class)
    public static class DeviceVideoDecoder
    {
        @Implementation
        protected static Bitmap createVideoThumbnail(String filePath, int kind)
        {
            // An absent file has length 0, so only a non-empty video gets a 96 by 96 frame, and an
            // empty or absent one gives null. It replaces ThumbnailUtils only in tests that name
            // it in @Config.
            return new File(filePath).length() > 0 ? Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888) : null;
        }
    }

    /** The capture activity for the given source, once the other app has answered with the given file. */
    private static CaptureMediaActivity answer(MapMobileBackStageActivity backStage, int source, String expectedAction, Uri answer)
    {
        // Cleared so that capture can count the MediaCaptured messages of this one round.
        Engine.messages.clear();
        send(Messages.MAPMOBILE_MESSAGE_CaptureMedia, new JsonObject().add("source", source));
        // The back stage starts CaptureMediaActivity for a result, using the source as the request
        // code.
        ShadowActivity.IntentForResult capture = shadowOf(backStage).getNextStartedActivityForResult();
        assertEquals(source, capture.requestCode);
        CaptureMediaActivity captureActivity = Robolectric.buildActivity(CaptureMediaActivity.class, capture.intent).setup().get();
        // Once set up, CaptureMediaActivity launches the other app for a result; the action shows
        // which kind of app it asked for.
        ShadowActivity.IntentForResult otherApp = shadowOf(captureActivity).getNextStartedActivityForResult();
        assertEquals(expectedAction, otherApp.intent.getAction());
        // The other app's answer goes only to the capture activity; that activity's own result is
        // left for the caller to read or pass on.
        shadowOf(captureActivity).receiveResult(otherApp.intent, Activity.RESULT_OK, new Intent().setData(answer));
        return captureActivity;
    }

    /** Runs a capture of the given source, with the other app answering with a file of its own. */
    private static JsonObject capture(MapMobileBackStageActivity backStage, int source, String expectedAction, Uri answer)
    {
        CaptureMediaActivity captureActivity = answer(backStage, source, expectedAction, answer);
        // Passes the capture activity's result code and intent back to the back stage, as the
        // system would when the capture activity finishes.
        shadowOf(backStage).receiveResult(captureActivity.getIntent(), shadowOf(captureActivity).getResultCode(), shadowOf(captureActivity).getResultIntent());
        ShadowLooper.idleMainLooper();
        List<String> captured = messagesOfType(Messages.MAPMOBILE_MESSAGE_MediaCaptured);
        assertEquals(1, captured.size());
        JsonObject message = JsonObject.readFrom(captured.get(0));
        assertEquals(source, message.get("requestCode").asInt());
        // Whatever the source, the captured file is a copy inside the app's cache directory.
        assertTrue(message.get("filePath").asString().startsWith(RuntimeEnvironment.getApplication().getCacheDir().getPath()));
        return message;
    }

    @Test
    @Config(shadows = DeviceVideoDecoder.class)
    public void pickedAndRecordedMediaAreCopiedIntoTheCache() throws Exception
    {
        MapMobileBackStageActivity backStage = start(new Intent(Intent.ACTION_MAIN)).get();
        Robolectric.setupContentProvider(DeviceFiles.class, "device.files");
        // A wide photo taken turned: EXIF says to rotate it by 90 degrees.
        File photo = new File(DeviceFiles.directory(), "wide.jpg");
        // The image is 3000 wide and 1000 high; with the EXIF tag below, the upright photo is 1000
        // wide and 3000 high.
        Bitmap wide = Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(photo))
        {
            wide.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        File video = new File(DeviceFiles.directory(), "clip.mp4");
        try (OutputStream out = new FileOutputStream(video))
        {
            // Any non-empty content makes DeviceVideoDecoder return a frame for this file.
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }

        JsonObject image = capture(backStage, CaptureMediaActivity.PICK_IMAGE_REQUEST, Intent.ACTION_PICK, DeviceFiles.uri("wide.jpg"));
        assertEquals("photo", image.get("mediaType").asString());
        Bitmap scaled = BitmapFactory.decodeFile(image.get("filePath").asString());
        // The expected sizes are the upright 1000 by 3000 scaled by a third: 1000/3 truncates to
        // 333 wide, and 3000/3 gives 1000 high.
        assertEquals(333, scaled.getWidth());
        assertEquals(1000, scaled.getHeight());

        for (int source : new int[] {CaptureMediaActivity.CAPTURE_VIDEO_REQUEST, CaptureMediaActivity.PICK_VIDEO_REQUEST})
        {
            // A recording goes to the camera's video capture action and a pick goes to
            // ACTION_PICK; both are answered with the same clip.
            String action = source == CaptureMediaActivity.CAPTURE_VIDEO_REQUEST ? MediaStore.ACTION_VIDEO_CAPTURE : Intent.ACTION_PICK;
            JsonObject recorded = capture(backStage, source, action, DeviceFiles.uri("clip.mp4"));
            assertEquals("video", recorded.get("mediaType").asString());
            assertTrue(recorded.get("filePath").asString().endsWith(".mp4"));
            // The copy has the same length as the video, and a separate non-empty thumbnail file
            // comes with it.
            assertEquals(video.length(), new File(recorded.get("filePath").asString()).length());
            assertTrue(new File(recorded.get("thumbnailPath").asString()).length() > 0);
        }

        JsonObject fromGallery = capture(backStage, CaptureMediaActivity.PICK_FROM_GALLERY_REQUEST, Intent.ACTION_PICK, DeviceFiles.uri("wide.jpg"));
        assertEquals("photo", fromGallery.get("mediaType").asString());

        // Media that cannot be read is cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(answer(backStage, CaptureMediaActivity.PICK_IMAGE_REQUEST, Intent.ACTION_PICK, DeviceFiles.uri("gone.jpg"))).getResultCode());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(answer(backStage, CaptureMediaActivity.PICK_VIDEO_REQUEST, Intent.ACTION_PICK, DeviceFiles.uri("gone.mp4"))).getResultCode());
    }

    @Test
    public void aCapturedPhotoIsScaledIntoTheCacheAndReachesTheUiAndACancelSendsNothing() throws Exception
    {
        MapMobileBackStageActivity backStage = start(new Intent(Intent.ACTION_MAIN)).get();
        // Registered under the media store's authority so the app's provider call reaches
        // DeviceMediaStore.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        send(Messages.MAPMOBILE_MESSAGE_CaptureMedia, new JsonObject().add("source", CaptureMediaActivity.CAPTURE_PHOTO_REQUEST));
        ShadowActivity.IntentForResult capture = shadowOf(backStage).getNextStartedActivityForResult();
        assertEquals(CaptureMediaActivity.CAPTURE_PHOTO_REQUEST, capture.requestCode);

        // The camera app's part: it writes the photo where it was asked to.
        CaptureMediaActivity captureActivity = Robolectric.buildActivity(CaptureMediaActivity.class, capture.intent).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(captureActivity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Before starting the camera, the capture activity asked the media store to scan a file;
        // the photo is written to that path.
        write(DeviceMediaStore.s_scanned, Bitmap.CompressFormat.JPEG);
        shadowOf(captureActivity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(captureActivity).getResultCode());

        shadowOf(backStage).receiveResult(capture.intent, Activity.RESULT_OK, shadowOf(captureActivity).getResultIntent());
        ShadowLooper.idleMainLooper();
        JsonObject captured = JsonObject.readFrom(messagesOfType(Messages.MAPMOBILE_MESSAGE_MediaCaptured).get(0));
        // The photo request is expected to report request code 0.
        assertEquals(0, captured.get("requestCode").asInt());
        File photo = new File(captured.get("filePath").asString());
        assertTrue(photo.getPath().startsWith(RuntimeEnvironment.getApplication().getCacheDir().getPath()));
        assertTrue(photo.length() > 0);

        Engine.messages.clear();
        // A cancelled capture sends no MediaCaptured message.
        shadowOf(backStage).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(messagesOfType(Messages.MAPMOBILE_MESSAGE_MediaCaptured).isEmpty());

        // Recreated while the camera is in front, it waits for that camera and still finds the photo.
        ActivityController<CaptureMediaActivity> recreated = Robolectric.buildActivity(CaptureMediaActivity.class, capture.intent).setup();
        // Clearing the queue first means any camera start found after recreate must come from the
        // recreated activity.
        shadowOf(recreated.get()).clearNextStartedActivities();
        recreated.recreate();
        // The recreated activity does not start the camera a second time; it waits for the first
        // camera's result.
        assertNull(shadowOf(recreated.get()).getNextStartedActivityForResult());
        write(DeviceMediaStore.s_scanned, Bitmap.CompressFormat.JPEG);
        shadowOf(recreated.get()).callOnActivityResult(CaptureMediaActivity.CAPTURE_PHOTO_REQUEST, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(recreated.get()).getResultCode());
        // A camera that answers without leaving the photo gives a cancel.
        captureActivity = Robolectric.buildActivity(CaptureMediaActivity.class, capture.intent).setup().get();
        // With the scanned file deleted, the camera's OK answer finds no photo.
        DeviceMediaStore.s_scanned.delete();
        shadowOf(captureActivity).callOnActivityResult(CaptureMediaActivity.CAPTURE_PHOTO_REQUEST, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(captureActivity).getResultCode());
        // So does a pictures folder that cannot be made: here a link into a file stands in its way.
        File folder = DeviceMediaStore.s_scanned.getParentFile();
        for (File taken : folder.listFiles())
            taken.delete();
        folder.delete();
        File blocker = write(new File(folder.getParentFile(), "blocker"), Bitmap.CompressFormat.PNG);
        // The pictures folder path becomes a link to a path inside a regular file, so the folder
        // cannot be created there.
        Files.createSymbolicLink(folder.toPath(), new File(blocker, "x").toPath());
        captureActivity = Robolectric.buildActivity(CaptureMediaActivity.class, capture.intent).setup().get();
        // The cancel comes during setup itself, before any camera starts, and the activity
        // finishes.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(captureActivity).getResultCode());
        assertTrue(captureActivity.isFinishing());
    }

    @Test
    public void aRedlineIsMailedWithItsFileOrOfferedToEveryApp() throws Exception
    {
        MapMobileBackStageActivity backStage = start(new Intent(Intent.ACTION_MAIN)).get();
        // A mail app is installed.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        // The mailto SENDTO filter with the default category lets a mailto intent resolve to the
        // mail app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        // And the system's chooser.
        ComponentName chooserActivity = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chooserActivity);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        // The chooser gets the default category too, so an ACTION_CHOOSER intent resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chooserActivity, choose);

        JsonObject email = new JsonObject().add("filePath", "/sdcard/redline.png").add("bodyText", "See").add("subject", "Redline")
                .add("messageData", new JsonObject());
        send(Messages.MAPMOBILE_MESSAGE_SendRedlineEmail, email);
        // Without showAll, the redline goes straight out as a mailto SENDTO that carries the file
        // as a file URI stream, plus the subject.
        Intent mail = shadowOf(backStage).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals(Uri.fromFile(new File("/sdcard/redline.png")), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Redline", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // set changes email in place; with showAll true, the app instead starts the system chooser
        // wrapped around an ACTION_SEND.
        send(Messages.MAPMOBILE_MESSAGE_SendRedlineEmail, email.set("messageData", new JsonObject().add("showAll", true)));
        Intent chooser = shadowOf(backStage).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void anEmbeddedVideoOpensThroughTheFileProviderAndOtherFilesDoNot() throws Exception
    {
        MapMobileBackStageActivity backStage = start(new Intent(Intent.ACTION_MAIN)).get();
        // FileProvider keeps the roots of the first application it served; this one has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Robolectric's MimeTypeMap knows these extensions only once they are added here.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        File cache = RuntimeEnvironment.getApplication().getCacheDir();

        send(Messages.MAPMOBILE_MESSAGE_OpenEmbeddedFile, new JsonObject().add("fileName", new File(cache, "doc.pdf").getPath()));
        // A PDF starts no activity.
        assertNull(shadowOf(backStage).getNextStartedActivity());
        send(Messages.MAPMOBILE_MESSAGE_OpenEmbeddedFile, new JsonObject().add("fileName", new File(cache, "clip.mp4").getPath()));
        Intent play = shadowOf(backStage).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("content://com.obtenix.android.map.fileprovider/cache/clip.mp4", play.getData().toString());
    }

    @Test
    public void backIsIgnoredWhileAProjectIsExtracted() throws Exception
    {
        MapMobileBackStageActivity backStage = start(new Intent(Intent.ACTION_MAIN)).get();
        send(Messages.FIELDAPPS_MESSAGE_OnExtractingProject, new JsonObject());
        // While a project is being extracted, back leaves the activity running; the extract-failed
        // message ends that state, and the next back finishes the activity.
        backStage.onBackPressed();
        assertFalse(backStage.isFinishing());
        send(Messages.IMODELCACHE_MESSAGE_ExtractFailed, new JsonObject());
        backStage.onBackPressed();
        assertTrue(backStage.isFinishing());
    }

    @Test
    public void startAndStopOfTheBackStageAreAnnounced() throws Exception
    {
        ActivityController<MapMobileBackStageActivity> backStage = start(new Intent(Intent.ACTION_MAIN));
        // The cold start announces the back stage's start exactly once.
        assertEquals(1, messagesOfType(Messages.MAPMOBILE_MESSAGE_BackStageActivityOnStart).size());
        Engine.messages.clear();
        backStage.pause().stop();
        // Held while no JavaScript UI activity is started, then handed on in order.
        backStage.start();
        // Idling delivers the held stop message and the new start message before the checks.
        ShadowLooper.idleMainLooper();
        String stop = Messages.MAPMOBILE_MESSAGE_BackStageActivityOnStop;
        assertEquals(1, messagesOfType(stop).size());
        assertEquals(Arrays.asList(stop + " {}", Messages.MAPMOBILE_MESSAGE_BackStageActivityOnStart + " {}"), Engine.messages);
    }

    @Test
    public void profilerReportsNamedTimings() throws Exception
    {
        Profiler profiler = new Profiler();
        profiler.Start("open");
        profiler.Stop("open");
        // Stopping a name that was never started returns -1 and adds nothing, so the report holds
        // only "open".
        assertEquals(-1, profiler.iStop("never started"));
        JSONObject report = new JSONObject(profiler.MapToJsonString());
        // The recorded time for open is non-negative.
        assertTrue(report.getDouble("open") >= 0);
        assertEquals(1, report.length());
    }
}
