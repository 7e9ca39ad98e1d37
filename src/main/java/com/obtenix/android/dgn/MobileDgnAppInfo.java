package com.obtenix.android.dgn;

/**
 * Both methods are read once, inside the first MobileDgn.initialize call.
 */
public interface MobileDgnAppInfo {
    /**
     * This function is called when MobileDgn.initialize() is invoked to determine the name of the shared c++ library for an Application.
     * Return null to use default.
     * @return The name of the shared c++ library.
     */
    String getLibraryName();

    /**
     * This function is called when MobileDgn.initialize() is invoked to determine the Documents directory name.
     * Return null to use default
     */
    String getDocumentsDirectoryName();
}
