// Stand-in for the native engine (see Engine.java): the bound project and its list, info and thumbnail requests,
// each answered once with its response message.
package com.obtenix.stub.engine;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obtenix.android.dgn.DgnProjectConnection;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@Implements(value = DgnProjectConnection.class, isInAndroidSdk = false)
public class ShadowDgnProjectConnection extends ShadowECDbConnection
{
    @Implementation
    protected String getProjectFileNameJni()
    {
        return ShadowMobileDgn.s_projectPath == null ? "" : ShadowMobileDgn.s_projectPath;
    }

    @Implementation
    protected void closeProjectJni()
    {
        Engine.record("Project.close");
        ShadowMobileDgn.s_projectPath = null;
    }

    @Implementation
    protected void requestViewListAsync(int viewType, String whereClause)
    {
        Engine.record("Project.requestViewList", viewType, whereClause);
        Engine.sendToUi(DgnProjectConnection.MESSAGE_ViewListResponse, new JsonArray());
    }

    @Implementation
    protected void requestModelListAsync(int iterationType, String whereClause)
    {
        Engine.record("Project.requestModelList", iterationType, whereClause);
        Engine.sendToUi(DgnProjectConnection.MESSAGE_ModelListResponse, new JsonArray());
    }

    @Implementation
    protected void requestProjectInfoAsync(int viewType)
    {
        Engine.record("Project.requestProjectInfo", viewType);
        Engine.sendToUi(DgnProjectConnection.MESSAGE_ProjectInfoResponse, new JsonObject().add("fileName", getProjectFileNameJni()));
    }

    /** Writes a plain placeholder PNG under the given name. */
    @Implementation
    protected void requestViewThumbnailAsync(long viewId, String fileName)
    {
        Engine.record("Project.requestViewThumbnail", viewId, fileName);
        Bitmap thumbnail = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.LTGRAY);
        try (OutputStream out = new FileOutputStream(fileName))
        {
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        Engine.sendToUi(DgnProjectConnection.MESSAGE_ViewThumbnailResponse, new JsonObject().add("fileName", fileName));
    }

    @Implementation
    protected void requestApplicationQueryAsync(String requestType, String requestObj)
    {
        Engine.record("Project.requestApplicationQuery", requestType, requestObj);
        Engine.sendToUi(DgnProjectConnection.MESSAGE_ApplicationQueryResponse, new JsonObject());
    }

    @Implementation
    protected void requestEmbeddedFileListAsync(String whereClause)
    {
        Engine.record("Project.requestEmbeddedFileList", whereClause);
        Engine.sendToUi(DgnProjectConnection.MESSAGE_EmbeddedFileListResponse, new JsonArray());
    }
}
