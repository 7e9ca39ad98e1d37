package com.obtenix.android.dgn;

import com.obtenix.android.dgn.sqlite.DgnSchema;
import com.eclipsesource.json.JsonValue;

import java.io.File;

/**
 * This class encapsulates the DgnProject objects in the DgnHost environment.
 */
public class DgnProjectConnection extends ECDbConnection
{
    /**
     * Inside this class, the name Exception means this nested type, not java.lang.Exception.
     */
    public static class Exception extends java.lang.Exception
    {
        private static final long serialVersionUID = -5075328963711010025L;

        public Exception() { super(); }
        public Exception(String message) { super(message); }
        public Exception(String message, Throwable cause) { super (message, cause); }
    }

    /**
     * Response message types. Each delegate overload below registers its delegate under one of
     * these, then sends the native request.
     */
    public final static String MESSAGE_ApplicationQueryResponse = "MobileDgn.Message.ApplicationQueryResponse";
    public final static String MESSAGE_EmbeddedFileListResponse = "MobileDgn.Message.EmbeddedFileListResponse";
    public final static String MESSAGE_ModelListResponse = "MobileDgn.Message.ModelListResponse";
    public final static String MESSAGE_ProjectInfoResponse = "MobileDgn.Message.ProjectInfoResponse";
    public final static String MESSAGE_ViewListResponse = "MobileDgn.Message.ViewListResponse";
    public final static String MESSAGE_ViewThumbnailResponse = "MobileDgn.Message.ViewThumbnailResponse";

    /**
     * DgnProjectConnection constructor.
     *
     */
    DgnProjectConnection()
        {
        // "*" becomes the connection id that every ECDbConnection operation passes to native code.
        super("*");     // only connection '*' is supported
        }

    /**
     * Closes the project file.
     */
    public void closeProject()
        {
        closeProjectJni();
        }

    /**
     * Gets the DgnProject file.
     * @return Initialized file object if a DgnProject file exists, null otherwise.
     */
    public File getProjectFile()
        {
        // The native call returns an empty string when no project is bound. isEmpty() requires it
        // to be non-null.
        String projectFileName = getProjectFileNameJni();
        if(!projectFileName.isEmpty())
            return new File(projectFileName);
        else
            return null;
        }

    /**
     * Overload that requests view of specified type with user-specified filter.
     * @param viewType Type of views to request.
     * @param whereClause filter clause to apply to the views.
     * @param delegate Function to handle response.
     */
    public void requestViewListAsync(int viewType, String whereClause, AsyncResponseDelegate delegate)
        {
        // The delegate is registered before the request goes out, so it is in place whenever
        // native code responds.
        MobileDgn.registerResponseDelegate(MESSAGE_ViewListResponse, delegate);
        // This resolves to the private native (int, String) overload, not back to this method, so
        // it does not recurse.
        requestViewListAsync(viewType, whereClause);
        }

    /**
     * Overload that requests view of specified type with user-specified filter.
     * @param viewType Type of views to request.
     * @param whereClause filter clause to apply to the views.
     * @param delegate Function to handle response.
     */
    public void requestViewListAsync(DgnSchema.DgnViewType viewType, String whereClause, AsyncResponseDelegate delegate)
        {
        // A null viewType throws NullPointerException here, before any delegate is registered.
        requestViewListAsync(viewType.getValue(), whereClause, delegate);
        }

    /**
     * Overload that implicitly registers the response delegate
     * @param iterationType Controls which models should show in the list
     * @param whereClause Customizes what models should be selected
     * @param delegate Function to handle response.
     */
    public void requestModelListAsync(int iterationType, String whereClause, AsyncResponseDelegate delegate)
        {
        MobileDgn.registerResponseDelegate(MESSAGE_ModelListResponse, delegate);
        // Resolves to the private native overload, as in requestViewListAsync.
        requestModelListAsync(iterationType, whereClause);
        }

    /**
     * Overload that implicitly registers the response delegate
     * @param iterationType Controls which models should show in the list
     * @param whereClause Customizes what models should be selected
     * @param delegate Function to handle response.
     */
    public void requestModelListAsync(DgnSchema.ModelIterationType iterationType, String whereClause, AsyncResponseDelegate delegate)
        {
        // A null iterationType throws before any delegate is registered.
        requestModelListAsync(iterationType.getValue(), whereClause, delegate);
        }

    /**
     * Overload that implicitly registers the response delegate
     * @param viewType Which Project Info categories to report back
     * @param delegate Function to handle response.
     */
    public void requestProjectInfoAsync(int viewType, AsyncResponseDelegate delegate)
        {
        MobileDgn.registerResponseDelegate(MESSAGE_ProjectInfoResponse, delegate);
        // Resolves to the private native overload.
        requestProjectInfoAsync(viewType);
        }

    /**
     * Overload that implicitly registers the response delegate
     * @param viewType Which Project Info categories to report back
     * @param delegate Function to handle response.
     */
    public void requestProjectInfoAsync(DgnSchema.DgnViewType viewType, AsyncResponseDelegate delegate)
        {
        // The view type enum is converted to its int value here.
        requestProjectInfoAsync(viewType.getValue(), delegate);
        }

    /**
     * Overload that implicitly registers the response delegate
     * @param viewId Id of view to request
     * @param fileName Name of file to create for the view thumbnail.
     * @param delegate Function to handle response.
     */
    public void requestViewThumbnailAsync(long viewId, String fileName, AsyncResponseDelegate delegate)
        {
        MobileDgn.registerResponseDelegate(MESSAGE_ViewThumbnailResponse, delegate);
        requestViewThumbnailAsync(viewId, fileName);
        }

    /**
     * Overload that implicitly registers a delegate before sending the request.
     * @param requestType Type of request.
     * @param requestObj JSON with request data.
     * @param delegate Function to handle response.
     */
    public void requestApplicationQueryAsync(String requestType, JsonValue requestObj, AsyncResponseDelegate delegate)
        {
        MobileDgn.registerResponseDelegate(MESSAGE_ApplicationQueryResponse, delegate);
        // requestObj is serialized with toString(). A null requestObj throws only after the
        // delegate has been registered.
        requestApplicationQueryAsync(requestType, requestObj.toString());
        }

    /**
     * Overload that implicitly registers the response delegate
     * @param whereClause Location and file name filters for files to report back.
     * @param delegate Function to handle response.
     */
    public void requestEmbeddedFileListAsync(String whereClause, AsyncResponseDelegate delegate)
        {
        MobileDgn.registerResponseDelegate(MESSAGE_EmbeddedFileListResponse, delegate);
        // Resolves to the private native overload.
        requestEmbeddedFileListAsync(whereClause);
        }

    /**
     * Gets the name of the DgnProject file that is bound to the connection.
     * @return  File name, or an empty string if there is none.
     */
    private native String getProjectFileNameJni();
    private native void requestViewListAsync(int viewType, String whereClause);
    private native void requestModelListAsync(int iterationType, String whereClause);
    private native void requestProjectInfoAsync(int viewType);
    private native void requestViewThumbnailAsync(long viewId, String fileName);
    private native void requestApplicationQueryAsync(String requestType, String requestObj);
    private native void requestEmbeddedFileListAsync(String whereClause);
    private native void closeProjectJni();
}
