/*
 * Launches a camera or picker app for the request code passed in its start extras, then turns the
 * returned media into files in its own cache and hands their paths back to the caller. onCreate
 * chooses the intent action and MIME type. For photo capture it also picks a JPEG target in the
 * public pictures directory, and that URI survives recreation through the saved state.
 * onActivityResult decodes, rotates by EXIF and scales images into a JPEG, or copies videos and
 * makes a thumbnail. The extras filePath, thumbnailPath and mediaType go back on the starting
 * intent, and most failure paths end through cancelAndFail with RESULT_CANCELED.
 */
package com.obtenix.android.map;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.obtenix.util.UriHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CaptureMediaActivity extends Activity
{
    public static final String TAG = "MediaActivity";

    /**
     * These values come from the "requestCode" extra and are passed unchanged to
     * startActivityForResult, so onActivityResult branches on the same number; any other value
     * makes onCreate log and finish without setting a result.
     */
    public static final int CAPTURE_PHOTO_REQUEST = 0;
    public static final int CAPTURE_VIDEO_REQUEST = 1;
    public static final int PICK_IMAGE_REQUEST = 2;
    public static final int PICK_VIDEO_REQUEST = 3;
    public static final int PICK_FROM_GALLERY_REQUEST = 4;

    /**
     * Set only for CAPTURE_PHOTO_REQUEST, where the camera writes to this location; cleared once
     * the photo is processed. It is kept in the saved state, so a recreated activity still has it.
     */
    private Uri m_imageFileUri = null;
    /**
     * Bundle key under which onSaveInstanceState stores m_imageFileUri and onCreate reads it back.
     */
    private static final String IMAGE_FILE_URI_STATE = "imageFileUri";

    private static final String GOOGLE_PHOTOS_PACKAGE_NAME = "com.google.android.apps.photos";
    /**
     * Longest allowed image side in density-independent units; calculateInSampleSize multiplies it
     * by the display density, so at density 2.0 the limit is 2048 pixels.
     */
    private static final int IMAGE_MAX_MEASUREMENT = 1024;

    /**
     * Gives null when the target folder could not be created, which onCreate turns into a
     * cancelled result.
     */
    private static Uri getOutputImageFileUri() 
    {
        File outputImageFile = getOutputImageFile();
        return outputImageFile != null ? Uri.fromFile(outputImageFile) : null;
    }

    /**
     * Only builds a path and does not create the file; the name has one-second resolution, so two
     * calls within the same second give the same path.
     */
    private static File getOutputImageFile() 
    {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MapMobile");

        // Create the storage directory if it does not exist
        File outFile;
        // mkdirs is only tried when the folder is missing; a failed create yields a null file
        // rather than a path in a folder that does not exist.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) 
        {
            Log.d("MapMobile", "failed to create directory");
            outFile = null;
        } 
        else
        {
            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // The name is IMG_ followed by the local date and time and .jpg.
            outFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        }
        return outFile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Recreated while the other app is in front: its result is still to come.
        if (savedInstanceState != null)
        {
            // A restored instance only takes back the capture target and returns, so the camera or
            // picker is not launched a second time; its result still arrives in onActivityResult.
            m_imageFileUri = savedInstanceState.getParcelable(IMAGE_FILE_URI_STATE);
            return;
        }
        Intent intent = new Intent();
        Intent.createChooser(intent, "MapMobile");
        // ACTION_PICK is the default for the pick cases; the two capture cases replace the action
        // below.
        intent.setAction(Intent.ACTION_PICK);
        Bundle extras = getIntent().getExtras();
        // Bundle.getInt gives 0 for a missing key, and 0 is CAPTURE_PHOTO_REQUEST.
        int requestCode = extras.getInt("requestCode");

        switch (requestCode)
        {
            case PICK_IMAGE_REQUEST:
                intent.setType("image/*");
                break;
            case PICK_VIDEO_REQUEST:
                intent.setType("video/*");
                break;
            case PICK_FROM_GALLERY_REQUEST:
                // Two MIME types are given as one space-separated string; when the photos package
                // named by the constant is launchable, the intent is pinned to it and widened to
                // any type.
                intent.setType("image/* video/*");
                if (isPackageInstalled(GOOGLE_PHOTOS_PACKAGE_NAME))
                {
                    intent.setPackage(GOOGLE_PHOTOS_PACKAGE_NAME);
                    intent.setType("*/*");
                }
                break;
            case CAPTURE_PHOTO_REQUEST:
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera is told to write the full-size photo straight to this file URI, so
                // the result branch reads the file and ignores the returned intent's data.
                m_imageFileUri = getOutputImageFileUri();
                if (m_imageFileUri == null)
                {
                    cancelAndFail();
                    return;
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, m_imageFileUri);
                break;
            case CAPTURE_VIDEO_REQUEST:
                intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
                break;
            default:
                Log.w(TAG, "Unsupported request code: " + requestCode);
                finish();
                return;
        }

        try
        {
            // The request code is passed through unchanged so onActivityResult can tell capture
            // from pick.
            startActivityForResult(intent, requestCode);
        }
        catch (ActivityNotFoundException ex)
        {
            Log.e(TAG, "Error: ", ex);
            // No app handles the intent, so the caller gets a cancelled result instead of a crash.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored even when null, so a recreated activity sees exactly the state it had.
        outState.putParcelable(IMAGE_FILE_URI_STATE, m_imageFileUri);
    }

    /**
     * True only when the package has a launch intent and that intent resolves to at least one
     * activity that matches the default category.
     */
    public boolean isPackageInstalled(String packageName) 
    {
        boolean installed;
        PackageManager pm = getPackageManager();

        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent != null)
        {
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            installed = list.size() > 0;
        }
        else
        {
            installed = false;
        }
        return installed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Any result other than OK, including the user backing out, ends with a cancelled result.
        if (resultCode != RESULT_OK) 
        {
            cancelAndFail();
            return;
        }

        // Results are added to the intent that started this activity, which is then returned to
        // the caller as the result data.
        Intent returnIntent = getIntent();
        String filePath = null;
        // Starts as "" rather than null, so photos, images and videos without a thumbnail pass the
        // final check with an empty path; only a thumbnail that was made but could not be saved
        // sets it to null.
        String thumbnailFilePath = "";

        if (requestCode == CAPTURE_PHOTO_REQUEST)
        {
            if(m_imageFileUri == null)
            {
                cancelAndFail();
                return;
            }

            // The target is a file URI, so getPath gives the file system path; the field is
            // cleared once used so a later result cannot reuse it.
            filePath = createResizedImage(m_imageFileUri.getPath());
            m_imageFileUri = null;
        }
        else
        {
            Uri returnedUri = data.getData();
            if (returnedUri == null)
            {
                cancelAndFail();
                return;
            }

            // The helper may map the URI to a local file; when it does not, the content is read
            // through the content resolver in the branches below.
            File chosenFile = UriHelper.getFileForUri(this, returnedUri);
            String mimeType = getContentResolver().getType(returnedUri);

            String mediaType = "";
            String subType = "";

            // A null MIME type leaves mediaType empty, which cancels below; for "image/jpeg"
            // mediaType becomes "image" and subType "jpeg".
            if (mimeType != null)
            {
                // Image or video
                mediaType = mimeType.split("/")[0];

                // jpg, png, gif, mov, mp4 etc.
                subType = mimeType.split("/")[1];
            }

            Log.i(TAG, MessageFormat.format("Media type = [{0}], mime type = [{1}]", mediaType, subType));
            Log.i(TAG, MessageFormat.format("File path = {0}", chosenFile != null ? chosenFile.getPath() : "null"));

            // Only the top-level type picks the handling; the default branch just logs, so
            // filePath stays null and the check after the switch cancels.
            switch (mediaType)
            {
                case "image":
                {
                    if (chosenFile != null)
                    {
                        filePath = createResizedImage(chosenFile.getPath());
                    }
                    else
                    {
                        // An unreadable stream gives a null bitmap, and createResizedImage then
                        // returns null.
                        Bitmap chosenImage = getImageFromStream(returnedUri);
                        filePath = createResizedImage(chosenImage);
                    }

                    returnIntent.putExtra("mediaType", "photo");
                    break;
                }
                case "video":
                {
                    if (chosenFile != null)
                    {
                        // Both copy paths give the cache file a .mp4 suffix whatever the source
                        // format.
                        filePath = saveVideoToCache(chosenFile, ".mp4");
                    }
                    else
                    {
                        filePath = saveVideoToCache(returnedUri, ".mp4");
                    }

                    // A failed copy has no thumbnail, and neither has a video whose format gives
                    // none; the path then stays "".
                    Bitmap thumbnail = filePath != null ? ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND) : null;
                    if (thumbnail != null)
                    {
                        // saveImageToCache returns null when it cannot write, and that null makes
                        // the final check cancel the whole result.
                        thumbnailFilePath = saveImageToCache(thumbnail);
                        thumbnail.recycle();
                    }

                    returnIntent.putExtra("mediaType", "video");
                    break;
                }
                case "":
                    cancelAndFail();
                    return;
                default:
                    Log.e(TAG, "Unsupported type: " + mimeType);
                    break;
            }
        }

        // Fails when the main file could not be produced, or when a video thumbnail was made but
        // could not be saved.
        if (filePath == null || thumbnailFilePath == null)
        {
            cancelAndFail();
            return;
        }

        returnIntent.putExtra("filePath", filePath).putExtra("thumbnailPath", thumbnailFilePath);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void cancelAndFail()
    {
        Log.w(TAG, "Failed to retrieve media file(s)");
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Used for picked images with no file path, so no EXIF rotation is applied. An image that
     * could not be read gives null.
     */
    private String createResizedImage(Bitmap bm)
    {
        if (bm == null)
            return null;
        int imageHeight = bm.getHeight();
        int imageWidth = bm.getWidth();
        int inSampleSize;

        BitmapFactory.Options options = new BitmapFactory.Options();
        inSampleSize = calculateInSampleSize(imageHeight, imageWidth);
        options.inSampleSize = inSampleSize;
        // Both sides are divided by the same integer; e.g. at density 1.0 a 3000 x 2000 bitmap
        // gets sample size 3 and becomes 1000 x 666.
        bm = Bitmap.createScaledBitmap(bm, imageWidth / inSampleSize, imageHeight / inSampleSize, false);

        Log.i(TAG, MessageFormat.format("Created image with measurements: {0} x {1}", imageHeight, imageWidth));
        // saveImageToCache recycles the scaled bitmap it writes.
        return saveImageToCache(bm);
    }

    /**
     * Decodes at full size, rotates per EXIF, then scales down; the returned path is a JPEG in the
     * cache, or null if the file does not decode.
     */
    private String createResizedImage(String imagePath)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Default options decode the whole image at full size and fill in outWidth and outHeight,
        // which the rotation step uses as the area to copy.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null)
            return null;

        int rotationAngleInDegree = determineImageRotationAngleInDegree(imagePath);
        // Each step returns a new bitmap, and the last one is written to the cache as a JPEG.
        bitmap = rotateImageToCorrectOrientation(bitmap, options, rotationAngleInDegree);
        bitmap = resizeImage(bitmap, options);
        return saveImageToCache(bitmap);
    }

    /**
     * Maps the EXIF orientation to 0, 90, 180 or 270 degrees; unreadable EXIF data, a missing tag
     * and the mirrored orientations give 0.
     */
    private int determineImageRotationAngleInDegree(String imageFilePath)
    {
        ExifInterface exif = null;
        try
        {
            exif = new ExifInterface(imageFilePath);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }

        // A failed EXIF read leaves exif null, and the orientation then stays at normal.
        String orientationString = exif != null ? exif.getAttribute(ExifInterface.TAG_ORIENTATION) : null;

        int orientation = ExifInterface.ORIENTATION_NORMAL;    // Normal, No rotation. If orientation not recognized don't change it.
        if(orientationString != null)
            orientation = Integer.parseInt(orientationString);

        int rotationAngleInDegree = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            rotationAngleInDegree = 90;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            rotationAngleInDegree = 180;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            rotationAngleInDegree = 270;

        return rotationAngleInDegree;
    }

    private Bitmap rotateImageToCorrectOrientation(Bitmap bitmapOfImageToRotate, BitmapFactory.Options options, int rotationAngleInDegree)
    {
       // Rotating the bitmap to the correct orientation:
       Matrix matrix = new Matrix();
       matrix.setRotate(rotationAngleInDegree, (float)bitmapOfImageToRotate.getWidth() / 2, (float)bitmapOfImageToRotate.getHeight() / 2);
       // Rotates about the centre; createBitmap returns the rotated bounds, so a 90 degree turn of
       // a 4000 x 3000 image gives 3000 x 4000. With angle 0 the copy has the same size.
       return Bitmap.createBitmap(bitmapOfImageToRotate, 0, 0, options.outWidth, options.outHeight, matrix, true);
    }

    private Bitmap resizeImage(Bitmap bitmapToScale, BitmapFactory.Options options)
    {
        // Resizing the bitmap:
        int imageHeight = bitmapToScale.getHeight();
        int imageWidth = bitmapToScale.getWidth();
        // The sample size is used only as an integer divisor for createScaledBitmap; filter false
        // means no bilinear smoothing while scaling.
        int inSampleSize = calculateInSampleSize(imageHeight, imageWidth);
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        Log.i(TAG, MessageFormat.format("Created image with measurements: {0} x {1}", imageHeight, imageWidth));

        // Using createScaledBitmap(src, dstWidth, dstHeight, filter) instead of decodeFile(path, options)
        return Bitmap.createScaledBitmap(bitmapToScale, imageWidth / inSampleSize, imageHeight / inSampleSize, false);
    }

    /**
     * Returns 1 when both sides fit the limit; otherwise it divides the longer side by the limit
     * and rounds to the nearest integer. E.g. with a limit of 1024, a side of 1536 gives 1.5,
     * rounded to 2, while 1400 gives about 1.37, rounded to 1, so that image is not scaled.
     */
    private int calculateInSampleSize(int height, int width)
    {
        // The pixel limit grows with screen density, truncated to an int.
        int requiredSize = (int)(IMAGE_MAX_MEASUREMENT * getResources().getDisplayMetrics().density);

        int borderLength = requiredSize;

        int inSampleSize = 1;
        if (width > borderLength || height > borderLength)
        {
            float ratio;
            if (width > height)
            {
                ratio = (float) borderLength / width;
            }
            else
            {
                ratio = (float) borderLength / height;
            }
            inSampleSize = Math.round(1 / ratio);
        }

        return inSampleSize;
    }

    /**
     * Temp files go in a subfolder of the app cache. File.createTempFile adds its own characters
     * after the timestamp prefix, so names stay distinct within the same second. The result is
     * null if the folder or the file cannot be created.
     */
    private File createTempFile(String extension)
    {
        File tempFile;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        File cacheDir = new File(getCacheDir(), "MediaActivity");
        if (!cacheDir.exists() && !cacheDir.mkdir())
            return null;

        try
        {
            tempFile = File.createTempFile(timeStamp, extension, cacheDir);
        }
        catch (IOException e)
        {
            Log.e(TAG, e.toString());
            tempFile = null;
        }

        return tempFile;
    }

    private String saveVideoToCache(Uri videoUri, String extension)
    {
        File tempFile = createTempFile(extension);
        InputStream inputStream;

        try
        {
            // Reading through the content resolver covers URIs that UriHelper could not map to a
            // file.
            inputStream = getContentResolver().openInputStream(videoUri);
        }
        catch (FileNotFoundException ex)
        {
            Log.e(TAG,  "Error occurred while saving the file");
            return null;
        }

        tempFile = saveFileFromStream(inputStream, tempFile);
        return tempFile != null ? tempFile.getPath() : null;
    }

    private String saveVideoToCache(File videoFile, String extension)
    {
        File tempFile = createTempFile(extension);
        InputStream inputStream;

        try
        {
            inputStream = new FileInputStream(videoFile);
        }
        catch (FileNotFoundException ex)
        {
            Log.e(TAG,  "Error occurred while saving the file");
            return null;
        }

        tempFile = saveFileFromStream(inputStream, tempFile);
        return tempFile != null ? tempFile.getPath() : null;
    }

    /**
     * Copies the stream into outputFile in 1024-byte chunks and returns that file, or null if the
     * file cannot be opened or a read or write fails. When opening fails only the input is closed;
     * otherwise the finally block flushes and closes both streams.
     */
    private File saveFileFromStream(InputStream inputStream, File outputFile)
    {
        OutputStream outputStream;
        try
        {
            outputStream = new FileOutputStream(outputFile);
        }
        catch (FileNotFoundException ex)
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
            }
            return null;
        }

        int read = 0;
        byte[] buffer = new byte[1024];

        try
        {
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = inputStream.read(buffer)) > 0)
            {
                outputStream.write(buffer, 0, read);
            }
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            try
            {
                outputStream.flush();
                outputStream.close();
                inputStream.close();
            }
            catch (IOException ex)
            {
                Log.w(TAG, ex.toString());
            }
        }

        return outputFile;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 and returns its absolute path, or null when no
     * temp file can be created or opened. Whenever a temp file exists the bitmap is recycled, so
     * callers must not use it afterwards.
     */
    private String saveImageToCache(Bitmap bm)
    {
        FileOutputStream outputStream = null;
        File tempFile;
        tempFile = createTempFile(".jpg");

        if (tempFile != null)
        {
            try
            {
                outputStream = new FileOutputStream(tempFile);
                bm.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                // The finally block still runs after this return, recycling the bitmap and closing
                // the stream before the path reaches the caller.
                return tempFile.getAbsolutePath();
            }
            catch (FileNotFoundException e)
            {
                Log.e(TAG, "Error occurred while saving the image");
                return null;
            }
            finally
            {
                if (bm != null)
                    bm.recycle();

                if (outputStream != null)
                {
                    try
                    {
                        outputStream.flush();
                        outputStream.close();
                    }
                    catch (IOException ex)
                    {
                        Log.e(TAG, ex.toString());
                    }
                }
            }
        }

        return null;
    }

    /**
     * Decodes the full image from the content resolver stream; a missing stream or data that does
     * not decode gives null, and the stream is closed in both cases.
     */
    private Bitmap getImageFromStream(Uri imageUri)
    {
        InputStream imageStream = null;
        Bitmap image;
        try
        {
            imageStream = getContentResolver().openInputStream(imageUri);
            image = BitmapFactory.decodeStream(imageStream);
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, e.toString());
            image = null;
        }
        finally
        {
            if (imageStream != null)
            {
                try
                {
                    imageStream.close();
                }
                catch (IOException ex)
                {
                    Log.e(TAG, ex.toString());
                }
            }
        }

        return image;
    }
}
