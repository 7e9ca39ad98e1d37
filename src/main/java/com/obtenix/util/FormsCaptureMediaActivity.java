/*
 * Lets a JavaScript form attach media. An entry method records which form element and JavaScript
 * object a request belongs to, then launches a picker or camera intent with its own request code.
 * When the platform calls onActivityResult, picked or captured files that fit the size limit are
 * copied into a per-auid, per-element folder under the app cache. The whole folder listing, with a
 * thumbnail path for each file, is then sent back as JSON to the recorded JavaScript object.
 * Thumbnails are cached as JPEGs in a sibling folder, and deleteFormFile derives the same path to
 * remove them. Because the request state lives in fields, only one request can be pending, and a
 * new call overwrites the target of an earlier one.
 */
package com.obtenix.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.OpenableColumns;
import android.util.Log;

import com.obtenix.android.dgn.IMessageHandler;
import com.obtenix.android.dgn.JavaScriptUiActivity;
import com.obtenix.android.dgn.MobileDgn;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity that opens the 'Select media' dialog (if any application can handle photo/video related actions) so user can select photos or video, or capture a new
 * photo or video, which will be copied to application cache directory.
 */
public abstract class FormsCaptureMediaActivity extends JavaScriptUiActivity implements IMessageHandler {

    /**
     * The limit is in bytes: 5 * 1024 * 1024 = 5,242,880. Files above it are not copied, and video
     * recording is capped at it. MAX_FILE_STRING is only the label shown in the error and must be
     * changed along with this value.
     */
    protected static final long MAX_FILE_SIZE = 5 * 1024 * 1024;
    protected static final String MAX_FILE_STRING = "5 MB";

    /**
     * Request codes passed to startActivityForResult. onActivityResult tells the three flows apart
     * by them, and for any other code it does nothing at all.
     */
    protected static final int OPEN_GALLERY = 0xF001;
    protected static final int CAPTURE_PHOTO = 0xF002;
    protected static final int CAPTURE_VIDEO = 0xF003;
    protected static final String L10N_Namespace = "FieldEngineer";
    protected static final String L10N_SelectMedia = "LABEL_SelectMedia";

    /**
     * Every public entry method sets these, and onActivityResult reads them later, since the
     * result arrives in a separate callback. m_auid and m_elementId also decide the folder that
     * getFormFilesDir returns.
     */
    protected int m_displayGalleryJavaScriptObjectId;
    protected String m_capturedMediaPath;
    protected String m_auid;
    protected String m_elementId;
    protected boolean m_isSingleImage;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // filePaths gathers source paths from the picker. error stays empty unless at least one
        // picked file is over the limit, and it is attached to the reply only when it is
        // non-empty.
        JsonArray filePaths = new JsonArray();
        JsonObject error = new JsonObject();
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case OPEN_GALLERY:
                    // From API 18 a multi-select pick returns its items in ClipData, while a
                    // single pick or an older platform returns one URI in getData. URIs that
                    // resolve to an empty path are skipped in every branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    {
                        ClipData clipData = data.getClipData();
                        if (clipData != null)
                        {
                            for (int i = 0; i < clipData.getItemCount(); i++)
                            {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri uri = item.getUri();
                                String filePath = getFilePathFromURI(uri);
                                if (!filePath.isEmpty())
                                {
                                    filePaths.add(filePath);
                                }
                            }
                        }
                        else
                        {
                            Uri uri = data.getData();
                            String filePath = getFilePathFromURI(uri);
                            if (!filePath.isEmpty())
                            {
                                filePaths.add(filePath);
                            }
                        }
                    }
                    else
                    {
                        Uri uri = data.getData();
                        String filePath = getFilePathFromURI(uri);
                        if (!filePath.isEmpty())
                        {
                            filePaths.add(filePath);
                        }
                    }

                    // Each picked file is checked against the limit here so the user can be told.
                    // The first oversized file fills Message, MaxSize and Files, and later ones
                    // append ", name" to Files, so two large files give "a.mp4, b.mp4".
                    for (int i = 0; i < filePaths.size(); i++)
                    {
                        File file = new File(filePaths.get(i).asString());
                        if (file.length() > MAX_FILE_SIZE)
                        {
                            // Don't add the file if it's too big. Instead, prepare an error that this file was too big.
                            if (!error.isEmpty())
                            {
                                String failedFiles = error.get("Files").asString().replace("\"", "") + ", " + file.getName();
                                error.add("Files", failedFiles);
                            }
                            else
                            {
                                String message = MobileDgn.getLocalizedString("Repository", "ERROR_FormAttachementTooBig");
                                error.add("Message", message);
                                error.add("MaxSize", MAX_FILE_STRING);
                                error.add("Files", file.getName());
                            }
                        }
                        else
                        {
                            // Copies keep the source file name, so picking a file whose name
                            // already exists in the folder overwrites the earlier copy.
                            copyFormFile(filePaths.get(i).asString());
                        }
                    }
                    break;
                case CAPTURE_PHOTO:
                case CAPTURE_VIDEO:
                    // The camera wrote to the temporary file named by createMediaFile. It is
                    // copied into the form folder and then removed from external storage, and it
                    // is deleted even when copyFormFile skipped it for size.
                    copyFormFile(m_capturedMediaPath);
                    new File(m_capturedMediaPath).delete();
                    break;
            }
        }
        // This reply is sent even when the result was not OK, such as a cancelled picker, so the
        // form always receives the current folder contents. Those contents include files added by
        // earlier requests, not only this one.
        if (requestCode == OPEN_GALLERY || requestCode == CAPTURE_VIDEO || requestCode == CAPTURE_PHOTO)
        {
            JsonArray paths = new JsonArray();
            JsonArray thumbs = new JsonArray();
            File formFilesDir = getFormFilesDir();
            File[] files = formFilesDir.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                // Each path is wrapped in literal quote characters inside the JSON string, so the
                // JavaScript side receives it quoted. Thumbnails follows the same order as Files.
                paths.add("\"" + files[i].getPath() + "\"");
                File thumb = getThumbnail(files[i].getPath());
                thumbs.add("\"" + thumb.getPath() + "\"");
            }
            JsonObject answers = new JsonObject().add("Files", paths);
            answers.add("ElementId", m_elementId);
            answers.add("Thumbnails", thumbs);
            answers.add("NumberOfImages", paths.size());
            answers.add("IsSingleImage", m_isSingleImage);
            if (error.size() > 0)
            {
                answers.add("Error", error);
            }
            getJavaScriptUiContext().getJavaScriptStringObjectValue(m_displayGalleryJavaScriptObjectId, answers.toString());
        }
    }

    /**
     * Opens the selection dialog and, once the user has picked media, asynchronously sends a JSON
     * with the copied file and thumbnail paths to the given JavaScript object.
     */
    public void displayFormsGallery(final int javaScriptObjectId, String auid, String elementId, boolean isSingleImage)
    {
        m_auid = auid;
        m_displayGalleryJavaScriptObjectId = javaScriptObjectId;
        m_elementId = elementId;
        m_isSingleImage = isSingleImage;

        // The chooser lists every app that can handle a pick of images or videos. Multiple
        // selection is requested only on API 18 and above, which is where onActivityResult reads
        // ClipData.
        Intent openGallery = new Intent();
        openGallery.setType("image/*,video/*");
        openGallery.setAction(Intent.ACTION_PICK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            openGallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        String titleSelectAttachment = MobileDgn.getLocalizedString(L10N_Namespace, L10N_SelectMedia);
        startActivityForResult(Intent.createChooser(openGallery, titleSelectAttachment), OPEN_GALLERY);
    }

    public void capturePhoto(final int javaScriptObjectId, String auid, String elementId, boolean isSingleImage)
    {
        m_auid = auid;
        m_displayGalleryJavaScriptObjectId = javaScriptObjectId;
        m_elementId = elementId;
        m_isSingleImage = isSingleImage;

        // The camera app is told to write to the file named by createMediaFile, whose path is kept
        // in m_capturedMediaPath for onActivityResult. If no app handles the intent, nothing is
        // started and no reply is ever sent.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = createMediaFile(true);
        if (photoFile != null)
        {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            if (takePictureIntent.resolveActivity(getPackageManager()) != null)
            {
                startActivityForResult(takePictureIntent, CAPTURE_PHOTO);
            }
        }
    }

    public void captureVideo(final int javaScriptObjectId, String auid, String elementId, boolean isSingleImage)
    {
        m_auid = auid;
        m_displayGalleryJavaScriptObjectId = javaScriptObjectId;
        m_elementId = elementId;
        m_isSingleImage = isSingleImage;

        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        File videoFile = createMediaFile(false);

        if (videoFile != null)
        {
            // Quality 0 asks for low quality, and EXTRA_SIZE_LIMIT caps the recording at
            // MAX_FILE_SIZE bytes, which keeps captures within what copyFormFile accepts.
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_FILE_SIZE);
            if (takeVideoIntent.resolveActivity(getPackageManager()) != null)
            {
                startActivityForResult(takeVideoIntent, CAPTURE_VIDEO);
            }
        }
    }

    /**
     * Takes the list of all files and thumbnails from the form files directory and sends it to the given JavaScript object.
     */
    public void loadSelector(final int javaScriptObjectId, String auid, String elementId, boolean isSingleImage)
    {
        m_displayGalleryJavaScriptObjectId = javaScriptObjectId;
        m_auid = auid;
        m_elementId = elementId;
        m_isSingleImage = isSingleImage;

        // Unlike onActivityResult, this never adds an Error entry and builds the reply from the
        // arguments rather than the fields. The fields are still set because getFormFilesDir reads
        // them.
        JsonArray paths = new JsonArray();
        JsonArray thumbs = new JsonArray();
        File formFilesDir = getFormFilesDir();
        File[] files = formFilesDir.listFiles();

        // Each file is paired with its own thumbnail, which is made again if it is missing.
        for (int i = 0; i < files.length; i++)
        {
            paths.add("\"" + files[i].getPath() + "\"");
            thumbs.add("\"" + getThumbnail(files[i].getPath()).getPath() + "\"");
        }
        JsonObject answers = new JsonObject().add("Files", paths);
        answers.add("Thumbnails", thumbs);
        answers.add("ElementId", elementId);
        answers.add("NumberOfImages", paths.size());
        answers.add("IsSingleImage", isSingleImage);
        getJavaScriptUiContext().getJavaScriptStringObjectValue(javaScriptObjectId, answers.toString());
    }

    /**
     * Creates a square thumbnail bitmap for image or video found at given path.
     * A Thumbnails folder is created next to the file's folder, and the newly created thumbnail is saved in there,
     * with the same file name.
     * 
     * @return thumbnail file or null
     */
    protected File getThumbnail(String path)
    {
        if (path == null)
        {
            return null;
        }

        File file = new File(path);
        // getParent has no trailing separator, so for cache/auid/elem/a.jpg the folder is
        // cache/auid/elemThumbnails, a sibling of the form folder. That keeps thumbnails out of
        // the form folder's listFiles, and deleteFormFile builds the same path.
        File dir = new File(file.getParent() + "Thumbnails");
        dir.mkdir();
        File thumbnail = new File(dir.toString() + "/" + file.getName());

        // An existing thumbnail is reused as it is, so a source file replaced under the same name
        // keeps its old thumbnail.
        if (!thumbnail.exists())
        {
            String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
            Bitmap image = null;
            // The extension is the text after the last dot, or the whole name when there is no
            // dot. Files matched by this test take the video-frame path, and all others are
            // decoded as images and scaled and cropped to 256 by 256.
            if ("mp4".contains(extension))
            {
                image = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            }
            else
            {
                try
                {
                    image = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file.getAbsolutePath()), 256, 256);
                }
                catch (Exception ex)
                {
                }
            }

            // When no bitmap could be made, the returned File points at a thumbnail that does not
            // exist. Callers still get a path, but nothing is written to it.
            if (image == null)
            {
                return thumbnail;
            }

            try
            {
                OutputStream fileOutputStream = new FileOutputStream(thumbnail);
                // The thumbnail is saved as JPEG at quality 90 under the source's own name,
                // whatever the source's extension.
                image.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            catch (Exception e1)
            {
            }
        }
        return thumbnail;

    }

    /**
     * Deletes a file and its thumbnail from the file system
     */
    public void deleteFormFile(String filePath)
    {
        // The thumbnail path is derived exactly as getThumbnail does it. If either naming rule
        // changes, the other must follow, or thumbnails are left behind.
        File file = new File(filePath);
        File dir = new File(file.getParent() + "Thumbnails");
        File thumbnail = new File(dir.toString() + "/" + file.getName());
        file.delete();
        thumbnail.delete();
    }

    protected File createMediaFile(boolean isPhoto)
    {
        // The name is the current time in yyyyMMdd_HHmmss form plus the extension, so two captures
        // within the same second get the same name. The file sits at the root of external storage
        // and is only named here, not created; its path goes into m_capturedMediaPath for
        // onActivityResult.
        String extension = isPhoto ? ".jpg" : ".mp4";
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + extension;
        File image = new File(Environment.getExternalStorageDirectory().getPath() + "/" + imageFileName);
        m_capturedMediaPath = image.getAbsolutePath();
        return image;
    }

    protected File getFormFilesDir()
    {
        // The folder resolves to cache/auid/elementId/ from the fields, so this must be called
        // only after an entry method has set them. mkdirs makes sure the path exists before
        // anything is listed or copied.
        String path = getCacheDir().getAbsolutePath();
        path += "/" + m_auid + "/";
        path += m_elementId + "/";
        File dir = new File(path);
        dir.mkdirs(); //creates directory as well as all missing parent directories
        return dir;
    }

    /**
     * Copies the file to application cache
     */
    protected void copyFormFile(String path)
    {

        File destinationFile;
        File destinationFolder = getFormFilesDir();

        // The size check is repeated here because the capture path calls this without the check
        // that onActivityResult makes for gallery picks. Oversized files are dropped silently, and
        // copy errors are swallowed.
        File pickedFile = new File(path);
        //don't copy the file if it exceeds the max size of 5MB
        if (pickedFile.length() > MAX_FILE_SIZE)
        {
            return;
        }
        destinationFile = new File(destinationFolder.getPath() + "/" + pickedFile.getName());
        try
        {
            copyFile(pickedFile, destinationFile);
        }
        catch (IOException e)
        {
        }
    }

    protected void copyFile(File sourceFile, File destinationFile) throws IOException
    {
        InputStream in = new FileInputStream(sourceFile);
        OutputStream out = new FileOutputStream(destinationFile);
        // Copies in 4096-byte chunks until read returns -1 at end of stream. Both streams are
        // closed in finally, even when a write fails.
        byte[] buffer = new byte[4096];
        int read;
        try
        {
            while ((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
        }
        finally
        {
            in.close();
            out.close();
        }
    }

    protected String getFilePathFromURI(Uri uri) throws IllegalArgumentException
    {
        // Returns the empty string when the URI cannot be mapped to a file path. That covers other
        // schemes, a provider without the DATA column, a null value, or an
        // IllegalArgumentException from the query, and onActivityResult drops such picks.
        String filePath = "";
        if (uri.getScheme().equals("file"))
        {
            filePath = uri.getPath();
        }
        else if (uri.getScheme().equals("content"))
        {
            // For content URIs only the first row's DATA column is read, which gives a file system
            // path for providers that fill it in.
            String[] projection = { Images.Media.DATA };
            try
            {
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(projection[0]);
                if (columnIndex != -1)
                {
                    filePath = cursor.getString(columnIndex);
                    if (filePath == null)
                    {
                        filePath = "";
                    }
                }
                cursor.close();
            }
            catch (IllegalArgumentException e)
            {
                Log.e("dev", "Illegal argument passed to contentResolver: " + uri);
            }
        }
        return filePath;
    }

    protected String getFilePathFromURIContent(Uri uri, String destinationPath)
    {
        // Copies a content URI into destinationPath under the provider's display name and returns
        // the new path. It returns the empty string when the scheme is not content, the name is
        // rejected or the copy fails.
        String filePath = "";
        if (uri.getScheme().equals("content"))
        {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            // getName keeps only the last path component of the display name, and empty, "." and
            // ".." are refused, so the copy always lands directly inside destinationPath.
            String fileName = new File(cursor.getString(idx)).getName();
            cursor.close();
            if (fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))
            {
                Log.e("dev", "Invalid file name: " + fileName);
                return filePath;
            }
            File file = new File(destinationPath, fileName);
            try
            {
                InputStream fis = getContentResolver().openInputStream(uri);
                OutputStream fos = new FileOutputStream(file);
                StreamCopier.copy(fis, fos);
                filePath = file.getPath();
            }
            catch (FileNotFoundException e)
            {
                Log.e("dev", "Could not find file", e);
            }
            catch (IOException e)
            {
                Log.e("dev", "Copying to temp file failed");
            }
        }
        return filePath;
    }
}
