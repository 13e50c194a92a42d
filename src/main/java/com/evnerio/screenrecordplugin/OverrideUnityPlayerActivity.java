/*
 * Unity player activity that carries out the recorder's Android-side steps, called through Plugin
 * by casting UnityPlayer.currentActivity, so the app must run with this activity for those casts
 * to work. StartProjection shows the system screen-capture consent prompt. onActivityResult then
 * either passes the granted result to ScreenCaptureService in a start intent or reports the
 * refusal to Plugin. StopProjection sends the service its stop intent. SaveVideoFileToLibrary
 * copies a finished recording into a public Downloads subfolder under a timestamped name,
 * registers it with MediaStore and reports the outcome through
 * Plugin.OnSaveVideoToLibraryComplete.
 */
package com.evnerio.screenrecordplugin;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OverrideUnityPlayerActivity extends UnityPlayerActivity {
    /**
     * Marks the consent result in onActivityResult so it is told apart from other activity
     * results.
     */
    private final int SCREEN_RECORD_REQUEST_CODE = 1001;
    private final int PERMISSION_REQUEST_CODE = 23;
    private final String TAG = "OverrideUnityPlayerActivity";

    public void StartProjection()
    {
        Context context = getApplicationContext();
        MediaProjectionManager projectionManager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // The prompt is asynchronous, so StartProjection returns before the user answers;
        // recording can only start later, from onActivityResult.
        Intent intent = projectionManager.createScreenCaptureIntent();
        startActivityForResult(intent, SCREEN_RECORD_REQUEST_CODE);
    }

    public void StopProjection()
    {
        // Plugin's state is not changed here; it goes back to AvailableToRecord only through
        // Plugin's stop callbacks.
        Intent intent = ScreenCaptureService.getStopIntent(this);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode == SCREEN_RECORD_REQUEST_CODE)
        {
            if(resultCode == RESULT_OK)
            {
                Log.d(TAG, "ScreenCaptureIntent Result OK, starting ScreenCaptureService");
                // The result code and data Intent are both what
                // MediaProjectionManager.getMediaProjection needs, so both go into the service
                // intent.
                Intent serviceIntent = ScreenCaptureService.getStartIntent(this, resultCode, intent);
                startService(serviceIntent);
            }
            else
            {
                Log.w(TAG, "ScreenCaptureIntent Failed, Result = " + resultCode);
                // The refusal puts Plugin back to AvailableToRecord, so a later StartRecord is
                // accepted again.
                Plugin.OnScreenCaptureServiceStartRecordResult("USER_REFUSE_TO_CAPTURE", null);
            }
        }
        else if (requestCode == PERMISSION_REQUEST_CODE)
        {
            if(resultCode == RESULT_OK)
            {
                Log.d(TAG, "Permission Granted");
            }
            else
            {
                Log.w(TAG, "Permission NOT Granted");
            }
        }
    }

    public void SaveVideoFileToLibrary(String sourceFileUrl)
    {
        File storeDirectory = new File (
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                , "/WerewolfVoice/Gallery");

        if (!storeDirectory.exists())
        {
            // The mkdirs result is not checked; if the folder cannot be made, the copy below
            // throws and the error callback is sent.
            storeDirectory.mkdirs();
        }

        // Names have one-second resolution, so two saves in the same second share a name and the
        // second copy overwrites the first. Locale.US keeps the digits ASCII whatever the device
        // locale is.
        String filename = "Video-" + new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss", Locale.US).format(new Date()) + ".mp4";

        String newFilePath = storeDirectory.getAbsolutePath() + "/" + filename;
        File destinationFile = new File(newFilePath);
        File sourceFile = new File(sourceFileUrl);
        try
        {
            CopyFile(sourceFile, destinationFile);
        }
        catch (IOException e)
        {
            // A failed copy is reported with its exception message and returns before anything is
            // inserted into MediaStore.
            Plugin.OnSaveVideoToLibraryComplete("RECORDER_FILE_EXCEPTION", e.getMessage());
            e.printStackTrace();
            return;
        }

        // The initial capacity of 3 matches the three columns put below.
        ContentValues valueset = new ContentValues(3);

        // The title comes from the fileName given to StartRecord, not from the timestamped file
        // name.
        valueset.put(MediaStore.Video.Media.TITLE, Plugin.recordFileName);
        valueset.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        valueset.put(MediaStore.MediaColumns.DATA, newFilePath);
        // The returned uri is only logged; success is reported once the copy has finished.
        Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, valueset);

        Log.d(TAG, "SaveLatestVideoToLibrary: sourceFileUrl="+sourceFileUrl + " newFilePath=" + newFilePath + " saved uri=" + uri);
        Plugin.OnSaveVideoToLibraryComplete(null, null);
    }

    /**
     * Streams the file in 1 KB chunks. The nested try/finally blocks close the output before the
     * input, and still close the input if opening the output throws. The loop ends when read
     * returns -1 at end of file.
     */
    public static void CopyFile(File fromFile, File toFile) throws IOException {
        InputStream in = new FileInputStream(fromFile);
        try
        {
            OutputStream out = new FileOutputStream(toFile);
            try
            {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }
}
