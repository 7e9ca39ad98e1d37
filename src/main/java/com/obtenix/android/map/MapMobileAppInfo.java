/*
 * Reports the library name and the documents folder path, building the path under the external
 * storage root and creating the folder when it is first requested.
 */
package com.obtenix.android.map;

import android.os.Environment;

import com.obtenix.android.dgn.MobileDgnAppInfo;

import java.io.File;

public class MapMobileAppInfo implements MobileDgnAppInfo {
    @Override
    public String getLibraryName() {
        return "MapMobile";
    }

    @Override
    public String getDocumentsDirectoryName() {
        String docDirPath = String.format("%s/Bentley/Documents/MapMobile",
                Environment.getExternalStorageDirectory().getPath());
        File docDir = new File(docDirPath);
        // The folder is created only when it is absent, so later calls reuse the existing one.
        if (!docDir.exists()) {
            docDir.mkdirs();
        }

        return docDirPath;
    }
}
