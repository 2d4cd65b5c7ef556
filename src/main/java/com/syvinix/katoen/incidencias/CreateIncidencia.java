/*
 * Builds the screen for reporting a new incidencia. onCreate requests permissions, creates one
 * Incidencia and wires up the form through loadView, whose spinners are filled from local
 * ActiveAndroid tables. Choosing a category switches the form between the purchase, ticket and
 * general layouts, and typeView records which one is active so that validation and sending read
 * the right fields. Each of four media slots opens a camera, video or gallery source, and
 * onActivityResult turns the result into a thumbnail and writes its Uri into the model's media
 * list at that slot's index. Sending copies the form into the model, validates it in isReadyToSend
 * and posts it through WSConnect, closing the activity with RESULT_OK when the server reports no
 * error.
 */
package com.syvinix.katoen.incidencias;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.activeandroid.query.Select;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.syvinix.katoen.R;
import com.syvinix.katoen.models.BusinessEntity;
import com.syvinix.katoen.models.BusinessUnit;
import com.syvinix.katoen.models.Incidencia;
import com.syvinix.katoen.models.IncidenciaCategory;
import com.syvinix.katoen.models.IncidenciaPuntoEntrega;
import com.syvinix.katoen.models.IncidenciaTerminal;
import com.syvinix.katoen.models.IncidenciaZone;
import com.syvinix.katoen.models.Terminal_Zone;
import com.syvinix.katoen.requests.WSConnect;
import com.syvinix.katoen.utils.Constants;
import com.syvinix.katoen.utils.ImageUtils;
import com.syvinix.katoen.utils.LocationHelper;
import com.syvinix.katoen.utils.ViewLoadingHandler;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateIncidencia extends AppCompatActivity
{
    /**
     * The single model this screen fills. Click listeners set urgency, assignment and price as the
     * user acts, and the media handlers keep its Uri list aligned with the four slots.
     * prepareSendComplaint copies the remaining fields just before sending.
     */
    protected Incidencia incidencia;

    // VIEW
    protected AppCompatSpinner spinnerCategory, spinnerTerminal, spinnerZona, spinnerUrgent, spinnerDeliveryPoint, spinnerBusinessEntity, spinnerBusinessUnit;

    /**
     * modelText, typeText, marcaText, proovedorText and quantityText are read only for the
     * purchase layout. price is not read at send time; its TextWatcher writes the value into the
     * model as the user types.
     */
    protected EditText descriptionText, userDetectedText, modelText, typeText, marcaText, proovedorText, quantityText, price;

    /**
     * Thumbnails for the four media slots: a tap picks a source for that slot and a long press
     * offers to clear it.
     */
    protected ImageView media1, media2, media3, media4;

    /**
     * Toggle pairs whose icon tint mirrors the model's urgent and assigned-to-myself flags.
     */
    private LinearLayout btnNormalUrgency, btnHighUrgency, btnAsigned, btnUnassigned;

    /**
     * Section containers that switchViewByCategory shows or hides according to typeView.
     */
    private LinearLayout tiquetItemsContainer, comprasItemsContainer, asignTitleContainer, asignContainer, userDetectedContainer,
            priorityTitleContainer, priorityContainer;

    /**
     * The zone label and both separators are hidden together with spinnerZona in the purchase and
     * ticket layouts.
     */
    private TextView labelZone;

    private View separatorZone, separatorZoneField;


    protected Toolbar toolbar;

    /**
     * Obtained from the LocationHelper singleton. It is connected only once the fine location
     * permission is known to be granted.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Request codes that onActivityResult uses to tell which source produced a result.
     */
    private static final int ACTIVITY_GALLERY_RESULT = 1020,
            ACTIVITY_CAMERA_RESULT = 1030,
            ACTIVITY_VIDEO_RESULT = 1040;

    /**
     * Matched in onRequestPermissionsResult against the batch request made in
     * requestForPermissions.
     */
    public static final int MY_PERMISSIONS_REQUEST = 1050;

    /**
     * A slot's tap sets positionSelectedMedia before any source is launched, and the value is read
     * when the result comes back, where it serves as the index into the media list. typeView
     * starts in the general layout until a category is selected.
     */
    private int positionSelectedMedia, typeView = Constants.CREATE_INCIDENCIA_NORMAL_VIEW;

    /**
     * Output Uri handed to the camera. onActivityResult reads it for camera results and clears it
     * after every result.
     */
    private Uri imageUri;


    /**
     * Sets up the toolbar, location client and permissions, then creates the Incidencia before
     * loadView so the form listeners have a model to write into.
     */
    @Override protected void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.incidencia_create );

        setToolbar ();

        // Must run before requestForPermissions, which calls isConnected and connect on this
        // client.
        mGoogleApiClient = LocationHelper.getInstance ( this ).getGoogleApiClient ();

        requestForPermissions ();

        incidencia = new Incidencia ();

        loadView ();

        // A recreation while the camera is open keeps its output Uri, the slot and the media.
        if ( savedInstanceState != null )
        {
            imageUri = savedInstanceState.getParcelable ( "imageUri" );
            positionSelectedMedia = savedInstanceState.getInt ( "positionSelectedMedia" );
            // Restored after loadView, so the saved list replaces the empty list of the newly
            // created model.
            incidencia.setMediaUris ( savedInstanceState.< Uri >getParcelableArrayList ( "mediaUris" ) );
        }
    }

    /**
     * Saves what a pending camera or picker result needs if the activity is recreated: the camera
     * output Uri, the slot the result belongs to, and the media list. The list is copied into an
     * ArrayList because the Bundle method takes that type.
     */
    @Override protected void onSaveInstanceState ( @NonNull Bundle outState )
    {
        super.onSaveInstanceState ( outState );
        outState.putParcelable ( "imageUri", imageUri );
        outState.putInt ( "positionSelectedMedia", positionSelectedMedia );
        outState.putParcelableArrayList ( "mediaUris", new ArrayList <> ( incidencia.getMediaUris () ) );
    }

    /**
     * Applies one of three layouts from typeView. Purchase shows the purchase fields, the reporter
     * and priority, but hides zone and assignment. Ticket shows only the ticket items and hides
     * zone, assignment, reporter and priority. Any other value shows zone, assignment, reporter
     * and priority with neither item group. Every branch sets every container, so the result does
     * not depend on the previous layout.
     */
    private void switchViewByCategory ()
    {
        if ( typeView == Constants.CREATE_INCIDENCIA_COMPRA_VIEW ) // Compras
        {
            separatorZoneField.setVisibility ( View.GONE );
            separatorZone.setVisibility ( View.GONE );
            labelZone.setVisibility ( View.GONE );

            spinnerZona.setVisibility ( View.GONE );
            asignTitleContainer.setVisibility ( View.GONE );
            asignContainer.setVisibility ( View.GONE );

            comprasItemsContainer.setVisibility ( View.VISIBLE );
            tiquetItemsContainer.setVisibility ( View.GONE );
            userDetectedContainer.setVisibility ( View.VISIBLE );
            priorityTitleContainer.setVisibility ( View.VISIBLE );
            priorityContainer.setVisibility ( View.VISIBLE );
        }
        else if ( typeView == Constants.CREATE_INCIDENCIA_TIQUET_VIEW ) // Tiquet
        {
            separatorZoneField.setVisibility ( View.GONE );
            separatorZone.setVisibility ( View.GONE );
            labelZone.setVisibility ( View.GONE );

            spinnerZona.setVisibility ( View.GONE );
            asignTitleContainer.setVisibility ( View.GONE );
            asignContainer.setVisibility ( View.GONE );

            comprasItemsContainer.setVisibility ( View.GONE );
            tiquetItemsContainer.setVisibility ( View.VISIBLE );
            userDetectedContainer.setVisibility ( View.GONE );
            priorityTitleContainer.setVisibility ( View.GONE );
            priorityContainer.setVisibility ( View.GONE );
        }
        else // Resto
        {
            separatorZoneField.setVisibility ( View.VISIBLE );
            separatorZone.setVisibility ( View.VISIBLE );
            labelZone.setVisibility ( View.VISIBLE );

            spinnerZona.setVisibility ( View.VISIBLE );
            asignTitleContainer.setVisibility ( View.VISIBLE );
            asignContainer.setVisibility ( View.VISIBLE );

            comprasItemsContainer.setVisibility ( View.GONE );
            tiquetItemsContainer.setVisibility ( View.GONE );
            userDetectedContainer.setVisibility ( View.VISIBLE );
            priorityTitleContainer.setVisibility ( View.VISIBLE );
            priorityContainer.setVisibility ( View.VISIBLE );
        }
    }

    /**
     * Looks up every view, fills each spinner from its local table and attaches the listeners,
     * then ends by applying the layout for the current typeView.
     */
    private void loadView ()
    {
        separatorZone = findViewById ( R.id.separator_zone );
        separatorZoneField = findViewById ( R.id.separator_zone_field );
        labelZone = findViewById ( R.id.label_zone );
        tiquetItemsContainer = findViewById ( R.id.tiquet_items_container );
        comprasItemsContainer = findViewById ( R.id.compras_items_container );
        asignTitleContainer = findViewById ( R.id.asigned_title_container );
        asignContainer = findViewById ( R.id.asigned_container );
        userDetectedContainer = findViewById ( R.id.userDetectedContainer );
        priorityTitleContainer = findViewById ( R.id.priority_title_container );
        priorityContainer = findViewById ( R.id.priority_container );

        descriptionText = findViewById ( R.id.description );

        userDetectedText = findViewById ( R.id.userDetected );

        // Prioridad
        spinnerUrgent = findViewById ( R.id.spinnerUrgent );
        // The priority labels are fixed strings, not table rows.
        String[ ] priorityArray = { "Baixa", "Alta" };
        ArrayAdapter <String> arrayAdapter = new ArrayAdapter <> ( this, R.layout.custom_spinner_view, priorityArray );
        spinnerUrgent.setAdapter ( arrayAdapter );

        // Categoria
        spinnerCategory = findViewById ( R.id.spinnerCategory );

        // Every category row from the local database, in the order the query returns them.
        List < IncidenciaCategory > categoryList = new Select ().from ( IncidenciaCategory.class ).execute ();

        ArrayAdapter <IncidenciaCategory> categoryAdapter = new ArrayAdapter <> ( this, R.layout.custom_spinner_view, categoryList );
        spinnerCategory.setAdapter ( categoryAdapter );
        spinnerCategory.setOnItemSelectedListener ( new AdapterView.OnItemSelectedListener ()
        {
            @Override public void onItemSelected ( AdapterView <?> parent, View view, int position, long id )
            {
                // The category's id picks the layout: the purchase and ticket ids get their own
                // views, and every other id falls back to the general view.
                IncidenciaCategory category = ( IncidenciaCategory ) spinnerCategory.getSelectedItem ();
                if ( category.getIdCategory () == Constants.CATEGORY_COMPRA ) // Compres
                {
                    typeView = Constants.CREATE_INCIDENCIA_COMPRA_VIEW;
                }
                else if ( category.getIdCategory () == Constants.CATEGORY_TIQUET ) // Tiquet
                {
                    typeView = Constants.CREATE_INCIDENCIA_TIQUET_VIEW;
                }
                else
                {
                    typeView = Constants.CREATE_INCIDENCIA_NORMAL_VIEW;
                }
                switchViewByCategory ();
            }

            @Override public void onNothingSelected ( AdapterView <?> parent )
            {

            }
        } );

        // Terminal
        spinnerTerminal = findViewById ( R.id.spinnerTerminal );
        // Stays 0, the first terminal, when there is no usable location or the terminal list is
        // empty.
        int terminalIndex = 0;

        List < IncidenciaTerminal > terminalList = new Select ().from ( IncidenciaTerminal.class ).execute ();

        // Last known position from LocationHelper. A latitude or longitude equal to 0 is treated
        // below as having no fix.
        Location location = LocationHelper.getInstance ( this ).getLastLocation ();

        double lat = location.getLatitude (), lon = location.getLongitude (), distance;
        if ( lat != 0 && lon != 0 )
        {
            int position = 0;
            // -1 marks that no terminal has been measured yet, so the first distance always
            // becomes the minimum. Example: distances 5.0, 2.0 and 3.0 give terminalIndex 1. On a
            // tie the earlier terminal is kept, because the comparison is strict.
            double minDistance = -1;

            for ( IncidenciaTerminal terminal : terminalList )
            {
                distance = terminal.distance (
                        location.getLatitude (),
                        location.getLongitude (),
                        0, 0 );

                if ( minDistance == -1 || distance < minDistance )
                {
                    minDistance = distance;
                    terminalIndex = position;
                }
                position++;
            }
        }

        // Preselecting the nearest terminal leads the spinner to report that selection to the
        // listener below once it lays out, which narrows the zone and delivery point lists to that
        // terminal.
        ArrayAdapter <IncidenciaTerminal> terminalAdapter = new ArrayAdapter <> ( this, R.layout.custom_spinner_view, terminalList );
        spinnerTerminal.setAdapter ( terminalAdapter );
        spinnerTerminal.setSelection ( terminalIndex );
        spinnerTerminal.setOnItemSelectedListener ( new AdapterView.OnItemSelectedListener ()
        {
            @Override public void onItemSelected ( AdapterView <?> parent, View view, int position, long id )
            {

                IncidenciaTerminal terminal = ( IncidenciaTerminal ) spinnerTerminal.getSelectedItem ();
                // Zones linked to the chosen terminal through the Terminal_Zone join table replace
                // whatever the zone spinner held, so the zone list matches the selected terminal.
                List < IncidenciaZone > areaList = new Select ()
                        .from ( IncidenciaZone.class )
                        .innerJoin ( Terminal_Zone.class ).on ( "IncidenciaZone.idZone=Terminal_Zone.idZone" )
                        .where ( "Terminal_Zone.idTerminal = ?", terminal.getIdTerminal () )
                        .execute ();

                // CreateIncidencia.this is needed because plain this inside the listener refers to
                // the listener object.
                ArrayAdapter <IncidenciaZone> areaAdapter = new ArrayAdapter <> ( CreateIncidencia.this, R.layout.custom_spinner_view, areaList );
                spinnerZona.setAdapter ( areaAdapter );

                // Delivery points are filtered the same way, by their terminal_id column.
                List < IncidenciaPuntoEntrega > puntoEntregaList = new Select ().from ( IncidenciaPuntoEntrega.class ).where ( "IncidenciaPuntoEntrega.terminal_id = ?", terminal.getIdTerminal () ).execute ();
                ArrayAdapter < IncidenciaPuntoEntrega > puntoEntregaAdapter = new ArrayAdapter <> ( CreateIncidencia.this, R.layout.custom_spinner_view, puntoEntregaList );
                spinnerDeliveryPoint.setAdapter ( puntoEntregaAdapter );

            }

            @Override public void onNothingSelected ( AdapterView <?> parent )
            {

            }
        } );

        // Zona
        spinnerZona = findViewById ( R.id.spinnerZona );

        // spinnerZona and spinnerDeliveryPoint are assigned after the terminal listener is
        // attached, which works because the listener reads them only when a selection event
        // arrives. These unfiltered zone and delivery point lists are shown until that listener
        // first replaces them.
        List < IncidenciaZone > areaList = new Select ().from ( IncidenciaZone.class ).execute ();
        ArrayAdapter <IncidenciaZone> areaAdapter = new ArrayAdapter <> ( this, R.layout.custom_spinner_view, areaList );
        spinnerZona.setAdapter ( areaAdapter );

        media1 = findViewById ( R.id.mediaImage1 );
        media1.setOnClickListener ( new View.OnClickListener ()
        {
            @Override public void onClick ( View view )
            {
                // Stores the slot before the picker opens, because the source choice and its
                // result arrive later through callbacks.
                positionSelectedMedia = Constants.FIRST_IMAGE_POSITION;
                showImageSourcePicker ();
            }
        } );

        media1.setOnLongClickListener ( new View.OnLongClickListener ()
        {
            @Override public boolean onLongClick ( View v )
            {
                // Deletion is offered only for a slot that holds a non-null entry. The size check
                // keeps get from reading past the end when later slots were never filled.
                // Returning false leaves the long press unconsumed when there is nothing to
                // delete.
                if ( incidencia.getMediaUris ().size () >= 1 && incidencia.getMediaUris ().get ( 0 ) != null )
                {
                    deleteMediaDialog ( Constants.FIRST_IMAGE_POSITION );
                    return true;
                }
                return false;
            }
        } );

        media2 = findViewById ( R.id.mediaImage2 );
        media2.setOnClickListener ( new View.OnClickListener ()
        {
            @Override public void onClick ( View view )
            {
                positionSelectedMedia = Constants.SECOND_IMAGE_POSITION;
                showImageSourcePicker ();
            }
        } );

        media2.setOnLongClickListener ( new View.OnLongClickListener ()
        {
            @Override public boolean onLongClick ( View v )
            {
                // Same guard for the second slot, at index 1.
                if ( incidencia.getMediaUris ().size () >= 2 && incidencia.getMediaUris ().get ( 1 ) != null )
                {
                    deleteMediaDialog ( Constants.SECOND_IMAGE_POSITION );
                    return true;
                }
                return false;
            }
        } );

        media3 = findViewById ( R.id.mediaImage3 );
        media3.setOnClickListener ( new View.OnClickListener ()
        {
            @Override public void onClick ( View view )
            {
                positionSelectedMedia = Constants.THIRD_IMAGE_POSITION;
                showImageSourcePicker ();
            }
        } );

        media3.setOnLongClickListener ( new View.OnLongClickListener ()
        {
            @Override public boolean onLongClick ( View v )
            {
                // Same guard for the third slot, at index 2.
                if ( incidencia.getMediaUris ().size () >= 3 && incidencia.getMediaUris ().get ( 2 ) != null )
                {
                    deleteMediaDialog ( Constants.THIRD_IMAGE_POSITION );
                    return true;
                }
                return false;
            }
        } );

        media4 = findViewById ( R.id.mediaImage4 );
        media4.setOnClickListener ( new View.OnClickListener ()
        {
            @Override public void onClick ( View view )
            {
                positionSelectedMedia = Constants.FOURTH_IMAGE_POSITION;
                showImageSourcePicker ();
            }
        } );

        media4.setOnLongClickListener ( new View.OnLongClickListener ()
        {
            @Override public boolean onLongClick ( View v )
            {
                // Same guard for the fourth slot, at index 3.
                if ( incidencia.getMediaUris ().size () >= 4 && incidencia.getMediaUris ().get ( 3 ) != null )
                {
                    deleteMediaDialog ( Constants.FOURTH_IMAGE_POSITION );
                    return true;
                }
                return false;
            }
        } );

        btnNormalUrgency = findViewById ( R.id.btn_normal_urgency );
        btnHighUrgency = findViewById ( R.id.btn_high_urgency );

        btnUnassigned = findViewById ( R.id.btn_unasigned );
        btnAsigned = findViewById ( R.id.btn_asigned );

        // Each urgency tap writes the flag straight into the model and retints both icons, so
        // exactly one of them shows as selected.
        btnNormalUrgency.setOnClickListener ( new View.OnClickListener ()
        {
            @Override public void onClick ( View view )
            {
                incidencia.setUrgent ( false );
                refreshUrgencyButtons ();
            }
        } );

        btnHighUrgency.setOnClickListener ( new View.OnClickListener ()
        {
            @Override public void onClick ( View view )
            {
                incidencia.setUrgent ( true );
                refreshUrgencyButtons ();
            }
        } );

        // The assignment toggles work the same way. The assigned flag later decides whether
        // sending first asks if the incidencia is already fixed.
        btnUnassigned.setOnClickListener ( new View.OnClickListener ()
        {
            @Override public void onClick ( View view )
            {
                incidencia.setAssignedToMySelf ( false );
                refreshAsignedButtons ();
            }
        } );

        btnAsigned.setOnClickListener ( new View.OnClickListener ()
        {
            @Override public void onClick ( View view )
            {
                incidencia.setAssignedToMySelf ( true );
                refreshAsignedButtons ();
            }
        } );

        LinearLayout btnSend = findViewById ( R.id.btn_send );
        // The on-screen send button and the send menu item both go through prepareSendComplaint.
        btnSend.setOnClickListener ( new View.OnClickListener ()
        {
            @Override public void onClick ( View view )
            {
                prepareSendComplaint ();
            }
        } );


        // Compras
        spinnerBusinessEntity = findViewById ( R.id.businessEntity );
        // The purchase lists load regardless of category, so switching to the purchase layout
        // needs no reload.
        List < BusinessEntity > businessEntityList = new Select ().from ( BusinessEntity.class ).execute ();
        ArrayAdapter < BusinessEntity > businessEntityAdapter = new ArrayAdapter <> ( this, R.layout.custom_spinner_view, businessEntityList );
        spinnerBusinessEntity.setAdapter ( businessEntityAdapter );

        spinnerDeliveryPoint = findViewById ( R.id.deliveryPoint );
        List < IncidenciaPuntoEntrega > puntoEntregaList = new Select ().from ( IncidenciaPuntoEntrega.class ).execute ();
        ArrayAdapter < IncidenciaPuntoEntrega > puntoEntregaAdapter = new ArrayAdapter <> ( this, R.layout.custom_spinner_view, puntoEntregaList );
        spinnerDeliveryPoint.setAdapter ( puntoEntregaAdapter );

        modelText = findViewById ( R.id.model );
        typeText = findViewById ( R.id.type );
        marcaText = findViewById ( R.id.marca );
        proovedorText = findViewById ( R.id.proveedor );
        quantityText = findViewById ( R.id.quantity );

        spinnerBusinessUnit = findViewById ( R.id.businessUnit );
        List < BusinessUnit > businessUnitList = new Select ().from ( BusinessUnit.class ).execute ();
        ArrayAdapter < BusinessUnit > businessUnitAdapter = new ArrayAdapter <> ( this, R.layout.custom_spinner_view, businessUnitList );
        spinnerBusinessUnit.setAdapter ( businessUnitAdapter );

        price = findViewById ( R.id.price );
        price.addTextChangedListener ( new TextWatcher ()
        {
            @Override public void beforeTextChanged ( CharSequence s, int start, int count, int after )
            {

            }

            // Reformats the price as cents typed from the right. Currency signs, commas, periods,
            // spaces and non-breaking spaces are stripped to raw digits, which are divided by 100
            // and formatted in the ca-ES currency format with the spaces and euro sign removed.
            // Example: typing 1, 2, 3, 4 leaves the digits 1234, which become 12.34 and are shown
            // with a comma decimal as 12,34.
            @Override public void onTextChanged ( CharSequence s, int start, int before, int count )
            {
                // The listener is detached while the field is rewritten, because setText would
                // otherwise call back into this method and recurse without end. It is re-attached
                // after the new text is set, and before the early return for an empty field.
                price.removeTextChangedListener ( this );
                String value = s.toString ();
                String priceText = value.replaceAll ( "[€,. ]", "" );
                priceText = priceText.replace ( "\u00a0", "" );
                // Cleared field: nothing to format
                if ( priceText.isEmpty () )
                {
                    price.addTextChangedListener ( this );
                    incidencia.setPrice ( 0 );
                    return;
                }
                // The stripped digits count cents.
                double cents = Double.parseDouble ( priceText );
                priceText = NumberFormat.getCurrencyInstance ( new Locale ( "ca", "ES" ) ).format ( ( cents / 100 ) );
                priceText = priceText.replace ( "\u00a0", "" ).replace ( " ", "" ).replace ( "€", "" );

                price.setText ( priceText );
                // Moves the cursor to the end so the next digit is appended after the formatted
                // amount.
                price.setSelection ( priceText.length () );
                price.addTextChangedListener ( this );

                // Turns the displayed text back into a number by dropping periods as grouping and
                // turning the comma into the decimal point. Example: 1.234,56 becomes 1234.56.
                priceText = priceText.replace ( "\u00a0", "" ).replace ( " ", "" ).replace ( "€", "" ).replace ( ".", "" ).replace ( ",", "." );

                // A string that still fails to parse leaves the price at 0, which isReadyToSend
                // rejects for tickets.
                double priceTmp = 0;
                try
                {
                    priceTmp = Double.parseDouble ( priceText );
                }
                catch ( NumberFormatException e )
                {
                }
                incidencia.setPrice ( priceTmp );
            }

            @Override public void afterTextChanged ( Editable s )
            {

            }
        } );

        // Applies the layout for the initial typeView before any category event arrives.
        switchViewByCategory ();
    }

    /**
     * Gives the assigned icon the primary colour when getAssignedToMySelf is true and the
     * unassigned icon the primary colour when it is false. The other icon gets the unselected
     * colour.
     */
    private void refreshAsignedButtons ()
    {

        ImageView btnAsignedImage = findViewById ( R.id.btn_assigned_image );
        int color = incidencia.getAssignedToMySelf () ? getResources ().getColor ( R.color.colorPrimary ) : getResources ().getColor ( R.color.icon_unselected );
        btnAsignedImage.setColorFilter ( color );

        ImageView btnUnassignedImage = findViewById ( R.id.btn_unassigned_image );
        color = incidencia.getAssignedToMySelf () ? getResources ().getColor ( R.color.icon_unselected ) : getResources ().getColor ( R.color.colorPrimary );
        btnUnassignedImage.setColorFilter ( color );
    }

    /**
     * Same scheme for urgency: the high icon takes the primary colour when getUrgent is true, and
     * the normal icon takes it otherwise.
     */
    private void refreshUrgencyButtons ()
    {
        ImageView btnNormalUrgencyImage = findViewById ( R.id.btn_normal_urgency_image );
        int color = incidencia.getUrgent () ? getResources ().getColor ( R.color.icon_unselected ) : getResources ().getColor ( R.color.colorPrimary );
        btnNormalUrgencyImage.setColorFilter ( color );

        ImageView btnHighUrgencyImage = findViewById ( R.id.btn_high_urgency_image );
        color = incidencia.getUrgent () ? getResources ().getColor ( R.color.colorPrimary ) : getResources ().getColor ( R.color.icon_unselected );
        btnHighUrgencyImage.setColorFilter ( color );
    }


    /**
     * Offers camera, video and gallery on the dialog's three buttons. Whichever is chosen fills
     * the slot already stored in positionSelectedMedia.
     */
    private void showImageSourcePicker ()
    {
        AlertDialog dialog = new AlertDialog.Builder ( this ).create ();
        dialog.setTitle ( getResources ().getString ( R.string.advice_image_picker_title ) );
        dialog.setMessage ( getResources ().getString ( R.string.advice_image_picker_description ) );

        dialog.setButton ( DialogInterface.BUTTON_POSITIVE,
                getResources ().getString ( R.string.camera ),
                new DialogInterface.OnClickListener ()
                {
                    @Override public void onClick ( DialogInterface dialog, int which )
                    {
                        openCamera ();
                    }
                } );

        dialog.setButton ( DialogInterface.BUTTON_NEGATIVE,
                getResources ().getString ( R.string.video ),
                new DialogInterface.OnClickListener ()
                {
                    @Override public void onClick ( DialogInterface dialog, int which )
                    {
                        openVideo ();
                    }
                } );

        dialog.setButton ( DialogInterface.BUTTON_NEUTRAL,
                getResources ().getString ( R.string.gallery ),
                new DialogInterface.OnClickListener ()
                {
                    @Override public void onClick ( DialogInterface dialog, int which )
                    {
                        openGallery ();
                    }
                } );
        dialog.show ();
    }

    /**
     * Any app offering image content may answer. The Uri it returns is stored unchanged in the
     * media list by formatBitmapAndSave.
     */
    public void openGallery ()
    {
        Intent intent = new Intent ( Intent.ACTION_GET_CONTENT );

        intent.setType ( "image/*" );

        startActivityForResult ( intent, ACTIVITY_GALLERY_RESULT );
    }

    public void openCamera ()
    {
        // The slot index and the current time go into the name, so repeated captures for the same
        // slot do not overwrite an earlier file.
        String fileName = Constants.DEFAULT_FILE_IMG_NAME + "_" + positionSelectedMedia + "_" + System.currentTimeMillis () + Constants.DEFAULT_FILE_IMG_EXT;

        File file = new File ( getFilesDir () + File.separator + Constants.TMP_FILES_FOLDER );
        // Creates the temporary folder on first use. mkdir creates only the last level, which is
        // enough because getFilesDir returns an existing directory.
        if ( !file.exists () ) file.mkdir ();

        File image = new File ( file, fileName );
        // The camera app writes through a content Uri from FileProvider. The authority string must
        // match a provider the app declares, or getUriForFile throws.
        imageUri = FileProvider.getUriForFile ( this, getApplicationContext ().getPackageName () + ".provider.temp_files",
                image );

        Intent intent = new Intent ( MediaStore.ACTION_IMAGE_CAPTURE );
        intent.putExtra ( MediaStore.EXTRA_OUTPUT, imageUri );
        intent.addFlags ( Intent.FLAG_GRANT_READ_URI_PERMISSION );

        try
        {
            // A launch failure, such as no app handling image capture, is shown as a toast.
            startActivityForResult ( intent, ACTIVITY_CAMERA_RESULT );
        }
        catch ( Exception e )
        {
            Toast.makeText ( this, getString ( R.string.camera_error ), Toast.LENGTH_SHORT ).show ();
        }
    }

    /**
     * The app's own VideoActivity records the video and is given only the file name.
     * onActivityResult reads that name back from the result extras and rebuilds the path in the
     * same temporary folder, which is created here so it exists when recording starts.
     */
    public void openVideo ()
    {
        String fileName = Constants.DEFAULT_FILE_VIDEO_NAME + "_" + positionSelectedMedia + "_" + System.currentTimeMillis () + Constants.DEFAULT_FILE_VIDEO_EXT;

        File file = new File ( getFilesDir () + File.separator + Constants.TMP_FILES_FOLDER );
        if ( !file.exists () ) file.mkdir ();

        Intent intent = new Intent ( this, VideoActivity.class );
        intent.putExtra ( Constants.EXTRA_VIDEO_NAME, fileName );
        startActivityForResult ( intent, ACTIVITY_VIDEO_RESULT );
    }

    /**
     * Only RESULT_OK results are handled, and a gallery result also needs a data Uri. A camera
     * result uses the stored imageUri because its output location was chosen before launch.
     */
    @Override protected void onActivityResult ( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult ( requestCode, resultCode, data );

        if ( resultCode == RESULT_OK )
            try
            {
                if ( requestCode == ACTIVITY_GALLERY_RESULT && data != null && data.getData () != null )
                    formatBitmapAndSave ( data.getData () );
                else if ( requestCode == ACTIVITY_CAMERA_RESULT )
                    formatBitmapAndSave ( imageUri );
                else if ( requestCode == ACTIVITY_VIDEO_RESULT )
                {
                    String file = getFilesDir () + File.separator + Constants.TMP_FILES_FOLDER + File.separator + data.getStringExtra ( Constants.EXTRA_VIDEO_NAME );
                    // The slot preview is a mini-kind thumbnail taken from the recorded file,
                    // while the stored entry is a FileProvider Uri for the file itself.
                    Bitmap imagePreview = ThumbnailUtils.createVideoThumbnail ( file, MediaStore.Images.Thumbnails.MINI_KIND );

                    if ( positionSelectedMedia == Constants.FIRST_IMAGE_POSITION )
                    {
                        media1.setImageBitmap ( imagePreview );
                    }
                    else if ( positionSelectedMedia == Constants.SECOND_IMAGE_POSITION )
                    {
                        media2.setImageBitmap ( imagePreview );
                    }
                    else if ( positionSelectedMedia == Constants.THIRD_IMAGE_POSITION )
                    {
                        media3.setImageBitmap ( imagePreview );
                    }
                    else if ( positionSelectedMedia == Constants.FOURTH_IMAGE_POSITION )
                    {
                        media4.setImageBitmap ( imagePreview );
                    }

                    File videoFile = new File ( file );
                    Uri videoUri = FileProvider.getUriForFile ( this, getApplicationContext ().getPackageName () + ".provider.temp_files", videoFile );

                    List < Uri > mediaList = incidencia.getMediaUris ();
                    // Earlier empty slots are padded with null so the entry lands at its slot.
                    // Otherwise the entry at that slot is replaced in place.
                    while ( mediaList.size () < positionSelectedMedia )
                        mediaList.add ( null );
                    // Example with slot index 2: an empty list is padded to [null, null], so its
                    // size equals 2 and the Uri is appended at index 2. With a list of size 4, the
                    // entry at index 2 is replaced instead.
                    if ( mediaList.size () <= positionSelectedMedia )
                        mediaList.add ( videoUri );
                    else
                        mediaList.set ( positionSelectedMedia, videoUri );
                    incidencia.setMediaUris ( mediaList );
                }
            }
            catch ( SecurityException | IOException e )
            {
                e.printStackTrace ();
                Toast.makeText ( this, getString ( R.string.permissions_error ), Toast.LENGTH_SHORT ).show ();
            }
        // Cleared after every result, cancelled ones included, so an old camera Uri is not reused
        // for a later capture.
        imageUri = null;
    }

    /**
     * Builds the preview through ImageUtils and stores the source Uri, not the bitmap, in the
     * model, using the same pad-or-replace rule as the video branch. An IOException from decoding
     * propagates to onActivityResult, which shows the permissions error toast.
     */
    private void formatBitmapAndSave ( Uri uri ) throws IOException
    {
        Bitmap imagePreview = ImageUtils.handleSamplingAndRotationBitmap ( this, uri );

        if ( positionSelectedMedia == Constants.FIRST_IMAGE_POSITION )
        {
            media1.setImageBitmap ( imagePreview );
        }
        else if ( positionSelectedMedia == Constants.SECOND_IMAGE_POSITION )
        {
            media2.setImageBitmap ( imagePreview );
        }
        else if ( positionSelectedMedia == Constants.THIRD_IMAGE_POSITION )
        {
            media3.setImageBitmap ( imagePreview );
        }
        else if ( positionSelectedMedia == Constants.FOURTH_IMAGE_POSITION )
        {
            media4.setImageBitmap ( imagePreview );
        }

        List < Uri > mediaList = incidencia.getMediaUris ();
        while ( mediaList.size () < positionSelectedMedia )
            mediaList.add ( null );
        if ( mediaList.size () <= positionSelectedMedia )
            mediaList.add ( uri );
        else
            mediaList.set ( positionSelectedMedia, uri );
        incidencia.setMediaUris ( mediaList );
    }

    /**
     * Asks for confirmation before clearing a slot. Only the positive button calls deleteImage;
     * the negative one just dismisses.
     */
    private void deleteMediaDialog ( final int position )
    {
        AlertDialog dialog = new AlertDialog.Builder ( this ).create ();
        dialog.setTitle ( getResources ().getString ( R.string.advice_delete_image_title ) );
        dialog.setMessage ( getResources ().getString ( R.string.advice_delete_image_description ) );

        dialog.setButton ( DialogInterface.BUTTON_POSITIVE,
                getResources ().getString ( R.string.yes ),
                new DialogInterface.OnClickListener ()
                {
                    @Override public void onClick ( DialogInterface dialog, int which )
                    {
                        deleteImage ( position );
                    }
                } );

        dialog.setButton ( DialogInterface.BUTTON_NEGATIVE,
                getResources ().getString ( R.string.no ),
                new DialogInterface.OnClickListener ()
                {
                    @Override public void onClick ( DialogInterface dialog, int which )
                    {
                        dialog.dismiss ();
                    }
                } );
        dialog.show ();
    }

    /**
     * Sets the slot to null rather than removing it, so the entries of later slots keep their
     * indices. Callers reach this only through the long-press guards, which check that the index
     * exists.
     */
    private void deleteImage ( int position )
    {
        List < Uri > mediaList = incidencia.getMediaUris ();
        mediaList.set ( position, null );
        incidencia.setMediaUris ( mediaList );

        if ( position == Constants.FIRST_IMAGE_POSITION )
        {
            media1.setImageBitmap ( null );
        }
        else if ( position == Constants.SECOND_IMAGE_POSITION )
        {
            media2.setImageBitmap ( null );
        }
        else if ( position == Constants.THIRD_IMAGE_POSITION )
        {
            media3.setImageBitmap ( null );
        }
        else if ( position == Constants.FOURTH_IMAGE_POSITION )
        {
            media4.setImageBitmap ( null );
        }
    }

    @Override public boolean onCreateOptionsMenu ( Menu menu )
    {
        // Inflates the menu holding the send item handled in onOptionsItemSelected.
        getMenuInflater ().inflate ( R.menu.new_incidencia_menu, menu );
        return super.onCreateOptionsMenu ( menu );
    }

    /**
     * Up navigation closes the screen without sending, and the send item runs the same path as the
     * send button.
     */
    @Override public boolean onOptionsItemSelected ( MenuItem item )
    {
        int itemId = item.getItemId ();
        if ( itemId == android.R.id.home )
        {
            finish ();
        }
        else if ( itemId == R.id.send_advice )
        {
            prepareSendComplaint ();
        }

        return super.onOptionsItemSelected ( item );
    }


    /**
     * Shows the up arrow, which arrives as android.R.id.home, and hides the title.
     */
    private void setToolbar ()
    {
        toolbar = findViewById ( R.id.toolbar );
        setSupportActionBar ( toolbar );
        if ( getSupportActionBar () != null )
        {
            getSupportActionBar ().setHomeButtonEnabled ( false );
            getSupportActionBar ().setDisplayHomeAsUpEnabled ( true );
            getSupportActionBar ().setDisplayShowTitleEnabled ( false );
        }
    }

    /**
     * Copies the fields shared by every layout, then only those of the active layout. The price is
     * not read here, because its TextWatcher already keeps the model current.
     */
    private void prepareSendComplaint ()
    {
        incidencia.setDescription ( descriptionText.getText ().toString () );
        incidencia.setUserDetected ( userDetectedText.getText ().toString () );

        // Terminal, zone and category are read from the current spinner selections in every
        // layout, including the zone while its spinner is hidden.
        IncidenciaTerminal terminal = ( IncidenciaTerminal ) spinnerTerminal.getSelectedItem ();
        incidencia.setIdTerminal ( terminal.getIdTerminal () );

        IncidenciaZone zone = ( IncidenciaZone ) spinnerZona.getSelectedItem ();
        incidencia.setIdZone ( zone.getIdZone () );

        IncidenciaCategory category = ( IncidenciaCategory ) spinnerCategory.getSelectedItem ();
        incidencia.setIdCategory ( category.getIdCategory () );

        if ( typeView == Constants.CREATE_INCIDENCIA_COMPRA_VIEW ) // Compres
        {
            IncidenciaPuntoEntrega puntoEntrega = ( IncidenciaPuntoEntrega ) spinnerDeliveryPoint.getSelectedItem ();
            incidencia.setIdDeliveryPoint ( puntoEntrega.getIdPuntoEntrega () );

            BusinessEntity businessEntity = ( BusinessEntity ) spinnerBusinessEntity.getSelectedItem ();
            incidencia.setIdBusinessEntity ( businessEntity.getIdEntity () );

            incidencia.setModel ( modelText.getText ().toString () );
            incidencia.setMarca ( marcaText.getText ().toString () );
            incidencia.setType ( typeText.getText ().toString () );
            incidencia.setProveedor ( proovedorText.getText ().toString () );

            // An empty or invalid quantity is left at 0 so isReadyToSend reports it
            int quantity = 0;
            try
            {
                quantity = Integer.parseInt ( quantityText.getText ().toString () );
            }
            catch ( NumberFormatException e )
            {
            }
            incidencia.setQuantity ( quantity );
        }
        else if ( typeView == Constants.CREATE_INCIDENCIA_TIQUET_VIEW ) // Tiquet
        {
            // The ticket layout records only the business unit here.
            BusinessUnit businessUnit = ( BusinessUnit ) spinnerBusinessUnit.getSelectedItem ();
            incidencia.setIdBusinessUnit ( businessUnit.getIdUnit () );
        }

        // Nothing is sent if validation fails; isReadyToSend has already shown the reason.
        if ( isReadyToSend () )
        {
            // When the incidencia is assigned to the user, a dialog asks whether it is already
            // fixed. Either answer records the flag and sends, while cancelling the dialog without
            // choosing sends nothing.
            if ( incidencia.getAssignedToMySelf () )
            {
                new androidx.appcompat.app.AlertDialog.Builder ( this )
                        .setTitle ( getString ( R.string.create_incidienca_already_dialog_title ) )
                        .setMessage ( getString ( R.string.create_incidienca_already_dialog_message ) )
                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton ( getString ( R.string.create_incidienca_already_dialog_yes ), new DialogInterface.OnClickListener ()
                        {
                            public void onClick ( DialogInterface dialog, int which )
                            {
                                incidencia.setAlreadyFixIt ( true );
                                sendComplaint ();
                            }
                        } )
                        .setNegativeButton ( getString ( R.string.create_incidienca_already_dialog_no ), new DialogInterface.OnClickListener ()
                        {
                            public void onClick ( DialogInterface dialog, int which )
                            {
                                incidencia.setAlreadyFixIt ( false );
                                sendComplaint ();
                            }
                        } )
                        .show ();
            }
            else
                sendComplaint ();
        }
    }

    /**
     * Shows a loading overlay, posts the model through WSConnect and hides the overlay in the
     * success, error-body, JSON-failure and network-error paths alike.
     */
    protected void sendComplaint ()
    {
        final ViewLoadingHandler mViewLoadingHandler = new ViewLoadingHandler ( this );
        mViewLoadingHandler.setProgresBarColor ( getResources ().getColor ( R.color.colorPrimary ) );
        mViewLoadingHandler.show ();

        WSConnect.addComplaints ( this, incidencia, true,
                new Response.Listener <JSONObject> ()
                {
                    @Override public void onResponse ( JSONObject JSONresponse )
                    {
                        try
                        {
                            // The body must carry a boolean error field. A missing or wrongly
                            // typed field raises JSONException and shows the server error toast.
                            boolean error = JSONresponse.getBoolean ( "error" );
                            if ( !error )
                            {
                                // On success, reports RESULT_OK to the caller and closes without a
                                // transition animation.
                                setResult ( RESULT_OK );
                                finish ();
                                overridePendingTransition ( 0, 0 );
                            }
                            else
                            {
                                String errorMessage;

                                JSONArray errorDetailArray = JSONresponse.getJSONArray ( "errorDetail" );
                                // Only the first error detail is shown; an empty errorDetail array
                                // leaves the screen open with no message.
                                if ( errorDetailArray.length () > 0 )
                                {
                                    errorMessage = errorDetailArray.getString ( 0 );
                                    Toast.makeText ( CreateIncidencia.this, errorMessage, Toast.LENGTH_SHORT ).show ();
                                }
                            }
                        }
                        catch ( JSONException e )
                        {
                            e.printStackTrace ();
                            Toast.makeText ( CreateIncidencia.this, getString ( R.string.server_error ), Toast.LENGTH_SHORT ).show ();
                        }
                        finally
                        {
                            mViewLoadingHandler.hide ();
                        }
                    }
                },
                new Response.ErrorListener ()
                {
                    @Override public void onErrorResponse ( VolleyError error )
                    {
                        Toast.makeText ( CreateIncidencia.this, getString ( R.string.server_error ), Toast.LENGTH_SHORT ).show ();
                        mViewLoadingHandler.hide ();
                    }
                } );
    }

    /**
     * Checks run in a fixed order and only the first failure is reported: description, then
     * quantity for purchases, then price for tickets. Example: an empty description in the
     * purchase layout reports the description error even when the quantity is also 0.
     */
    private boolean isReadyToSend ()
    {
        String advice = null;

        if ( incidencia.getDescription () == null || incidencia.getDescription ().isEmpty () )
        {
            advice = getString ( R.string.create_incidienca_error_descr );
        }
        else if ( typeView == Constants.CREATE_INCIDENCIA_COMPRA_VIEW && incidencia.getQuantity () <= 0 )
        {
            advice = getString ( R.string.create_incidienca_error_quantity );
        }
        else if ( typeView == Constants.CREATE_INCIDENCIA_TIQUET_VIEW && incidencia.getPrice () == 0 )
        {
            advice = getString ( R.string.create_incidienca_error_price );
        }
        else
        {
            return true;
        }

        Toast.makeText ( this, advice, Toast.LENGTH_SHORT ).show ();
        return false;

    }

    /**
     * From Android M on, permissions are granted at run time, so any missing location, camera and
     * audio permissions are requested together. The location client connects here only when
     * location is already granted; otherwise onRequestPermissionsResult connects it. Before M the
     * client connects straight away.
     */
    private void requestForPermissions ()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            List < String > permissionsRequested = new ArrayList <> ();

            if ( ContextCompat.checkSelfPermission ( this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
                permissionsRequested.add ( Manifest.permission.ACCESS_FINE_LOCATION );
            else if ( !mGoogleApiClient.isConnected () )
                mGoogleApiClient.connect ();

            if ( ActivityCompat.checkSelfPermission ( this, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED )
                permissionsRequested.add ( Manifest.permission.CAMERA );

            if ( ActivityCompat.checkSelfPermission ( this, Manifest.permission.RECORD_AUDIO ) != PackageManager.PERMISSION_GRANTED )
                permissionsRequested.add ( Manifest.permission.RECORD_AUDIO );

            // requestPermissions is skipped when nothing is missing.
            if ( permissionsRequested.size () != 0 )
                ActivityCompat.requestPermissions ( this, permissionsRequested.toArray ( new String[ permissionsRequested.size () ] ),
                        MY_PERMISSIONS_REQUEST );

        }
        else if ( !mGoogleApiClient.isConnected () )
        {
            mGoogleApiClient.connect ();
        }
    }

    /**
     * Location defaults to granted, so the client still connects when location was left out of the
     * request because it was already held. A location entry in the result arrays overrides that
     * default, and the isConnected check avoids a second connect.
     */
    @Override public void onRequestPermissionsResult ( int requestCode, @NonNull String[ ] permissions, @NonNull int[ ] grantResults )
    {
        if ( requestCode == MY_PERMISSIONS_REQUEST )
        {
            Map < String, Integer > permissionsStatus = new HashMap <> ();
            permissionsStatus.put ( Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED );

            for ( int i = 0; i < permissions.length; i++ )
                permissionsStatus.put ( permissions[ i ], grantResults[ i ] );

            if ( permissionsStatus.get ( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED &&
                    !mGoogleApiClient.isConnected () )
            {
                mGoogleApiClient.connect ();
            }
        }
    }
}
