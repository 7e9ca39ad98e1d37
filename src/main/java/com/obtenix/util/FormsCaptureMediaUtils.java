/*
 * A static front for JavaScript callers: each method forwards to the same-named method on
 * s_activity. Replies therefore still come from that activity, either in onActivityResult or
 * straight away for loadSelector.
 */
package com.obtenix.util;

/**
 * Utility class that can open native capture photo/gallery, or be used to easier provide files from native application cache directory (attachments)
 * to JS forms. Methods are static for easier usage from JS.
 * Requires an initialization step, as it needs access to the main activity.
 */
public abstract class FormsCaptureMediaUtils {
    /**
     * This must be assigned before any method here is called, since every method dereferences it.
     * All requests made through it share its single set of pending-request fields.
     */
    protected static FormsCaptureMediaActivity s_activity;

    public static void displayFormsGallery(final int javaScriptObjectId, String auid, String elementId, boolean isSingleImage)
    {
        s_activity.displayFormsGallery(javaScriptObjectId, auid, elementId, isSingleImage);
    }
    
    public static void capturePhoto(final int javaScriptObjectId, String auid, String elementId, boolean isSingleImage)
    {
        s_activity.capturePhoto(javaScriptObjectId, auid, elementId, isSingleImage);
    }
    
    public static void captureVideo(final int javaScriptObjectId, String auid, String elementId, boolean isSingleImage)
    {
        s_activity.captureVideo(javaScriptObjectId, auid, elementId, isSingleImage);
    }
    
    public static void loadSelector(final int javaScriptObjectId, String auid, String elementId, boolean isSingleImage)
    {
        s_activity.loadSelector(javaScriptObjectId, auid, elementId, isSingleImage);
    }

    public static void deleteFile(String filePath)
    {
        s_activity.deleteFormFile(filePath);
    }
}
