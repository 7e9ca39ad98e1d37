/*
 * Exercises the static MobileDgn entry points: message routing to the UI, response delegates, UI
 * messages held while no activity is started, UI and local state, project files, SQL helpers and
 * calls into the engine. Handlers and delegates built by handler and delegate write lines of the
 * form name, type and data into m_heard, and tests compare that list in order. UI messages are
 * posted to the main looper, so tests idle it before reading m_heard; answers to project requests
 * come from other threads, which idleUntilHeard waits for. initialize runs before each test so
 * that messages held by an activity stopped earlier do not reach this test's handlers.
 */
package com.obtenix.android.dgn;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.obtenix.android.dgn.sqlite.DgnSchema;
import com.obtenix.android.dgn.sqlite.SqlUtil;
import com.obtenix.stub.engine.Engine;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MobileDgnTest
{
    /** What handlers and delegates were given, as "who type data". */
    private final List<String> m_heard = new ArrayList<String>();

    @Before
    public void initialize()
    {
        RunningJavaScriptUi.initializeMobileDgn();
        // An activity that an earlier test stopped leaves UI messages held; they flow again here.
        MobileDgnMessenger.GetInstance().SetIsUiThreadMsgHandlingDelayed(false);
        // Flushes whatever was held, before this test registers any handler.
        ShadowLooper.idleMainLooper();
    }

    /**
     * A handler given no types acts as a common one and receives every message, as the routing
     * test shows.
     */
    private IMessageHandler handler(final String name, final String... types)
    {
        return new IMessageHandler()
        {
            @Override public List<String> GetMessageTypes() { return Arrays.asList(types); }
            @Override
            public void HandleMessage(String type, JsonValue data)
            {
                // Only types starting "Test." are recorded, so other traffic through the shared
                // messenger leaves m_heard alone.
                if (type.startsWith("Test."))
                    m_heard.add(name + " " + type + " " + data);
            }
        };
    }

    private AsyncResponseDelegate delegate(final String name)
    {
        return new AsyncResponseDelegate()
        {
            @Override
            public boolean onResponseReceived(String type, JsonValue data)
            {
                // Unlike handler, records every type, since delegates are only given responses
                // asked for.
                m_heard.add(name + " " + type + " " + data);
                return true;
            }
        };
    }

    /** Runs the main looper until something was heard: engine answers come from other threads. */
    private void idleUntilHeard() throws InterruptedException
    {
        // At most 500 rounds of 10 ms, about five seconds; the loop ends as soon as the first
        // entry appears.
        for (int i = 0; i < 500 && m_heard.isEmpty(); i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void messagesReachSpecificHandlersBeforeCommonOnesOnTheMainLooper()
    {
        IMessageHandler common = handler("common");
        IMessageHandler specific = handler("specific", "Test.A");
        MobileDgn.Messages().AddHandler(common);
        MobileDgn.Messages().AddHandler(specific);
        try
        {
            // SendToUi only posts the message; nothing is delivered until the main looper runs, as
            // the next assertion checks.
            MobileDgn.Messages().SendToUi("Test.A", new JsonObject().add("n", 1));
            MobileDgn.Messages().SendToUi("Test.B", JsonValue.TRUE);
            assertTrue(m_heard.isEmpty());
            ShadowLooper.idleMainLooper();
            // For Test.A the handler listing that type runs before the common one; Test.B, listed
            // by no handler, reaches only the common one.
            assertEquals(Arrays.asList("specific Test.A {\"n\":1}", "common Test.A {\"n\":1}", "common Test.B true"), m_heard);
        }
        finally
        {
            // Handlers stay registered on the shared messenger across tests, so they are removed
            // even when an assertion fails.
            MobileDgn.Messages().RemoveHandler(common);
            MobileDgn.Messages().RemoveHandler(specific);
        }
    }

    @Test
    public void aResponseDelegateTakesOnlyTheFirstMessageOfItsType()
    {
        IMessageHandler specific = handler("handler", "Test.Response");
        MobileDgn.Messages().AddHandler(specific);
        // The delegate is registered for one type and takes the first message of it; the second
        // falls through to the ordinary handler.
        MobileDgn.registerResponseDelegate("Test.Response", delegate("delegate"));
        // Data given as a string is parsed, so "[1]" arrives as an array.
        MobileDgnMessenger.GetInstance().SendToUi("Test.Response", "[1]");
        MobileDgnMessenger.GetInstance().SendToUi("Test.Response", "not json");
        ShadowLooper.idleMainLooper();
        MobileDgn.Messages().RemoveHandler(specific);
        // Text that is not JSON reaches the handler as null.
        assertEquals(Arrays.asList("delegate Test.Response [1]", "handler Test.Response null"), m_heard);
    }

    @Test
    public void uiMessagesAreHeldWhileNoJavaScriptUiActivityIsStartedAndReplayedInOrder()
    {
        ActivityController<JavaScriptUiActivity> controller = Robolectric.buildActivity(JavaScriptUiActivity.class).setup();
        IMessageHandler specific = handler("handler", "Test.Held");
        MobileDgn.Messages().AddHandler(specific);
        // With the only JavaScriptUiActivity stopped, UI messages are held, and the looper idle
        // below delivers nothing.
        controller.pause().stop();
        MobileDgn.Messages().SendToUi("Test.Held", JsonValue.valueOf(1));
        MobileDgn.Messages().SendToUi("Test.Held", JsonValue.valueOf(2));
        ShadowLooper.idleMainLooper();
        assertTrue(m_heard.isEmpty());
        // Starting the activity again replays the held messages in the order sent, straight away,
        // without another idle.
        controller.start();
        MobileDgn.Messages().RemoveHandler(specific);
        assertEquals(Arrays.asList("handler Test.Held 1", "handler Test.Held 2"), m_heard);
        // Takes the activity through the rest of its lifecycle before the test ends.
        controller.resume().pause().stop().destroy();
    }

    @Test
    public void sendGivesTheEnginesAnswer() throws Exception
    {
        JsonObject data = new JsonObject().add("q", "x");
        // Send returns a future; a type the engine was given no answer for comes back as Success
        // with the request data echoed.
        MessageResponse response = MobileDgn.Messages().Send("Test.Query", data).get(10, TimeUnit.SECONDS);
        assertEquals(MessageStatus.Success, response.GetStatus());
        assertEquals(data, response.GetData());

        // Engine.answer makes this type fail, which Send reports as MessageStatus.Error.
        Engine.answer("Test.Failing", "error");
        assertEquals(MessageStatus.Error, MobileDgn.Messages().Send("Test.Failing", data).get(10, TimeUnit.SECONDS).GetStatus());
    }

    @Test
    public void uiStateKeepsTypedValuesWithDefaultsAndToggles()
    {
        AbstractUiStateManager state = MobileDgn.abstractUiState();
        // An absent key gives the default passed in.
        assertEquals(7, state.getValue("Test.Int", 7));
        state.setValue("Test.Int", 3);
        // 1L << 40 is 1099511627776, which needs a long; the read below must give the same value,
        // not an int.
        state.setValue("Test.Long", 1L << 40);
        state.setValue("Test.Double", 2.5);
        state.setValue("Test.String", "s");
        state.setValue("Test.Json", new JsonObject().add("a", 1));
        assertEquals(3, state.getValue("Test.Int", 7));
        assertEquals(1L << 40, state.getValue("Test.Long", 0L));
        assertEquals(2.5, state.getValue("Test.Double", 0.0), 0);
        assertEquals("s", state.getValue("Test.String", "d"));
        assertEquals(new JsonObject().add("a", 1), state.getValue("Test.Json", (JsonObject) null));
        assertEquals(new JsonObject().add("b", 2), state.getValue("Test.NoJson", new JsonObject().add("b", 2)));
        // Stored JSON that is null reads as null, and JSON that is no object gives the default.
        state.setValue("Test.NullJson", "null");
        state.setValue("Test.ListJson", "[1]");
        assertNull(state.getValue("Test.NullJson", new JsonObject().add("b", 2)));
        assertEquals(new JsonObject().add("b", 2), state.getValue("Test.ListJson", new JsonObject().add("b", 2)));

        // Toggling an absent key gives true, so it starts from false; the second check uses true
        // as default so only the stored false can pass it.
        state.toggle("Test.Toggled");
        assertTrue(state.getValue("Test.Toggled", false));
        state.toggle("Test.Toggled");
        assertFalse(state.getValue("Test.Toggled", true));
    }

    @Test
    public void uiStateListenersHearTheirKeysUntilClosed()
    {
        // Constructing the listener registers it for the listed keys only.
        AbstractUiStateChangesListener listener = new AbstractUiStateChangesListener(new String[] {"Test.Watched"})
        {
            @Override
            public void onAbstractUiStateChanged(String key)
            {
                m_heard.add(key);
            }
        };
        MobileDgn.abstractUiState().setValue("Test.Watched", true);
        MobileDgn.abstractUiState().setValue("Test.Other", true);
        // Changes are reported through the main looper, so it is idled while the listener is still
        // open.
        ShadowLooper.idleMainLooper();
        // After close the listener hears nothing, so the later change to the same key adds no
        // entry.
        listener.close();
        MobileDgn.abstractUiState().setValue("Test.Watched", false);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Test.Watched"), m_heard);
    }

    @Test
    public void localStateKeepsValuesAcrossInstances()
    {
        MobileDgn.localState().saveValue("Test", "key", new JsonObject().add("v", 1));
        // A fresh LocalState reads the saved value, so values are kept outside the instance that
        // saved them.
        assertEquals(new JsonObject().add("v", 1), new LocalState().getValue("Test", "key"));
        // A missing key gives a JSON null value, not a Java null, so isNull can be called on it.
        assertTrue(MobileDgn.localState().getValue("Test", "absent").isNull());
    }

    private static File newFile(String name) throws IOException
    {
        // Creates or empties the named file in the app's cache directory.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Closing the stream at once leaves a file of zero bytes.
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void openProjectBindsAnExistingFileOnly() throws Exception
    {
        File project = newFile("bound.bim");
        MobileDgn.openProject(project);
        // The connection keeps the absolute form of the path it was given.
        assertEquals(project.getAbsoluteFile(), MobileDgn.project().getProjectFile());
        MobileDgn.project().closeProject();
        assertNull(MobileDgn.project().getProjectFile());
        try
        {
            // A path with no file behind it is refused with DgnProjectConnection.Exception rather
            // than opened or created.
            MobileDgn.openProject(new File(project.getParentFile(), "missing.bim"));
            fail();
        }
        catch (DgnProjectConnection.Exception expected)
        {
        }
    }

    @Test
    public void extractProjectUnzipsAnIModel() throws Exception
    {
        File imodel = new File(RuntimeEnvironment.getApplication().getCacheDir(), "site.imodel");
        // Builds an archive holding one three-byte entry; try-with-resources closes the zip so it
        // is complete before extraction.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(imodel)))
        {
            zip.putNextEntry(new ZipEntry("site.bim"));
            zip.write(new byte[] {1, 2, 3});
        }
        File out = new File(imodel.getParentFile(), "extracted");
        File project = MobileDgn.extractProject(imodel, out);
        // The entry is written under the output directory with its own name, and that file is
        // returned.
        assertEquals(new File(out, "site.bim"), project);
        assertEquals(3, project.length());
        try
        {
            // An archive that does not exist raises IOException.
            MobileDgn.extractProject(new File(out, "missing.imodel"), out);
            fail();
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void projectRequestsAnswerTheirDelegates() throws Exception
    {
        File project = newFile("requests.bim");
        MobileDgn.openProject(project);
        DgnProjectConnection connection = MobileDgn.project();
        // Six requests go out together, each with its own delegate; the expected list shows the
        // answers come back in the order asked.
        connection.requestViewListAsync(DgnSchema.DgnViewType.ALL, null, delegate("views"));
        connection.requestModelListAsync(DgnSchema.ModelIterationType.from(1), null, delegate("models"));
        connection.requestProjectInfoAsync(DgnSchema.DgnViewType.PHYSICAL, delegate("info"));
        File thumbnail = new File(project.getParentFile(), "thumb.png");
        // This request also writes an image to the given path, checked after the answers as a
        // non-empty file.
        connection.requestViewThumbnailAsync(1, thumbnail.getPath(), delegate("thumbnail"));
        connection.requestApplicationQueryAsync("Test", new JsonObject(), delegate("query"));
        connection.requestEmbeddedFileListAsync(null, delegate("files"));
        // Answers arrive from engine threads, so the main looper is run until they land.
        idleUntilHeard();
        assertEquals(Arrays.asList(
                "views " + DgnProjectConnection.MESSAGE_ViewListResponse + " []",
                "models " + DgnProjectConnection.MESSAGE_ModelListResponse + " []",
                "info " + DgnProjectConnection.MESSAGE_ProjectInfoResponse + " {\"fileName\":\"" + project.getAbsolutePath() + "\"}",
                "thumbnail " + DgnProjectConnection.MESSAGE_ViewThumbnailResponse + " {\"fileName\":\"" + thumbnail.getPath() + "\"}",
                "query " + DgnProjectConnection.MESSAGE_ApplicationQueryResponse + " {}",
                "files " + DgnProjectConnection.MESSAGE_EmbeddedFileListResponse + " []"), m_heard);
        // The engine wrote the thumbnail before answering, since the answer has already been
        // heard.
        assertTrue(thumbnail.length() > 0);
        connection.closeProject();
    }

    @Test
    public void schemaEnumsMapSingleValuesOnly()
    {
        // from maps a value only when it equals a single constant: 31 gives ALL, while 3 and, for
        // DgnModelType, 2 give null.
        assertEquals(DgnSchema.DgnViewType.ALL, DgnSchema.DgnViewType.from(31));
        assertNull(DgnSchema.DgnViewType.from(3));
        assertEquals(DgnSchema.DgnViewSource.PRIVATE, DgnSchema.DgnViewSource.from(4));
        assertNull(DgnSchema.DgnModelType.from(2));
    }

    @Test
    public void ecdbValuesStayPendingUntilSaved() throws Exception
    {
        PropertySpec spec = new PropertySpec("Test.Name", "Test.NameSpace");
        // No project is opened here; the values go through whatever connection MobileDgn.project
        // returns.
        DgnProjectConnection connection = MobileDgn.project();
        connection.saveValue(spec, JsonValue.valueOf("saved"));
        // Commits "saved"; the later "dropped" is only pending.
        connection.saveChanges();
        connection.saveValue(spec, JsonValue.valueOf("dropped"));
        // A read sees the pending value before anything commits it.
        connection.getValue(spec, delegate("pending"));
        ShadowLooper.idleMainLooper();
        // Abandoning drops the pending "dropped", so the next read gives the committed "saved".
        connection.abandonChanges();
        // Options built from the spec by getGetValueOptions read the same property as the spec
        // itself.
        connection.getValue(ECDbConnection.getGetValueOptions(spec), delegate("after abandon"));
        // A property never saved reads as JSON null.
        connection.getValue(new PropertySpec("Test.Unknown", "Test.NameSpace"), delegate("unknown"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("pending MobileDgn.Message.GetValueResponse \"dropped\"",
                "after abandon MobileDgn.Message.GetValueResponse \"saved\"",
                "unknown MobileDgn.Message.GetValueResponse null"), m_heard);
    }

    @Test
    public void executeSqlRunsOnTheProjectDatabase() throws Exception
    {
        File project = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sql.bim");
        // Creates a real SQLite file first, since openProject only accepts an existing file.
        SQLiteDatabase.openOrCreateDatabase(project, null).close();
        MobileDgn.openProject(project);
        MobileDgn.project().executeSql("CREATE TABLE t (name TEXT)");
        // The doubled quote is SQL's escape, so the row holds it's with a single quote.
        MobileDgn.project().executeSql("INSERT INTO t VALUES ('it''s')");
        // A separate read-only handle confirms the statements reached the file itself.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(project.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try
        {
            assertEquals(1, SqlUtil.count(db, "t"));
            assertEquals(1, SqlUtil.count(db, "t", SqlUtil.whereEqual("name", "it's")));
            // whereEqual also takes a number; no row has rowid 2, since only one row was inserted.
            assertEquals(0, SqlUtil.count(db, "t", SqlUtil.whereEqual("rowid", 2)));
        }
        finally
        {
            db.close();
            MobileDgn.project().closeProject();
        }
    }

    @Test
    public void sqlUtilBuildsClauses()
    {
        // Quotes in values are doubled and each clause is wrapped in parentheses.
        assertEquals("(name='a''b')", SqlUtil.whereEqual("name", "a'b"));
        assertEquals("(id<>-3)", SqlUtil.whereNotEqual("id", -3));
        assertEquals("(id>4)", SqlUtil.whereGreaterThan("id", 4));
        // The arguments give DISTINCT, the table, the columns joined by comma and space, the where
        // clause and the limit, placed in that order.
        assertEquals("SELECT DISTINCT a, b FROM t WHERE x=1 LIMIT 5", SqlUtil.buildQueryString(true, "t", new String[] {"a", "b"}, "x=1", 5));
    }

    @Test
    public void directoriesLocalizationAndToolsReachTheEngine()
    {
        // The temporary directory lies in the same app data directory as the cache one; only the
        // parents' names are compared.
        assertEquals(RuntimeEnvironment.getApplication().getCacheDir().getParentFile().getName(), MobileDgn.getTemporaryDirectory().getParentFile().getName());
        // A slash is appended because File.getPath drops a trailing separator.
        assertEquals("/mnt/sdcard/Bentley/Documents/", MobileDgn.getDocumentsDirectory().getPath() + "/");
        assertEquals(MobileDgn.getAssetsRootDirectory(), MobileDgn.getLocalStateDirectory());
        MobileDgn.initializeL10N("last.sqlang.db3", "neutral.sqlang.db3", "en.sqlang.db3");
        // A key with no localized string comes back as the key itself.
        assertEquals("KEY", MobileDgn.getLocalizedString("Test", "KEY"));
        MobileDgn.startTool(DgnView.TOOL_MeasurePoints);
        // Engine.calls records each call as its name and arguments; startTool sends the tool name
        // inside a JSON object.
        assertTrue(Engine.calls.contains("MobileDgn.initializeL10N last.sqlang.db3, neutral.sqlang.db3, en.sqlang.db3"));
        assertTrue(Engine.calls.contains("MobileDgn.startTool {\"toolName\":\"MobileDgn.Tool.MeasurePoints\"}"));
    }

    @Test
    public void resumingAndPausingAJavaScriptUiActivityReachTheEngine()
    {
        // Clearing first means indexOf finds only this activity's calls.
        Engine.calls.clear();
        ActivityController<JavaScriptUiActivity> controller = Robolectric.buildActivity(JavaScriptUiActivity.class).setup();
        controller.pause();
        // setup resumes the activity and pause follows, so the resumed call must come first.
        assertTrue(Engine.calls.indexOf("MobileDgn.onActivityResumed") < Engine.calls.indexOf("MobileDgn.onActivityPaused"));
        controller.stop().destroy();
    }
}
