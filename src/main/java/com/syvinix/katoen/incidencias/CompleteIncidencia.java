/*
 * Screen for completing an existing incidence, whose id comes from the launching intent. The user
 * fills up to four media slots, each with a camera photo, a gallery image or a video recorded in
 * VideoActivity, and writes a description; the send menu item uploads both through
 * WSConnect.completeComplaint. Tapping a slot stores its index in positionSelectedMedia before a
 * picker launches. onActivityResult reads that index to show the thumbnail in the matching
 * ImageView and to put the URI at the same index of mediaUris, padding earlier slots with null. A
 * successful reply replaces the local incidence record and finishes with RESULT_OK.
 */
package com.syvinix.katoen.incidencias;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvinix.katoen.R;
import com.syvinix.katoen.models.DatabaseHelper;
import com.syvinix.katoen.models.Incidencia;
import com.syvinix.katoen.requests.WSConnect;
import com.syvinix.katoen.utils.Constants;
import com.syvinix.katoen.utils.ImageUtils;
import com.syvinix.katoen.utils.ViewLoadingHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompleteIncidencia extends AppCompatActivity {

    private EditText descriptionText;
    /**
     * Media URIs indexed by slot. An empty slot is either null or lies past the end of the list,
     * so the list can be shorter than four.
     */
    private List<Uri> mediaUris;
    /**
     * Holds the camera output URI from openCamera until onActivityResult, which clears it after
     * every result. Kept with the slot and the media across a recreation while the camera is open.
     */
    private Uri imageUri;
    /**
     * Server id of the incidence being completed, used for the toolbar title, the upload and the
     * replacement of the local record.
     */
    private int idIncidencia;

    /**
     * Request codes that let onActivityResult tell which picker produced a result.
     */
    private static final int ACTIVITY_GALLERY_RESULT = 1020;
    private static final int ACTIVITY_CAMERA_RESULT = 1030;
    private static final int ACTIVITY_VIDEO_RESULT = 1040;
    /**
     * Request code passed with the runtime permission request.
     */
    public static final int MY_PERMISSIONS_REQUEST = 1050;

    private ImageView media1,media2,media3,media4;
    /**
     * Slot last tapped. It is set before any picker opens and read when that picker's result
     * arrives, so it must not change in between.
     */
    private int positionSelectedMedia;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incidencia_complete);

        Bundle extras = getIntent().getExtras();
        // Read before setToolbar runs, because the toolbar title formats this id.
        this.idIncidencia = extras.getInt(Constants.EXTRA_INCIDENCIA_ID);

        setToolbar();
        // Asks for camera and microphone on every creation where either is missing.
        requestForPermissions();

        descriptionText = findViewById(R.id.descriptionText);
        this.mediaUris = new ArrayList<>();
        // On recreation, the saved list, pending camera URI and slot replace the fresh values, so
        // a result that arrives after the activity was rebuilt still lands in the right slot.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
            positionSelectedMedia = savedInstanceState.getInt("positionSelectedMedia");
            mediaUris = savedInstanceState.getParcelableArrayList("mediaUris");
        }

        this.media1 = findViewById(R.id.mediaImage1);
        // Each of the four slots records its index and then opens the source picker; the
        // long-press handlers only act on a filled slot.
        this.media1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                positionSelectedMedia = Constants.FIRST_IMAGE_POSITION;
                showImageSourcePicker();
            }
        });
        this.media1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Deletion is only offered for a filled slot, and the size check keeps the later
                // set() in deleteImage inside the list. Returning false leaves the long press
                // unconsumed.
                if (mediaUris.size() >= 1 && mediaUris.get(0) != null) {
                    deleteMediaDialog(Constants.FIRST_IMAGE_POSITION);
                    return true;
                }

                return false;
            }
        });
        this.media2 = findViewById(R.id.mediaImage2);
        this.media2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                positionSelectedMedia = Constants.SECOND_IMAGE_POSITION;
                showImageSourcePicker();
            }
        });
        this.media2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mediaUris.size() >= 2 && mediaUris.get(1) != null) {
                    deleteMediaDialog(Constants.SECOND_IMAGE_POSITION);
                    return true;
                }

                return false;
            }
        });
        this.media3 = findViewById(R.id.mediaImage3);
        this.media3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                positionSelectedMedia = Constants.THIRD_IMAGE_POSITION;
                showImageSourcePicker();
            }
        });
        this.media3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mediaUris.size() >= 3 && mediaUris.get(2) != null) {
                    deleteMediaDialog(Constants.THIRD_IMAGE_POSITION);
                    return true;
                }

                return false;
            }
        });
        this.media4 = findViewById(R.id.mediaImage4);
        this.media4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                positionSelectedMedia = Constants.FOURTH_IMAGE_POSITION;
                showImageSourcePicker();
            }
        });
        this.media4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mediaUris.size() >= 4 && mediaUris.get(3) != null) {
                    deleteMediaDialog(Constants.FOURTH_IMAGE_POSITION);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Offers three sources for the slot already chosen: the positive button opens the camera, the
     * negative one the video recorder, and the neutral one the gallery.
     */
    private void showImageSourcePicker(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.advice_image_picker_title));
        alertDialog.setMessage(getResources().getString(R.string.advice_image_picker_description));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.camera), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openCamera();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.video), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openVideo();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.gallery), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openGallery();
            }
        });
        alertDialog.show();
    }

    /**
     * The picked content URI comes back in the result's data and is handled under
     * ACTIVITY_GALLERY_RESULT.
     */
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, ACTIVITY_GALLERY_RESULT);
    }

    public void openCamera() {
        //Registrar el momento de captura
        long timeStamp = System.currentTimeMillis();
        //Compone el nombre del fichero
        String fileName = Constants.DEFAULT_FILE_IMG_NAME + "_" + positionSelectedMedia + "_" + timeStamp + Constants.DEFAULT_FILE_IMG_EXT;
        //Crea el directorio en la ruta privada de la APP q solo puede acceder la APP
        File directory = new File(getFilesDir() + File.separator + Constants.TMP_FILES_FOLDER);
        // mkdir creates only the last folder, which is enough because getFilesDir() already
        // exists.
        if (!directory.exists()){
            directory.mkdir();
        }

        // For slot 2 at clock value t the file is DEFAULT_FILE_IMG_NAME + "_2_" + t +
        // DEFAULT_FILE_IMG_EXT, so retakes of a slot get distinct names.
        File photoFile = new File(directory, fileName);
        // FileProvider turns the private file into a content URI that can be handed to the camera
        // app. The authority must match a declared provider, or getUriForFile throws.
        imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider.temp_files", photoFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //Indica el fichero donde la camara guarda la foto
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // If no app handles the capture intent, a toast is shown instead of a launch.
            startActivityForResult(intent, ACTIVITY_CAMERA_RESULT);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.camera_error), Toast.LENGTH_SHORT).show();
        }
    }

    public void openVideo() {
        //Registrar el momento de captura
        long timeStamp = System.currentTimeMillis();
        //Compone el nombre del fichero
        String fileName = Constants.DEFAULT_FILE_VIDEO_NAME + "_" + positionSelectedMedia + "_" + timeStamp + Constants.DEFAULT_FILE_VIDEO_EXT;
        //Crea el directorio en la ruta privada de la APP q solo puede acceder la APP
        File directory = new File(getFilesDir() + File.separator + Constants.TMP_FILES_FOLDER);
        if (!directory.exists()){
            directory.mkdir();
        }

        // Only the file name is passed to VideoActivity. The result is expected to carry that name
        // back under EXTRA_VIDEO_NAME, and onActivityResult resolves it inside the temp folder
        // created above.
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra(Constants.EXTRA_VIDEO_NAME, fileName);

        startActivityForResult(intent, ACTIVITY_VIDEO_RESULT);
    }

    private void deleteMediaDialog(final int position) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.advice_delete_image_title));
        alertDialog.setMessage(getResources().getString(R.string.advice_delete_image_description));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteImage(position);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void deleteImage(int position){
        // Sets the entry to null instead of removing it, so later slots keep their indices. The
        // long-press guard ensures this index exists.
        this.mediaUris.set(position, null);

        if (position == Constants.FIRST_IMAGE_POSITION)
            this.media1.setImageBitmap(null);
        else if (position == Constants.SECOND_IMAGE_POSITION)
            this.media2.setImageBitmap(null);
        else if (position == Constants.THIRD_IMAGE_POSITION)
            this.media3.setImageBitmap(null);
        else if (position == Constants.FOURTH_IMAGE_POSITION)
            this.media4.setImageBitmap(null);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending camera URI, the slot and the list under the same keys onCreate reads
        // back.
        outState.putParcelable("imageUri", imageUri);
        outState.putInt("positionSelectedMedia", positionSelectedMedia);
        // Copied into an ArrayList because putParcelableArrayList takes that type, while the field
        // is declared as a List.
        outState.putParcelableArrayList("mediaUris", new ArrayList<>(mediaUris));
    }

    private void setToolbar(){
        this.toolbar = findViewById(R.id.toolbar);
        TextView centeredTitle = this.toolbar.findViewById(R.id.toolbar_title);
        // The id fills the placeholder of the title string, which is shown in the custom centered
        // TextView.
        centeredTitle.setText(String.format(getString(R.string.complete_incidencia_toolbar_title), String.valueOf(idIncidencia)));

        setSupportActionBar(this.toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setHomeButtonEnabled(false);
            // The up arrow arrives as android.R.id.home, which finishes the screen. The default
            // title is hidden so only the centered one shows.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the send_advice item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.new_incidencia_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.send_advice:
                // Declared final so both response callbacks can hide the overlay once the request
                // ends.
                final ViewLoadingHandler mViewLoadingHandler = new ViewLoadingHandler(this);
                mViewLoadingHandler.setProgresBarColor(getResources().getColor(R.color.colorPrimary));
                mViewLoadingHandler.show();

                //Llama al servicio
                WSConnect.completeComplaint(
                        this,
                        idIncidencia,
                        descriptionText.getText().toString(),
                        mediaUris,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // A false error flag means the server accepted the completion.
                                    if (!response.getBoolean("error")) {
                                        //Actualiza la incidencia en local y cambia la interfaz
                                        DatabaseHelper.deleteComplaint(idIncidencia);
                                        // The server's result object rebuilds the record that
                                        // deleteComplaint just removed, so the local copy matches
                                        // the completed incidence.
                                        DatabaseHelper.insertIncidenciaRaw(new Incidencia(response.getJSONObject("result")));

                                        // RESULT_OK tells the launching screen that the incidence
                                        // changed.
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                    else {
                                        JSONArray array = response.getJSONArray("errorDetail");
                                        // Only the first error message is shown. An empty
                                        // errorDetail shows no message, and the screen stays open.
                                        if (array.length()>0) {
                                            String errorMsg = array.getString(0);
                                            Toast.makeText(CompleteIncidencia.this, errorMsg, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A missing or mistyped field in the reply lands here and is
                                    // reported as a generic server error.
                                    e.printStackTrace();
                                    Toast.makeText(CompleteIncidencia.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                } finally {
                                    // Runs after every parse outcome, so the overlay is hidden
                                    // once any reply has been handled.
                                    mViewLoadingHandler.hide();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network and HTTP failures get the same generic message.
                                Toast.makeText(CompleteIncidencia.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                mViewLoadingHandler.hide();
                            }
                        }
                );
                break;
        }
        // Both handled items still reach the superclass, and its return value is passed on.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Cancelled or failed results change nothing apart from clearing imageUri below.
            if (resultCode == RESULT_OK) {
                // Gallery results need the picked URI in data, so a result without it is ignored.
                if (requestCode == ACTIVITY_GALLERY_RESULT && data != null && data.getData() != null) {
                    formatBitmapAndSave(data.getData());
                } else if (requestCode == ACTIVITY_CAMERA_RESULT) {
                    // The camera wrote its photo to the URI given as EXTRA_OUTPUT, so the stored
                    // imageUri is read rather than the result intent.
                    formatBitmapAndSave(imageUri);
                } else if (requestCode == ACTIVITY_VIDEO_RESULT) {
                    // The file name comes back in VideoActivity's result and is resolved under the
                    // same temp folder that openVideo created.
                    String filename = data.getStringExtra(Constants.EXTRA_VIDEO_NAME);
                    String file = getFilesDir() + File.separator + Constants.TMP_FILES_FOLDER + File.separator + filename;

                    // MINI_KIND requests a small thumbnail of the recorded file for the slot's
                    // ImageView.
                    Bitmap thumbNail = ThumbnailUtils.createVideoThumbnail(file, MediaStore.Images.Thumbnails.MINI_KIND);

                    /**
                     * 0 = media1
                     * 1 = media2
                     * 2 = media3
                     * 3 = media4
                    */
                    if (this.positionSelectedMedia == Constants.FIRST_IMAGE_POSITION)
                        this.media1.setImageBitmap(thumbNail);
                    else if (this.positionSelectedMedia == Constants.SECOND_IMAGE_POSITION)
                        this.media2.setImageBitmap(thumbNail);
                    else if (this.positionSelectedMedia == Constants.THIRD_IMAGE_POSITION)
                        this.media3.setImageBitmap(thumbNail);
                    else if (this.positionSelectedMedia == Constants.FOURTH_IMAGE_POSITION)
                        this.media4.setImageBitmap(thumbNail);

                    File videoFile = new File(file);
                    // Uses the same provider authority as the camera file, so the upload gets a
                    // content URI for the video.
                    Uri videoUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider.temp_files", videoFile);

                    //Rellena los huecos anteriores para que la posicion coincida con la imagen
                    while (this.mediaUris.size() < positionSelectedMedia)
                        this.mediaUris.add(null);

                    // When the list was short, padding leaves its size equal to the slot, so the
                    // URI is appended at that index; otherwise the existing entry is replaced. For
                    // example, slot 3 with a list of one gets nulls at indices 1 and 2, then the
                    // URI at index 3.
                    if (this.mediaUris.size() <= positionSelectedMedia)
                        this.mediaUris.add(videoUri);
                    else
                        this.mediaUris.set(positionSelectedMedia, videoUri);
                }
            }
        } catch (SecurityException | IOException e) {
            e.printStackTrace();
            // A SecurityException from reading the URI, or an IOException while decoding it, is
            // reported as a permissions problem.
            Toast.makeText(this, getString(R.string.permissions_error), Toast.LENGTH_SHORT).show();
        }

        imageUri = null;
    }

    /**
     * Decodes and scales the image at imageUri, shows it in the slot's ImageView and records the
     * URI at that slot's index. The parameter shadows the field, and the camera path passes the
     * field's value in.
     */
    private void formatBitmapAndSave(Uri imageUri) throws IOException {
        //Maneja el bitmap de los elementos EXIF y hace un bitmap escalado al tamano X por Y para no cargar la memoria demaiado
        Bitmap bitmap = ImageUtils.handleSamplingAndRotationBitmap(this, imageUri);

        /**
         * 0 = media1
         * 1 = media2
         * 2 = media3
         * 3 = media4
         */
        if (this.positionSelectedMedia == Constants.FIRST_IMAGE_POSITION)
            this.media1.setImageBitmap(bitmap);
        else if (this.positionSelectedMedia == Constants.SECOND_IMAGE_POSITION)
            this.media2.setImageBitmap(bitmap);
        else if (this.positionSelectedMedia == Constants.THIRD_IMAGE_POSITION)
            this.media3.setImageBitmap(bitmap);
        else if (this.positionSelectedMedia == Constants.FOURTH_IMAGE_POSITION)
            this.media4.setImageBitmap(bitmap);

        //Rellena los huecos anteriores para que la posicion coincida con la imagen
        while (this.mediaUris.size() < positionSelectedMedia)
            this.mediaUris.add(null);

        // For slot 0 on an empty list, the loop adds nothing and the URI is appended at index 0. A
        // slot already in the list is overwritten in place.
        if (this.mediaUris.size() <= positionSelectedMedia)
            this.mediaUris.add(imageUri);
        else
            this.mediaUris.set(positionSelectedMedia, imageUri);
    }

    /**
     * Obtiene los permisos de la apk en caso de activada la version m o superior
     */
    private void requestForPermissions() {
        // Runtime permissions exist only from API 23; earlier versions grant them at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            // Requests only the permissions that are still missing, and shows no dialog when both
            // are already held.
            if (permissions.size() != 0){
                ActivityCompat.requestPermissions(this,
                        permissions.toArray(new String[permissions.size()]),//Pasar arraylist a String Array
                        MY_PERMISSIONS_REQUEST);
            }
        }
    }
}
