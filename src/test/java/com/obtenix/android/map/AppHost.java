/*
 * Launches the app under Robolectric the way the Android launcher or a file viewer would, and
 * plays the engine's side by sending UI messages read from a JSON file. startBackStage builds
 * MainActivity and pumps the main looper until MainActivity asks to start the back stage, then
 * builds that activity. coldStart first tears down every back stage recorded in s_backStages and
 * clears the once-per-process flags, so the same path can run again within one JVM.
 * waitForStartedActivity is the shared polling step, and screenshot renders an activity's window
 * into a PNG under target.
 */
package com.obtenix.android.map;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.obtenix.android.dgn.MobileDgn;
import com.obtenix.android.service.GPSService;
import com.obtenix.stub.engine.Engine;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part (Android's, here Robolectric's) and no more. It launches
 * MainActivity as the launcher does, or with ACTION_VIEW of -Dapp.open=PATH, starts the back stage
 * the splash asks for, sends the messages of -Dapp.messages=FILE to the UI as the engine does, and
 * prints the activities the app asks to start and the engine stand-in's record.
 * Run: mvn -q test -Dtest=AppHost [-Dapp.open=PATH] [-Dapp.messages=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost
{
    /**
     * Every back stage that startBackStage has built, kept so coldStart can pause, stop and
     * destroy them before a new start; coldStart empties it afterwards.
     */
    private static final List<ActivityController<MapMobileBackStageActivity>> s_backStages =
            new ArrayList<ActivityController<MapMobileBackStageActivity>>();

    @Test
    public void run() throws Exception
    {
        // Sends android.util.Log output to standard output so the app's logs appear in the run's
        // console.
        ShadowLog.stream = System.out;
        String open = System.getProperty("app.open", "");
        // With no app.open the app gets the launcher's MAIN intent; otherwise it gets a VIEW of
        // the file's absolute path, so a relative path given on the command line still yields a
        // full file URI.
        Intent launch = open.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(open).getAbsoluteFile()));
        MapMobileBackStageActivity backStage = startBackStage(launch, true).get();

        String messages = System.getProperty("app.messages", "");
        if (!messages.isEmpty())
        {
            try (FileReader reader = new FileReader(messages))
            {
                // The file must hold a JSON array of objects, each with a string "type" and an
                // optional "data"; a missing data becomes an empty object, so [{"type":"X"}] sends
                // X with {}. Idling the looper after each send lets its handlers run before the
                // next message, keeping them in file order.
                for (JsonValue message : JsonArray.readFrom(reader))
                {
                    JsonObject m = message.asObject();
                    JsonValue data = m.get("data");
                    MobileDgn.Messages().SendToUi(m.get("type").asString(), data == null ? new JsonObject() : data);
                    ShadowLooper.idleMainLooper();
                }
            }
        }
        // With a timeout of 0 the do-while in waitForStartedActivity still idles and checks once,
        // so this loop prints and drops every started activity and ends at the first check that
        // finds none.
        for (Intent started; (started = waitForStartedActivity(0)) != null; )
            ;
        screenshot(backStage, "backstage");
        System.out.println(Engine.report());
    }

    /**
     * Starts MainActivity with the launch intent, runs the main looper until its init task asks
     * for the back stage, and starts that.
     */
    public static ActivityController<MapMobileBackStageActivity> startBackStage(Intent launch, boolean screenshots) throws Exception
    {
        Activity splash = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        if (screenshots)
            screenshot(splash, "splash");
        // Loops for up to 20 seconds, with 10 ms sleeps, until MainActivity's init task requests
        // the back stage; that request's intent, extras included, is what the back stage is built
        // with.
        Intent backStageIntent = waitForStartedActivity(20000);
        ActivityController<MapMobileBackStageActivity> backStage = Robolectric.buildActivity(MapMobileBackStageActivity.class, backStageIntent).setup();
        // Lets messages the back stage posted during setup run before the caller looks at its
        // state.
        ShadowLooper.idleMainLooper();
        s_backStages.add(backStage);
        return backStage;
    }

    /**
     * As a new process would: the back stages started before are gone and MobileDgn initialises
     * again, as GPSService does (each once per process), then the app starts as startBackStage does.
     */
    static ActivityController<MapMobileBackStageActivity> coldStart(Intent launch) throws Exception
    {
        // Destroying the old activities and removing them as message handlers keeps later messages
        // from reaching them.
        for (ActivityController<MapMobileBackStageActivity> backStage : s_backStages)
        {
            backStage.pause().stop().destroy();
            MobileDgn.Messages().RemoveHandler(backStage.get());
        }
        s_backStages.clear();
        // Clearing these static flags by reflection makes MobileDgn and GPSService initialise
        // again on the next start, as they would in a fresh process.
        ReflectionHelpers.setStaticField(MobileDgn.class, "s_initialized", false);
        ReflectionHelpers.setStaticField(GPSService.class, "initialized", false);
        ReflectionHelpers.setStaticField(GPSService.class, "running", false);
        return startBackStage(launch, false);
    }

    /** Runs the main looper until the app asks for an activity, and prints what it asked for. */
    static Intent waitForStartedActivity(long timeoutMillis) throws InterruptedException
    {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + timeoutMillis;
        do
        {
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity takes the intent off the shadow's queue, so each started
            // activity is returned only once.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null)
            {
                System.out.println("started activity: action=" + started.getAction() + " component=" + started.getComponent()
                        + " data=" + started.getData() + " type=" + started.getType()
                        + " extras=" + (started.getExtras() == null ? "{}" : started.getExtras().toString()));
                return started;
            }
            // Sleeping gives background threads time to post work to the main looper before the
            // next idle.
            Thread.sleep(10);
        }
        while (System.currentTimeMillis() < end);
        return null;
    }

    public static File screenshot(Activity activity, String name) throws IOException
    {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a decor view that has not been
        // laid out yields a 1 by 1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory, so that directory must already
        // exist, as it does in a Maven build.
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
        return file;
    }
}
