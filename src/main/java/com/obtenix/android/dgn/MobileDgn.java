package com.obtenix.android.dgn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.obtenix.android.service.GPSBridge;
import com.obtenix.android.service.GPSService;
import com.obtenix.android.service.GyroService;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.ParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class exposes functions to manage MobileDgn initialization.
 */
public final class MobileDgn {
    private MobileDgn() { }

    private static final String LOG_TAG = "MobileDgnJava";

    private static Context s_appContext = null;
    private static final boolean ENABLE_LOGD = true;
    private static final boolean ENABLE_LOGE = true;
    private static final boolean ENABLE_LOGI = true;
    private static final boolean ENABLE_LOGV = true;
    private static final boolean ENABLE_LOGW = true;
    private static final boolean ENABLE_ASSERT = true;

    private static final String  ASSETS_MANIFEST = "MobileDgnAssets.manifest";
    private static final String  ASSETS_HASH_KEY = "MobileDgnFxAssetsHashes";
    private static AsyncResponseDelegate.List s_responseDelegateList;

    private static AbstractUiStateManager s_abstractUiStateManager;
    private static DgnProjectConnection s_activeProjectConnection;
    private static ILocalState s_localState;

    private final static String DEFAULT_DocumentsDirectoryName = "/mnt/sdcard/Bentley/Documents/";

    private static DispatchTimerTask s_timerTask;
    private static Timer s_dispatchTimer;
    private static boolean s_librariesLoaded = false;
    private static boolean s_initialized = false;

    /**
     * Runs the first time the class is used, so the native libraries are in place before any
     * native method of this class can be called.
     */
    static
    {
        loadLibraries();
    }

    static void loadLibraries() {
        logV("MobileDgn.loadLibraries: s_librariesLoaded=" + s_librariesLoaded);

        // The flag is set before any library is loaded, so after a failed load later calls return
        // at once without trying again.
        if (true == s_librariesLoaded)
            return;

        s_librariesLoaded = true;

        logW("===================================================================");
        logE("*******************************************************************");
        logW("===================================================================");

        try
        {
            // gnustl_shared is the shared C++ runtime of the Android NDK. It is loaded first so
            // the libraries after it find it already present; keep this order.
            System.loadLibrary("gnustl_shared");

            // Failure to load this library is ignored.
            try
            {
                System.loadLibrary("android");
            }
            catch (Throwable e)
            {
            }

            System.loadLibrary("MobileDgn");

            System.loadLibrary("WebServicesClient");
            System.loadLibrary("WebServicesCache");
        }
        catch (UnsatisfiedLinkError e)
        {
            logE(e.toString());
            logE(e.getMessage());

            // UnsatisfiedLinkError is an Error, so when this runs from the static initializer it
            // propagates unwrapped and class initialization fails. Later uses of the class then
            // fail with NoClassDefFoundError.
            throw e;
        }
    }

    /**
     * Extract assets from a manifest file. The first line of the manifest holds a hash of the assets;
     * each following line names a file with a relative path from the assets root.
     * @param context The context to read the manifest file from.
     * @param manifestFileName Name of the manifest file.
     */
    public static void extractAssets(Context context, String manifestFileName) {
        String appDirectory = context.getApplicationInfo().dataDir;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        JsonObject hashes;

        // Parsed manifests' hashes map (may be empty, loaded from a preference)
        try {
            // On a first run the stored value is "", which JsonObject.readFrom rejects with
            // ParseException, so the catch below starts from an empty map.
            String serializedSavedHashes = preferences.getString(ASSETS_HASH_KEY, "");
            hashes = JsonObject.readFrom(serializedSavedHashes);
        }
        catch (ParseException e) {
            logW("JSON of manifests' hashes is malformed. Starting from scratch.");
            hashes = new JsonObject();
        }

        // Process assets manifest and list of files that will be extracted
        List<String> assets = new ArrayList<String>();
        String assetsHash;
        try {
            // If the manifest cannot be opened or read, nothing is copied and no hash is saved.
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(manifestFileName)));

            // Get hash value
            assetsHash = reader.readLine();

            // Hashes are keyed by manifest name, so several manifests can be tracked under the one
            // preference key.
            if (hashes.names().contains(manifestFileName) && hashes.get(manifestFileName).asString().equals(assetsHash)) {
                logD("Assets from manifest [" + manifestFileName + "] match, skipping extraction.");
                reader.close();
                return;
            }

            logI("Assets from manifest [" + manifestFileName + "] mismatch, extracting resource files...");
            String line;

            // Read file contents
            while ((line = reader.readLine()) != null) {
                // Manifest paths may use backslashes. For example, "fonts\\a.ttf" becomes
                // "fonts/a.ttf" on Android.
                assets.add(line.replace("\\", File.separator));
            }

            reader.close();
        }
        catch (IOException e) {
            logE("Failed to open [" + manifestFileName + "] manifest file.");
            return;
        }

        // Copy assets into their destination locations
        int numberOfAssetsExtracted = 0;
        for (String assetPath : assets) {
            // Each asset is written under the app's data directory at the same relative path it
            // has in the assets.
            File destAsset = new File(appDirectory + File.separator + assetPath);

            // Ensure parent directory of the asset exists
            if (!destAsset.getParentFile().exists() && !destAsset.getParentFile().mkdirs()) {
                logE("Unable to create directory structure for resource file \"" + assetPath + "\".");
                continue;
            }

            // Copy asset into destination location
            try (InputStream iStream = context.getAssets().open(assetPath);
                 FileOutputStream oStream = new FileOutputStream(destAsset)) {

                byte[] buffer = new byte[4096];
                int bytesRead;

                // read returns -1 at end of stream. Only bytesRead bytes of the buffer are valid
                // on each pass.
                while (-1 != (bytesRead = iStream.read(buffer))) {
                    oStream.write(buffer, 0, bytesRead);
                }

                numberOfAssetsExtracted++;
                logI("Resource file \"" + assetPath + "\" extracted.");
            }
            catch (IOException e) {
                logE("Failed to extract resource file \"" + assetPath + "\": " + e.toString());
            }
        }

        // A manifest holding only the hash line gives 0 == 0, so its hash is saved with nothing
        // copied.
        if (numberOfAssetsExtracted == assets.size()) {
            // All assets extracted successfully, store latest assets hash value
            hashes.add(manifestFileName, assetsHash);
            // commit writes synchronously, so the hash is on disk before this method returns.
            preferences.edit().putString(ASSETS_HASH_KEY, hashes.toString()).commit();
            logI("All resources extracted.");
        }
        else {
            logE("Not all resources were extracted.");
        }
    }

    /**
     * Initializes MobileDgn with the supplied app info. Must be called once before any other public methods are used.
     * @param context A context instance for an activity or the application.
     * @param appInfo An object implementing MobileDgnAppInfo.
     */
    public static void initialize(Context context, MobileDgnAppInfo appInfo) {

        logV("MobileDgn.initialize: s_initialized=" + s_initialized);

        // Only the first call has any effect. Later calls are ignored even with a different
        // appInfo. The flag is set before the work below, so a failure partway through still
        // blocks a retry.
        if (s_initialized == true)
            return;

        s_initialized = true;

        // Only the application context is kept, so an Activity passed in is not held by this
        // static field.
        s_appContext = context.getApplicationContext();

        // Must exist before any UI message is handled, because MobileDgnMessenger reads this list
        // for every message it dispatches.
        s_responseDelegateList = new AsyncResponseDelegate.List(6);

        //  Set documents directory path
        String docsDirName = appInfo.getDocumentsDirectoryName();
        // A null from appInfo selects the fixed default path.
        if (docsDirName == null)
            docsDirName = DEFAULT_DocumentsDirectoryName;

        //  Set MobileDgn root directory path
        String homeDirName = context.getApplicationInfo().dataDir;

        //  Set temporary artifacts directory path
        String tempDirName = context.getCacheDir().getAbsolutePath();

        //  Set Local State directory path
        String localStateDirName = context.getApplicationInfo().dataDir;

        //  Extract static assets from manifest file
        extractAssets(context, ASSETS_MANIFEST);

        //  Load the application's JNI library, or register the default one
        String libraryName = appInfo.getLibraryName();
        // The application's library is loaded, or the default one is registered, before
        // initializeJni runs.
        if (libraryName != null)
        {
            System.loadLibrary(libraryName);
        }
        else
        {
            registerDefaultAppJni();
        }
        //  Initialize native code
        DisplayMetrics displayMetrics    = context.getResources().getDisplayMetrics();
        // The DPI values are truncated toward zero, so 320.9 becomes 320.
        int             dpiX             = (int)displayMetrics.xdpi;
        int             dpiY             = (int)displayMetrics.ydpi;
        double          scalingFactor    = displayMetrics.density;
        String          deviceId         = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        initializeJni(homeDirName, docsDirName, tempDirName, localStateDirName, dpiX, dpiY, scalingFactor, deviceId);

        //  Singletons
        s_abstractUiStateManager = new AbstractUiStateManager();
        s_activeProjectConnection = new DgnProjectConnection();
        s_localState = new LocalState();

        //  Create message dispatcher (first run after 2 seconds, then every 100 ms)
        s_timerTask = new DispatchTimerTask();
        s_dispatchTimer = new Timer("MobileDgnDispatcher");
        // Timer runs the task on its own thread. The task only posts a message, so
        // dispatchTimerJni itself runs on the UI thread.
        s_dispatchTimer.schedule(s_timerTask, 2000, 100);

        //  Reflect GPS status updates in the native code
        GPSService.initialize(context);
        GPSBridge gpslistener = new GPSBridge();
        GPSService.registerListener(gpslistener);

        // Initialize and start Gyro service
        GyroService.initialize(context);
        GyroService.start();
    }

  //  Timer task that periodically posts a dispatch message to the UI thread.
    static class DispatchTimerTask extends TimerTask
    {
        DispatchTimerTask()
        {
            MobileDgn.Messages().AddHandler(new DispatchTimerHandler());
        }

        @Override
        public void run()
        {
        // This type string must match the one in DispatchTimerHandler.GetMessageTypes exactly,
        // including its spelling. Because it is not the response type, it is always posted to the
        // main looper.
        MobileDgn.Messages().SendToUi("MobileDgn.TimerDispacher.Dispatch", new JsonObject());
        }
    }

    static class DispatchTimerHandler implements IMessageHandler // Called back in the UI thread.
    {
        @Override
        public List<String> GetMessageTypes()
        {
            List<String> list = new ArrayList<String>();

            list.add("MobileDgn.TimerDispacher.Dispatch");
            return list;
        }

        @Override
        public void HandleMessage(String type, JsonValue data)
        {
            // Let native code handle pending callbacks.
            dispatchTimerJni();
        }
    }

    // Callback when an Activity (WebView) resumes gaining focus
    public static void onActivityResumed(Activity activity) {
        // Calls made before initialize are ignored. On resume the gyro service starts before
        // native code; on pause the order is reversed.
        if (s_initialized) {
            GyroService.onActivityResumed();
            onActivityResumedJni();
        }
    }

    // Callback when an Activty (WebView)  loses focus
    public static void onActivityPaused(Activity activity) {
        if (s_initialized) {
            onActivityPausedJni();
            GyroService.onActivityPaused();
        }
    }

    // Public Properties

    /**
     * Access to the MobileDgn messenger singleton
     * @return MobileDgn messenger singleton.
     */
    public static IMobileDgnMessenger Messages() {
        return MobileDgnMessenger.GetInstance();
    }

    /**
     * Access to the AbstractUiStateManager singleton.
     * @return The UI state manager singleton.
     */
    public static AbstractUiStateManager abstractUiState() {
        // Returns null until initialize has run.
        return s_abstractUiStateManager;
    }

    /**
     * Returns the currently active project connection singleton.
     * @return The currently active DgnProjectConnection.
     */
    public static DgnProjectConnection project() {
        return s_activeProjectConnection;
    }

    /**
     * Returns a singleton for handling local state.
     * @return An object implementing ILocalState.
     */
    public static ILocalState localState() {
        return s_localState;
    }

    /**
     * Returns the Application Context.
     * @return The Application context.
     */
    public static Context getApplicationContext() {
        // Returns null until initialize has run.
        return s_appContext;
    }

    /**
     * Returns the Documents directory.
     * @return The Documents directory or null.
     */
    public static File getDocumentsDirectory() {
        // A null from native code is passed on as null rather than becoming a File.
        String directory = getDocumentsDirJni();
        return (directory != null ? new File(directory) : null);
    }

    /**
     * Returns the Temporary directory.
     * @return The Temporary directory or null.
     */
    public static File getTemporaryDirectory() {
        String directory = getTemporaryDirJni();
        return (directory != null ? new File(directory) : null);
    }

    /**
     * Returns the LocalState directory.
     * @return The LocalState directory or null.
     */
    public static File getLocalStateDirectory() {
        String directory = getLocalStateDirJni();
        return (directory != null ? new File(directory) : null);
    }

    /**
     * Returns the Assets root directory.
     * @return The Assets root directory or null.
     */
    public static File getAssetsRootDirectory() {
        String directory = getAssetsRootDirJni();
        return (directory != null ? new File(directory) : null);
    }

    /**
     * Returns the DgnPlatform assets directory.
     * @return The DgnPlatform assets directory or null.
     */
    public static File getDgnPlatformAssetsDirectory() {
        String directory = getDgnPlatformAssetsDirJni();
        return (directory != null ? new File(directory) : null);
    }

    /**
     * Initialize localization services.
     *
     * @param lastResortSqlangFilename The name (and relative path) of the last-resort sqlang file to use if the requested localized string is not found in the other sqlang files.
     * @param cultureNeutralSqlangFilename The name (and relative path) of the culture-neutral sqlang file to use if the requested localized string is not found in the culture-specific sqlang file.
     * @param cultureSpecificSqlangFilename The name (and relative path) of the culture-specific sqlang file to use first when searching for a localized string.
     */
    public static void initializeL10N(String lastResortSqlangFilename, String cultureNeutralSqlangFilename, String cultureSpecificSqlangFilename) {
        initializeL10NJni(lastResortSqlangFilename, cultureNeutralSqlangFilename, cultureSpecificSqlangFilename);
    }

    /**
     * Retrieve the localized string corresponding to the specified key.
     *
     * @param nameSpace The namespace of the key to use.
     * @param name The non-localized name of the key (or an ID in string form).
     *
     * @return The localized string corresponding to the specified sub key.
     */
    public static String getLocalizedString(String nameSpace, String name) {
        return getLocalizedStringByNameJni(nameSpace, name);
    }

    /**
     * Retrieve the localized string corresponding to the specified ID.
     *
     * @param nameSpace The namespace of the key to use.
     * @param id The ID corresponding to the software key to use.
     *
     * @return The localized string corresponding to the specified sub key.
     */
    public static String getLocalizedString(String nameSpace, int id) {
        return getLocalizedStringByIdJni(nameSpace, id);
    }

    // Misc Functions

    /**
     * Logs an error and displays it to the user via toast.
     * @param context An Android context.
     * @param errorMsg The error message.
     */
    public static void displayError(Context context, String errorMsg) {
        logE(errorMsg);
        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the default start options for a tool.
     * @param toolName   A valid MobileDgn tool name.
     */
    public static JsonObject getStartToolOptions(String toolName) {
        return new JsonObject().add("toolName", toolName);
    }

    /**
     * Starts a tool with default tool options.
     * @param toolName   A valid MobileDgn tool name.
     */
    public static void startTool(String toolName) {
        startTool(getStartToolOptions(toolName));
    }

    /**
     * Starts a tool with the supplied options.
     * @param options   The start tool options.
     */
    public static void startTool(JsonObject options) {
        startToolJni(options.toString());
    }

    /**
     * Open the specified project.
     * @param path The project to open.
     */
    public static void openProject(File path) throws DgnProjectConnection.Exception {
        openProject(path.getAbsolutePath()); //  Convert from Java.File representation to string so we can pass across JNI.
    }

    /**
     * Open the specified project.
     * @param path The project to open.
     */
    public static void openProject(String path) throws DgnProjectConnection.Exception {

        logV("DgnProjectConnection.openProject: " + path);

        // Any nonzero status from native code is treated as failure.
        if (openProjectJni(path) != 0) {
            logE("openProject: ERROR");
            throw new DgnProjectConnection.Exception();
        }
    }

    /**
     * Extract the contents of an IMODEL file into the specified output directory.
     * @param imodelFile   The file to extract
     * @param outputDirectory   The output directory where the imodel contents will be unzipped into
     * @return   The project file path
     * @throws IOException
     */
    public static File extractProject(File imodelFile, File outputDirectory) throws IOException {
        return new File(extractProject(imodelFile.getAbsolutePath(), outputDirectory.getAbsolutePath()));
    }

    /**
     * Extract the contents of an IMODEL file into the specified output directory.
     * @param imodelFilePath   The path to the imodel file to be extracted
     * @param outputDirectoryPath   The path to the directory where the imodel contents will be extracted
     * @return   The project file path
     * @throws IOException
     */
    public static String extractProject(String imodelFilePath, String outputDirectoryPath) throws IOException {
        String extractedFileName = extractProjectJni(imodelFilePath, outputDirectoryPath);
        // Native code returns null to signal failure, which is turned into an IOException.
        if (extractedFileName == null) {
            logE("extractProject: ERROR");
            throw new IOException();
        }
        return extractedFileName;
    }

    // Log output messages

  /**
   * Write a message to the debugging console output of the the Android Dalvik Debug Monitor Service (ADDMS).
   */
    public static void logD(String msg) {
        if (ENABLE_LOGD)
        {
            Log.d(LOG_TAG, msg);
        }
    }

  /**
   * Write a message to the debugging console output of the ADDMS.
   */
    public static void logE(String msg) {
        if (ENABLE_LOGE)
        {
            Log.e(LOG_TAG, msg);
        }
    }

  /**
   * Write a message to the debugging console output of the ADDMS.
   */
    public static void logI(String msg) {
        if (ENABLE_LOGI)
        {
            Log.i(LOG_TAG, msg);
        }
    }

  /**
   * Write a message to the debugging console output of the ADDMS.
   */
    public static void logV(String msg) {
        if (ENABLE_LOGV)
        {
            Log.v(LOG_TAG, msg);
        }
    }

  /**
   * Write a message to the debugging console output of the ADDMS.
   */
    public static void logW(String msg) {
            if (ENABLE_LOGW)
            {
                Log.w(LOG_TAG, msg);
            }
    }

  /**
   * Write a message to the debugging console output of the ADDMS.
   */
    public static void logD(boolean logTest, String msg) {
        // These overloads ignore the ENABLE_LOG flags and log whenever logTest is true.
        if (logTest)
            Log.d(LOG_TAG, msg);
    }

  /**
   * Write a message to the debugging console output of the ADDMS.
   */
    public static void logE(boolean logTest, String msg) {
        if (logTest)
            Log.e(LOG_TAG, msg);
    }

  /**
   * Write a message to the debugging console output of the ADDMS.
   */
    public static void logI(boolean logTest, String msg) {
        if (logTest)
            Log.i(LOG_TAG, msg);
    }

  /**
   * Write a message to the debugging console output of the ADDMS.
   */
    public static void logV(boolean logTest, String msg) {
        if (logTest)
            Log.v(LOG_TAG, msg);
    }

  /**
   * Write a message to the debugging console output of the ADDMS.
   */
    public static void logW(boolean logTest, String msg) {
        if (logTest)
            Log.w(LOG_TAG, msg);
    }

    private static native String getDocumentsDirJni();
    private static native String getTemporaryDirJni();
    private static native String getLocalStateDirJni();
    private static native String getAssetsRootDirJni();
    private static native String getDgnPlatformAssetsDirJni();
    private static native void initializeJni(String homeDirName, String docsDirName, String tempDirName, String localStateDirName, int hRes, int vRes, double scalingFactor, String deviceId);
    private static native void initializeL10NJni(String lastResortSqlangFilename, String cultureNeutralSqlangFilename, String cultureSpecificSqlangFilename);
    private static native String getLocalizedStringByNameJni(String nameSpace, String name);
    private static native String getLocalizedStringByIdJni(String nameSpace, int id);
    private static native int openProjectJni(String path);
    private static native String extractProjectJni(String imodelFilePath, String outputDirectoryPath);
    private static native void startToolJni(String options);
    private static native void registerDefaultAppJni();
    private static native void onActivityResumedJni(); // Called when ever an Activity gains focus
    private static native void onActivityPausedJni();  // Called when ever an Activity loses focus
    private static native void dispatchTimerJni();

    static void registerResponseDelegate(String responseType, AsyncResponseDelegate delegate) {
        s_responseDelegateList.add(responseType, delegate);
    }

    static AsyncResponseDelegate.List getResponseDelegateList() {
        return s_responseDelegateList;
    }
}
