package com.obtenix.android.dgn;

/**
 * Delegate interface that receives image data responses.
 */
public interface ImageDataResponseDelegate
{
    /**
     * Method that handles the reception of image data.
     * @param imageData Data returned from the message.
     * @return          True to stop broadcasting to other delegates.
     */
    boolean onImageDataReceived (int[] imageData);
}
