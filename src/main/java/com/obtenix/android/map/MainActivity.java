/*
 * A splash activity that runs start-up work off the main thread and then opens the back-stage
 * activity. The background task removes the local state database after an upgrade, extracts the
 * asset manifests and initializes the library. On first launch or after an upgrade it also runs
 * optional expansion extraction and records the launch and version in preferences. Back on the
 * main thread, the launching intent is checked for a shared or viewed file; that file is copied
 * under a non-clashing name into the documents directory when the UI state allows, and its path is
 * recorded before the next activity starts.
 */
package com.obtenix.android.map;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import com.obtenix.android.dgn.AbstractUiStateManager;
import com.obtenix.android.dgn.MobileDgn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Locale;

public class MainActivity extends Activity
{
    private static InitTask s_initTask;
    /**
     * Set by trySetSharedFile each time the back stage starts, and readable by other classes.
     */
    public static boolean s_fileShared = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_layout);
        s_initTask = new InitTask();
        s_initTask.execute();
    }
    
    public void startMapMobileBackStage()
    {
        s_fileShared = trySetSharedFile(getIntent());
        Intent main = new Intent(this, MapMobileBackStageActivity.class);
        startActivity(main);
    }

    private class InitTask extends AsyncTask<Void, Void, Void> // Void params, progress and result
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            initializeMapMobileApplication();
            return null;        // param for post execute
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // onPostExecute runs on the main thread after doInBackground returns, so the next
            // activity only opens once initialization has finished.
            startMapMobileBackStage();
        }
    }

    private void initializeMapMobileApplication()
    {
        // Worked out before the preferences are rewritten below, since that write sets
        // last_version to the current version.
        boolean appWasUpgraded = appWasUpgraded();
        int packageVersion = getPackageVersionCode();

        if (appWasUpgraded)
        {
            // The database file is removed before the assets are extracted and the library is
            // initialized.
            deleteLocalStateDb();
        }

        for(String packageName : BuildConfig.ASSETS_MANIFESTS)
        {
            MobileDgn.extractAssets(this, packageName + ".manifest");
        }
        MobileDgn.initialize(this, new MapMobileAppInfo());


        // On first launch last_version is still -1, so appWasUpgraded is false and isFirstLaunch
        // alone drives this branch.
        if (isFirstLaunch() || appWasUpgraded)
        {
            getExtraAssets();

        	SharedPreferences pref =  getSharedPreferences("MapMobile", MODE_PRIVATE);
            pref.edit().putBoolean("launched_before", true).putInt("last_version", packageVersion).apply();
        }
    }

    private void getExtraAssets()
    {
        final String TAG = "Expansion";
        try
        {
            // Optional class that extracts expansion files; it is looked up by name
            // because it is absent from builds that don't use expansions.
            Class<?> c = Class.forName("com.obtenix.android.map.ExpansionsController");
            // instantiate the object
            Object t = c.newInstance();
            // The class needs a public no-argument constructor and a public extract(MainActivity)
            // method; any other reflection failure is only logged.
            Class<?>[] parameterTypes = new Class[] { MainActivity.class };
            Method extractionMethod = c.getMethod("extract", parameterTypes);
            extractionMethod.invoke(t, this);
        }
        // If the class is not found, no expansions/assets extraction will be needed
        catch (ClassNotFoundException classNotFound)
        {
            Log.i(TAG, "Not using expansions, do nothing");
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
    }

    protected int getPackageVersionCode()
    {
        // Stays 0 when the package info cannot be read.
        int versionCode = 0;
        try {
            String pkg = getPackageName();
            versionCode = this.getPackageManager().getPackageInfo(pkg, 0).versionCode;

        } catch(Exception ex)
        {
            // ignore
        }

        return versionCode;
    }

    private boolean isFirstLaunch()
    {
        SharedPreferences prefs =  getSharedPreferences("MapMobile", MODE_PRIVATE);
        return !prefs.getBoolean("launched_before", false);
    }

    private boolean appWasUpgraded()
    {
        SharedPreferences prefs = getSharedPreferences("MapMobile", MODE_PRIVATE);
        int currentVersion = getPackageVersionCode();
        int lastVersion = prefs.getInt("last_version", -1);
        // A missing stored version (-1) never counts as an upgrade, and neither does an equal or
        // lower version.
        return (lastVersion != -1) && (currentVersion > lastVersion);
    }

    private void deleteLocalStateDb()
    {
        File db = new File(getApplicationInfo().dataDir + File.separator + "MobileDgn-LocalState.ecdb");

        if(!db.exists())
            return;

        if(!db.delete())
            Log.e("MainActivity", "Couldn't delete local state database!");
    }

    private boolean trySetSharedFile(Intent intent)
    {
        String intentAction = intent.getAction();
        Uri sharedFileUri;
        // SEND carries the file in the EXTRA_STREAM extra and VIEW carries it as the intent data;
        // any other action has nothing to import.
        if(Intent.ACTION_SEND.equals(intentAction))
            sharedFileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        else if(Intent.ACTION_VIEW.equals(intentAction))
            sharedFileUri = intent.getData();
        else
        	return false;
        // An intent with no stream or data has no file to copy.
        if(sharedFileUri == null)
            return false;

        String sharedFileName = null;
        InputStream inputStream;
        Cursor cursor = null;
        if(ContentResolver.SCHEME_CONTENT.equals(sharedFileUri.getScheme()))   // content:// URI
        {
            // Only the display-name column is requested; getName then strips any directory part
            // from that name before it is used as the target name.
            cursor = this.getContentResolver().query(sharedFileUri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if(columnIndex >= 0)
                sharedFileName = cursor.getString(columnIndex);
            if(sharedFileName != null)
                sharedFileName = new File(sharedFileName).getName();

            try
            {
                inputStream = this.getContentResolver().openInputStream(sharedFileUri);
            }
            catch(FileNotFoundException ex)
            {
                return false;
            }
        }
        else // plain file path
        {
            File sharedFile = new File(sharedFileUri.getPath());
            sharedFileName = sharedFile.getName();

            try
            {
                inputStream = new FileInputStream(sharedFile);
            }
            catch(FileNotFoundException ex)
            {
                return false;
            }
        }

        File documentsDirectory = new File(new MapMobileAppInfo().getDocumentsDirectoryName());
        // Null here, for example when the name has no dot, ends the import with false.
        String targetFileName = getEnumeratedFileName(sharedFileName, documentsDirectory);
        if(targetFileName == null)
            return false;

        File sharedFileInDirectory = new File(documentsDirectory + File.separator + targetFileName);
        // Canonical paths are compared, so a name that resolves outside the documents directory is
        // refused.
        if(!isInsideDirectory(sharedFileInDirectory, documentsDirectory))
            return false;

        AbstractUiStateManager richUiState = new AbstractUiStateManager();

        // A share is refused while an open is already in progress.
        if(richUiState.getValue(Messages.APPSTATE_OpenInProgress, false))
            return false;

        // The file is copied only when the signed-in flag is set; otherwise the target path is
        // still recorded below, but no content is written.
        if(richUiState.getValue("BentleyConnect_SignedIn", false))
        {
            try
            {
                OutputStream outputStream = new FileOutputStream(sharedFileInDirectory);
                try
                {
                    copy(inputStream, outputStream);
                }
                catch(IOException e)
                {
                    return false;
                }
                finally
                {
                    inputStream.close();
                    outputStream.close();
                }
            }
            catch(IOException e)
            {
                return false;
            }
        }

    	// The open path is set whether or not the copy ran, and true is returned after it.
    	richUiState.setValue(Messages.APPSTATE_OpenInPath, sharedFileInDirectory.getPath());

        if(cursor != null)
            cursor.close();

        return true;
    }

    /**
     * The trailing separator stops a sibling folder such as docs2 from matching a directory named
     * docs.
     */
    private static boolean isInsideDirectory(File file, File directory)
    {
        try
        {
            String directoryPath = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(directoryPath);
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1; the caller closes both streams.
     */
    private void copy(InputStream inputStream, OutputStream outputStream) throws IOException    // Does not close the streams
    {
        int read = 0;
        byte[] buffer = new byte[4096];
        while ((read = inputStream.read(buffer)) > 0)
        {
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * Returns a name not yet in the directory, or null if it is not a directory or the name is
     * missing or has no dot. The part from the last dot is kept. E.g. if "site.dgn" exists the
     * result is "site (2).dgn", then "site (3).dgn"; the listing is rescanned after each change.
     */
    private String getEnumeratedFileName(String sharedFileName, File documentsDirectory)
    {
        if(!documentsDirectory.isDirectory() || sharedFileName == null || sharedFileName.lastIndexOf(".") < 0)
            return null;

        // The base name runs up to the last dot, so for "a.b.dgn" the base is "a.b" and the kept
        // part is ".dgn".
        String fileNameAbbreviation = sharedFileName.substring(0, sharedFileName.lastIndexOf("."));
        String fileNameExtension = sharedFileName.substring(sharedFileName.lastIndexOf("."), sharedFileName.length());

        String targetFileName = sharedFileName;
        // The counter is raised before it is used, so the first numbered name is " (2)".
        int counter = 1;
        boolean search;
        do
        {
            search = false;
            for(File file : documentsDirectory.listFiles())
            {
                String fileName = file.getName();
                if(fileName.equals(targetFileName))
                {
                    counter++;
                    targetFileName = String.format(Locale.US, "%s (%d)%s", fileNameAbbreviation, counter, fileNameExtension);
                    search = true;
                    break;
                }
            }
        }
        while(search);
        return targetFileName;
    }
}
