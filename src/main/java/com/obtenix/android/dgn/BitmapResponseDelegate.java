package com.obtenix.android.dgn;

import android.graphics.Bitmap;

/**
 * Delegate interface that receives bitmap responses.
 */
public interface BitmapResponseDelegate
{
    /**
     * Method that handles the reception of bitmap data.
     * @param bitmap    Bitmap data received in the message.
     * @return          True to stop broadcasting to other delegates.
     */
    boolean onBitmapReceived (Bitmap bitmap);
}
