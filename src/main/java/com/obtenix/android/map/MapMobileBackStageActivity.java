/*
 * Hosts the JavaScript UI for this app and acts as a native handler for messages sent from it. The
 * handler is registered in onStart and removed in onStop, so messages are handled only while the
 * activity is started. HandleMessage dispatches to GPS control, analytics logging, media capture,
 * email sending and video viewing. It also tracks model extraction so that the back button does
 * nothing while extraction runs. A file shared through MainActivity is announced to the UI with an
 * OpenIn command once, and the static flag is then cleared.
 */
package com.obtenix.android.map;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Window;
import android.webkit.MimeTypeMap;

import com.obtenix.android.dgn.IMessageHandler;
import com.obtenix.android.dgn.JavaScriptUiActivity;
import com.obtenix.android.dgn.MobileDgn;
import com.obtenix.android.service.GPSService;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MapMobileBackStageActivity extends JavaScriptUiActivity implements IMessageHandler {
    /**
     * Set true by the FieldApps extracting message and set false by either the extracted or the
     * failed message; while it is true, onBackPressed ignores the key.
     */
    private boolean m_isExtractingModel;
    /**
     * True between startGPS and stopGPS; prepGPS reads it to end a previous tracking session
     * before checking access again.
     */
    private boolean m_gpsRunning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_isExtractingModel = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mapmobile_layout);
        // The container id must be set before add so that the default view attaches inside the
        // layout inflated just above.
        getJavaScriptUiContext().getDefaultViewContext().setContainerViewId(R.id.myLayout);
        getJavaScriptUiContext().getDefaultViewContext().add();
        // Loads default.js and may send OpenIn; initializeFlurry runs again in onStart, so
        // re-reading the stored analytics flag must stay harmless.
        initializeJavascript();
        initializeFlurry();
    }

    @Override
    public void onBackPressed() {
        if (!m_isExtractingModel) {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before sending OnStart lets replies to that message reach this handler.
        MobileDgn.Messages().AddHandler(this);
        MobileDgn.Messages().SendToUi(Messages.MAPMOBILE_MESSAGE_BackStageActivityOnStart, new JsonObject());
        initializeFlurry();
        // The flag is also checked in initializeJavascript; clearing it after the first send means
        // a shared file triggers OpenIn only once.
        if (MainActivity.s_fileShared) {
            MobileDgn.Messages().SendToUi(Messages.MAPMOBILE_COMMAND_OpenIn, new JsonObject());
            MainActivity.s_fileShared = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume updates the GPS-allowed UI state after location settings change
        // while the activity is in the background.
        updateGPSAccessState();
    }

    @Override
    public void onStop() {
        super.onStop();
        MobileDgn.Messages().SendToUi(Messages.MAPMOBILE_MESSAGE_BackStageActivityOnStop, new JsonObject());
        MobileDgn.Messages().RemoveHandler(this);
    }

    @Override
    public void HandleMessage(String messageType, JsonValue data) {
        switch (messageType) {
            case Messages.MAPMOBILE_MESSAGE_GPSPrep:
                prepGPS();
                break;
            case Messages.MAPMOBILE_MESSAGE_GPSStart:
                startGPS();
                break;
            case Messages.MAPMOBILE_MESSAGE_GPSStop:
                stopGPS();
                break;
            case Messages.MVC_COMMAND_TRACK_EVENT:
                // The payload is re-parsed from its string form to get an object; when params is
                // absent, a null map is passed, and non-string params are dropped by
                // jsonObjectToMap.
                JsonObject obj = JsonObject.readFrom(data.toString());
                String eventName = obj.get("type").asString();
                JsonValue paramsJson = obj.get("params");

                FlurryAnalytics.logEvent(eventName, paramsJson == null ? null : jsonObjectToMap(paramsJson.asObject()));
                break;
            case Messages.MAPMOBILE_MESSAGE_FlurryState:
                obj = JsonObject.readFrom(data.toString());
                FlurryAnalytics.enableTracking(this, obj.get("state").asBoolean());
                break;
            case Messages.LOG_FLURRY_EVENT:
                obj = JsonObject.readFrom(data.toString());
                eventName = obj.get("EVENT").asString();
                FlurryAnalytics.logEvent(eventName, null);
                break;
            case Messages.MAPMOBILE_MESSAGE_CaptureMedia:
                Intent intent = new Intent(this, CaptureMediaActivity.class);
                // The source value becomes the request code, which onActivityResult sends back so
                // the UI can match a captured file to its request.
                int requestCode = JsonObject.readFrom(data.toString()).get("source").asInt();
                startActivityForResult(intent, requestCode);
                break;
            case Messages.MAPMOBILE_MESSAGE_SendRedlineEmail:
                obj = JsonObject.readFrom(data.toString());
                sendEmail(obj);
                break;
            case Messages.MAPMOBILE_MESSAGE_OpenEmbeddedFile:
                String fileName = JsonObject.readFrom(data.toString()).get("fileName").asString();
                Uri fileNameUri = Uri.parse(fileName);
                // Only video types are opened; for example "clip.mp4" gives extension "mp4" and
                // type "video/mp4", so type[0] is "video". Any other type, or an unknown
                // extension, does nothing.
                String extension = MimeTypeMap.getFileExtensionFromUrl(fileNameUri.toString());
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (null != mimeType) {
                    String[] type = mimeType.split("/");
                    if (null != type && type[0].equals("video")) {
                        Intent playVideoIntent = new Intent(Intent.ACTION_VIEW, fileNameUri);
                        playVideoIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The FileProvider content URI replaces the parsed URI, and the
                        // read-permission flag lets the viewing app open it.
                        playVideoIntent.setDataAndType(
                                FileProvider.getUriForFile(
                                        this, getString(R.string.fileprovider_authorities), new File(fileName)),
                                "video/*");
                        startActivity(playVideoIntent);
                    }
                }
                break;
            case Messages.FIELDAPPS_MESSAGE_OnExtractingProject:
                m_isExtractingModel = true;
                break;
            case Messages.IMODELCACHE_MESSAGE_FileExtracted:
                m_isExtractingModel = false;
                break;
            case Messages.IMODELCACHE_MESSAGE_ExtractFailed:
                m_isExtractingModel = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every startActivityForResult call from this activity passes through here, so the
        // launched activity can read its request code from the extras.
        intent.putExtra("requestCode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public List<String> GetMessageTypes() {
        return new ArrayList<String>();
    }

    /**
     * Locale.toString gives strings such as "en_US".
     */
    public static String getDeviceLanguage() {
        return Locale.getDefault().toString();
    }

    private void initializeFlurry() {
        try {
            JsonValue enabledAnalyticsJsonResponse =
                    MobileDgn.localState().getValue("MapMobile", "enabled_analytics");
            // No stored value yet, so true is saved and later reads take the else branch; a stored
            // false leaves tracking unchanged here, and it is switched through the FlurryState
            // message instead.
            if (enabledAnalyticsJsonResponse.isNull()) {
                // No stored preference yet: enable analytics by default
                MobileDgn.localState().saveValue("MapMobile", "enabled_analytics", JsonValue.TRUE);
                FlurryAnalytics.enableTracking(this, true);
            } else {
                // If the enable analytics flag is set to true enable flurry
                boolean isEnable = enabledAnalyticsJsonResponse.asBoolean();
                if (true == isEnable) {
                    FlurryAnalytics.enableTracking(this, true);
                }
            }
        } catch (UnsupportedOperationException e) {
            // asBoolean throws UnsupportedOperationException when the stored value is not a
            // boolean, which is logged here.
            Log.e("Analytics", "Error while initialising Flurry :" + e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful captures are forwarded; a cancelled capture sends nothing, and a missing
        // thumbnail becomes an empty string.
        if (resultCode == Activity.RESULT_OK) {
            JsonObject messageObj = new JsonObject();
            Bundle extras = data.getExtras();
            messageObj.add("requestCode", requestCode);
            messageObj.add("filePath", extras.getString("filePath"));
            messageObj.add("mediaType", extras.getString("mediaType"));
            messageObj.add("thumbnailPath", extras.getString("thumbnailPath", ""));
            MobileDgn.Messages().SendToUi(Messages.MAPMOBILE_MESSAGE_MediaCaptured, messageObj);
        }
    }

    private void initializeJavascript() {
        getJavaScriptUiContext().executeJavaScriptFromAssetsFile("javascript/default.js");
        if (MainActivity.s_fileShared) {
            MobileDgn.Messages().SendToUi(Messages.MAPMOBILE_COMMAND_OpenIn, new JsonObject());
            MainActivity.s_fileShared = false;
        }
    }

    /**
     * Any running tracking is stopped first; when access is denied, the UI GPS state is set to 0,
     * otherwise the UI gets a GPS message marked as not triggered by the user.
     */
    private void prepGPS() {
        if (m_gpsRunning) {
            stopGPS();
        }
        boolean gpsEnabled = updateGPSAccessState();
        if (!gpsEnabled) {
            MobileDgn.abstractUiState().setValue("DgnDbMvc.UiState.GPSState", 0);
        } else {
            JsonObject data = new JsonObject();
            data.add("triggeredByUser", false);
            MobileDgn.Messages().SendToUi(Messages.MAPMOBILE_MESSAGE_GPS, data);
        }
    }

    private void startGPS() {
        // The flag is set before tracking starts, so a later prepGPS knows to stop it.
        m_gpsRunning = true;
        GPSService.beginTracking(1);
    }

    private void stopGPS() {
        m_gpsRunning = false;
        GPSService.endTracking();
    }

    /**
     * GPS counts as allowed only when GPSService reports an enabled provider and the
     * allowed-providers setting is non-empty; the result is stored in UI state and also returned.
     */
    private boolean updateGPSAccessState() {
        String locationProviders =
                Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        boolean gpsAllowed;
        if (!GPSService.anyProvidersEnabled() || locationProviders.isEmpty()) {
            gpsAllowed = false;
        } else {
            gpsAllowed = true;
        }
        MobileDgn.abstractUiState().setValue(Messages.APPSTATE_GPS_Allowed, gpsAllowed);
        return gpsAllowed;
    }

    /**
     * Keeps only string values; for example {"a":"x","n":3} becomes {a=x}.
     */
    private Map<String, String> jsonObjectToMap(JsonObject obj) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        for (String paramName : obj.names()) {
            JsonValue paramValue = obj.get(paramName);
            if (paramValue != null && paramValue.isString()) {
                paramsMap.put(paramName, paramValue.asString());
            }
        }
        return paramsMap;
    }

    private void sendEmail(JsonObject dataObj) {
        File fileAttachment = new File(dataObj.get("filePath").asString());
        String mailBody = dataObj.get("bodyText").asString();
        String subject = dataObj.get("subject").asString();
        JsonValue messageData = dataObj.get("messageData");
        // showAll is true only when messageData exists and holds a true showAll field.
        boolean showAll = messageData != null && messageData.asObject() != null
                && messageData.asObject().get("showAll") != null && messageData.asObject().get("showAll").asBoolean();

        // With showAll, ACTION_SEND is wrapped in a chooser offering every app that accepts any
        // type; otherwise ACTION_SENDTO with mailto data limits the choice to email apps.
        String action = showAll ? Intent.ACTION_SEND : Intent.ACTION_SENDTO;
        Intent intent = new Intent(action);

        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileAttachment));
        intent.putExtra(Intent.EXTRA_TEXT, mailBody);
        // The subject is set as both the title and the subject, so apps that read either field
        // show it.
        intent.putExtra(Intent.EXTRA_TITLE, subject);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (showAll) {
            intent = Intent.createChooser(intent, null);
        } else {
            intent.setData(Uri.parse("mailto:"));
        }

        // The intent starts only when some activity can handle it.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }
}
