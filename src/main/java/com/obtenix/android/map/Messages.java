/*
 * Defines the message-type strings and UI-state keys exchanged with the JavaScript UI through
 * MobileDgn messaging. Names in this app's own set are built from PROJECT_NAMESPACE, so GPSPrep
 * becomes "MapMobile.Message.GPSPrep"; the others carry fixed prefixes of their own.
 */
package com.obtenix.android.map;

public class Messages {

    // Prefix for this app's messages.
    static final String PROJECT_NAMESPACE = "MapMobile";

    // Logging to Flurry
    static final String LOG_FLURRY_EVENT = "LogFlurryEvent";
    /**
     * Tracking payloads carry "type" and optional "params", as read by the backstage activity.
     */
    static final String MVC_COMMAND_TRACK_EVENT = "MVC.Command.TrackEvent";
    static final String MVC_COMMAND_SHOW_DIRECTIONS = "MVC.Command.ShowDirections";

    /**
     * Sent to the UI when the backstage activity starts and stops.
     */
    static final String MAPMOBILE_MESSAGE_BackStageActivityOnStart =
            PROJECT_NAMESPACE + ".Message.BackStageActivityOnStart";
    static final String MAPMOBILE_MESSAGE_BackStageActivityOnStop =
            PROJECT_NAMESPACE + ".Message.BackStageActivityOnStop";

    /**
     * CaptureMedia launches capture, and MediaCaptured returns the result with its request code.
     */
    static final String MAPMOBILE_MESSAGE_MediaCaptured = PROJECT_NAMESPACE + ".Message.MediaCaptured";
    static final String MAPMOBILE_MESSAGE_CaptureMedia = PROJECT_NAMESPACE + ".Message.CaptureMedia";
    static final String MAPMOBILE_MESSAGE_SendRedlineEmail = PROJECT_NAMESPACE + ".Message.SendRedlineEmail";

    /**
     * Prep, start and stop drive GPSService; GPS is sent to the UI once access is confirmed.
     */
    static final String MAPMOBILE_MESSAGE_GPSPrep = PROJECT_NAMESPACE + ".Message.GPSPrep";
    static final String MAPMOBILE_MESSAGE_GPSStart = PROJECT_NAMESPACE + ".Message.GPSStart";
    static final String MAPMOBILE_MESSAGE_GPSStop = PROJECT_NAMESPACE + ".Message.GPSStop";
    static final String MAPMOBILE_MESSAGE_GPS = PROJECT_NAMESPACE + ".Message.GPS";
    static final String MAPMOBILE_MESSAGE_FlurryState = PROJECT_NAMESPACE + ".Message.FlurryState";

    /**
     * Written out in full, but it equals the namespace plus ".UiState.GPSAllowed".
     */
    static final String APPSTATE_GPS_Allowed = "MapMobile.UiState.GPSAllowed";
    static final String MAPMOBILE_MESSAGE_LoadLanguage = PROJECT_NAMESPACE + ".Message.LoadLanguage";
    static final String MAPMOBILE_COMMAND_OpenIn = PROJECT_NAMESPACE + ".Command.OpenIn";

    /**
     * These UI-state keys use a prefix that differs from PROJECT_NAMESPACE.
     */
    static final String APPSTATE_OpenInProgress = "DgnMapsApp.UiState.OpenInProgress";
    static final String APPSTATE_OpenInPath = "DgnMapsApp.UiState.OpenInPath";

    /**
     * These extraction messages toggle the flag that blocks the back button.
     */
    static final String IMODELCACHE_MESSAGE_FileExtracted = "IModelCache.Message.FileExtracted";
    static final String IMODELCACHE_MESSAGE_ExtractFailed = "IModelCache.Message.ExtractFailed";
    static final String FIELDAPPS_MESSAGE_OnExtractingProject = "FieldApps.Message.OnExtractingProject";

    /**
     * The payload's fileName is opened only when it resolves to a video type.
     */
    static final String MAPMOBILE_MESSAGE_OpenEmbeddedFile = PROJECT_NAMESPACE + ".Message.OpenEmbeddedFile";
}
