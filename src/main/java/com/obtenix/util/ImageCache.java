package com.obtenix.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.LruCache;

/**
 * LruCache and Bitmap.getByteCount both need API 12.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class ImageCache extends LruCache<String, Bitmap>{

  public ImageCache(final DisplayMetrics dm) {
    this(dm, 2f);
  }

  /**
   * Constructor
   * @param screenworths Maximum size of cache, expressed in number of uncompressed screens full of images
   */
  public ImageCache(final DisplayMetrics dm, final float screenworths) {
    // The size is in bytes at 4 bytes per pixel. For example, 1080x1920 at the default 2 screens
    // gives 16,588,800.
    super((int)(dm.widthPixels * dm.heightPixels * 4 * screenworths));
  }

  /**
   * Entries are measured in bytes so they match the byte-based maximum.
   */
  @Override
  protected int sizeOf(final String key, final Bitmap value) {
    return value.getByteCount();
  }
}
