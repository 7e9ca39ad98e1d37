// Stand-in for the native engine (see Engine.java): MobileDgn's native methods.
package com.obtenix.stub.engine;

import com.obtenix.android.dgn.MobileDgn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@Implements(value = MobileDgn.class, isInAndroidSdk = false)
public class ShadowMobileDgn
{
    static String s_homeDir;
    static String s_documentsDir;
    static String s_temporaryDir;
    static String s_localStateDir;
    /** The project file bound by openProjectJni, or null. */
    static String s_projectPath;

    @Implementation
    protected static void initializeJni(String homeDirName, String docsDirName, String tempDirName, String localStateDirName, int hRes, int vRes, double scalingFactor, String deviceId)
    {
        Engine.record("MobileDgn.initialize", homeDirName, docsDirName, tempDirName, localStateDirName);
        s_homeDir = homeDirName;
        s_documentsDir = docsDirName;
        s_temporaryDir = tempDirName;
        s_localStateDir = localStateDirName;
    }

    @Implementation protected static String getDocumentsDirJni() { return s_documentsDir; }
    @Implementation protected static String getTemporaryDirJni() { return s_temporaryDir; }
    @Implementation protected static String getLocalStateDirJni() { return s_localStateDir; }
    @Implementation protected static String getAssetsRootDirJni() { return s_homeDir; }

    @Implementation
    protected static void initializeL10NJni(String lastResortSqlangFilename, String cultureNeutralSqlangFilename, String cultureSpecificSqlangFilename)
    {
        Engine.record("MobileDgn.initializeL10N", lastResortSqlangFilename, cultureNeutralSqlangFilename, cultureSpecificSqlangFilename);
    }

    /** No localisation data ships: a key is its own text. */
    @Implementation protected static String getLocalizedStringByNameJni(String nameSpace, String name) { return name; }
    @Implementation protected static String getLocalizedStringByIdJni(String nameSpace, int id) { return String.valueOf(id); }

    @Implementation
    protected static int openProjectJni(String path)
    {
        Engine.record("MobileDgn.openProject", path);
        if (!new File(path).isFile())
            return 1;
        s_projectPath = path;
        return 0;
    }

    /** An .imodel is a zip: unzips it and returns the path of the project file in it. */
    @Implementation
    protected static String extractProjectJni(String imodelFilePath, String outputDirectoryPath)
    {
        Engine.record("MobileDgn.extractProject", imodelFilePath, outputDirectoryPath);
        String projectPath = null;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(imodelFilePath)))
        {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
            {
                File target = new File(outputDirectoryPath, entry.getName());
                if (entry.isDirectory())
                {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target))
                {
                    copy(zip, out);
                }
                if (projectPath == null)
                    projectPath = target.getPath();
            }
        }
        catch (IOException e)
        {
            return null;
        }
        return projectPath;
    }

    static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
    }

    @Implementation protected static void startToolJni(String options) { Engine.record("MobileDgn.startTool", options); }
    @Implementation protected static void onActivityResumedJni() { Engine.record("MobileDgn.onActivityResumed"); }
    @Implementation protected static void onActivityPausedJni() { Engine.record("MobileDgn.onActivityPaused"); }
}
