/*
 * Launches the system video recorder, pointing it through a FileProvider URI at a file in the
 * app's temporary folder, and passes the outcome back to whoever started this activity. onCreate
 * reads the file name, prepares the folder and starts the capture once. onActivityResult reports
 * success or cancellation and closes the activity.
 */
package com.syvinix.katoen.incidencias;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.syvinix.katoen.R;
import com.syvinix.katoen.utils.Constants;

import java.io.File;

/**
 * Records a video into files/temp_files/EXTRA_VIDEO_NAME through the system's video capture and
 * answers RESULT_OK with the same EXTRA_VIDEO_NAME.
 */
public class VideoActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult checks to recognise the capture answer.
     */
    private static final int VIDEO_CAPTURE = 1;

    /**
     * Read from the launching intent on every onCreate, including after recreation, so
     * onActivityResult can still return it.
     */
    private String videoName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoName = getIntent().getStringExtra(Constants.EXTRA_VIDEO_NAME);
        // After recreation the recorder is already running, so returning here avoids starting a
        // second capture; videoName has already been restored above.
        if (savedInstanceState != null) {
            return;
        }
        File folder = new File(getFilesDir(), Constants.TMP_FILES_FOLDER);
        if (!folder.exists()) folder.mkdir();
        // The authority has to match a FileProvider registered for this package, or getUriForFile
        // throws IllegalArgumentException.
        Uri videoUri = FileProvider.getUriForFile(this, getPackageName() + ".provider.temp_files",
                new File(folder, videoName));
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
        // Lets the camera app write the recording into this app's private file through the URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // If no app can handle the intent, the catch shows a toast and finishes without
            // setResult, which reaches the caller as RESULT_CANCELED.
            startActivityForResult(intent, VIDEO_CAPTURE);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.camera_error), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user backing out of the recorder, is reported as
        // RESULT_CANCELED with no name.
        if (requestCode == VIDEO_CAPTURE && resultCode == RESULT_OK) {
            Intent result = new Intent();
            result.putExtra(Constants.EXTRA_VIDEO_NAME, videoName);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
