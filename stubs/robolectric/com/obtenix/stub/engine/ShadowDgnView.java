// Stand-in for the native engine (see Engine.java): the DGN renderer, which is plain. Every call is recorded;
// opening a viewport answers ViewOpened, list requests answer [] and an image capture gives plain
// pixels at the view's size.
package com.obtenix.stub.engine;

import android.graphics.Color;
import android.view.Surface;

import com.obtenix.android.dgn.DgnView;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

@Implements(value = DgnView.class, isInAndroidSdk = false)
public class ShadowDgnView extends ShadowSurfaceView
{
    @RealObject private DgnView m_view;

    @Implementation protected void touchDownJni(int viewIndex, int pointerId, float px, float py, int pointerCount) { Engine.record("DgnView.touchDown", viewIndex, pointerId, px, py, pointerCount); }
    @Implementation protected void touchMoveJni(int viewIndex, int pointerId, float px, float py, int pointerCount) { Engine.record("DgnView.touchMove", viewIndex, pointerId, px, py, pointerCount); }
    @Implementation protected void touchUpJni(int viewIndex, int pid, int pointerCount) { Engine.record("DgnView.touchUp", viewIndex, pid, pointerCount); }
    @Implementation protected void touchCancelledJni(int viewIndex) { Engine.record("DgnView.touchCancelled", viewIndex); }
    @Implementation protected void handleViewportResizeJni(int viewIndex) { Engine.record("DgnView.resize", viewIndex); }
    @Implementation protected int redrawViewportJni(int viewIndex) { Engine.record("DgnView.redraw", viewIndex); return 0; }
    @Implementation protected int setViewportReadyJni(int viewIndex, Surface surface) { Engine.record("DgnView.ready", viewIndex); return 0; }
    @Implementation protected int suspendJni(int viewIndex) { Engine.record("DgnView.suspend", viewIndex); return 0; }
    @Implementation protected int resumeJni(int viewIndex, Surface surface) { Engine.record("DgnView.resume", viewIndex); return 0; }
    @Implementation protected void dumpViewInfoJni(int viewIndex) { Engine.record("DgnView.dumpViewInfo", viewIndex); }
    @Implementation protected int closeViewportJni(int viewIndex, boolean detaching) { Engine.record("DgnView.close", viewIndex, detaching); return 0; }
    @Implementation protected void scrollJni(int viewIndex, int x, int y, boolean fullUpdate) { Engine.record("DgnView.scroll", viewIndex, x, y, fullUpdate); }
    @Implementation protected void performUndoOperationJni(int viewIndex, boolean isMove) { Engine.record("DgnView.undo", viewIndex, isMove); }
    @Implementation protected void alignWithGyroscopeJni(int viewIndex, boolean persist, boolean resetOrientation) { Engine.record("DgnView.alignWithGyroscope", viewIndex, persist, resetOrientation); }
    @Implementation protected void cancelAlignWithGyroscopeJni(int viewIndex) { Engine.record("DgnView.cancelAlignWithGyroscope", viewIndex); }
    @Implementation protected void executeViewCommand(int viewIndex, int commandType, String json) { Engine.record("DgnView.command", viewIndex, commandType, json); }

    @Implementation
    protected int openViewportJni(int viewIndex, long viewId)
    {
        Engine.record("DgnView.open", viewIndex, viewId);
        Engine.sendToUi("MobileDgn.Message.ViewOpened", new JsonObject().add("viewIndex", viewIndex).add("viewId", viewId));
        return 0;
    }

    @Implementation
    protected void requestLevelDisplayListAsync(int viewIndex, String options)
    {
        Engine.record("DgnView.requestLevelDisplayList", viewIndex, options);
        Engine.sendToUi(DgnView.MESSAGE_LevelDisplayListResponse, new JsonArray());
    }

    @Implementation
    protected void requestDisplayedModelListAsync(int viewIndex, String options)
    {
        Engine.record("DgnView.requestDisplayedModelList", viewIndex, options);
        Engine.sendToUi(DgnView.MESSAGE_DisplayedModelListResponse, new JsonArray());
    }

    @Implementation
    protected void requestImageCaptureBufferAsync(int viewIndex)
    {
        Engine.record("DgnView.requestImageCapture", viewIndex);
        Engine.sendToUi(DgnView.MESSAGE_ImageCaptureBufferFilled, new JsonObject());
    }

    /** Width x height pixels of one plain colour. */
    @Implementation
    protected int[] getImageCaptureBufferJni(int viewIndex)
    {
        int[] pixels = new int[m_view.getWidth() * m_view.getHeight()];
        Arrays.fill(pixels, Color.rgb(200, 200, 200));
        return pixels;
    }
}
