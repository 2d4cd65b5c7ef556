/*
 * Shows one stored incident from the local ActiveAndroid tables: its category, zone, terminal,
 * description, creator, date and pictures, with a timeline of its state history grouped under
 * coloured headers. onCreate reads the incident id from the intent, builds the toolbar, binds the
 * views and then calls loadData, which runs all the queries and builds the views. loadData also
 * picks the bottom action. A received incident can be assigned through WSConnect, and an
 * in-progress incident assigned to the user opens CompleteIncidencia. After a successful
 * assignment, completion or edit, loadData runs again to rebuild the screen, and RESULT_OK is set
 * for the caller.
 */
package com.syvinix.katoen.incidencias;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.activeandroid.query.Select;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.syvinix.katoen.R;
import com.syvinix.katoen.models.DatabaseHelper;
import com.syvinix.katoen.models.Incidencia;
import com.syvinix.katoen.models.IncidenciaCategory;
import com.syvinix.katoen.models.IncidenciaTerminal;
import com.syvinix.katoen.models.IncidenciaZone;
import com.syvinix.katoen.models.State;
import com.syvinix.katoen.models.StateHistory;
import com.syvinix.katoen.models.StateHistoryMedia;
import com.syvinix.katoen.requests.WSConnect;
import com.syvinix.katoen.utils.Constants;
import com.syvinix.katoen.utils.DateFormatHelper;
import com.syvinix.katoen.utils.ImageUtils;
import com.syvinix.katoen.utils.ViewLoadingHandler;
import com.syvinix.katoen.utils.ZoomableImageGallery;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidenciaDetail extends AppCompatActivity {
    /**
     * Incident key taken from the launching intent; every incident query in loadData filters on
     * it, the toolbar title shows it, and it is passed to the edit and complete screens.
     */
    private int idIncidencia;
    private Toolbar toolbar;
    private TextView categoria;
    private TextView description;
    private TextView userDetectedText;
    private TextView zoneLabel;
    private TextView terminalLabel;
    private TextView dataLabel;
    /**
     * The four picture slots of the top section; they show the media of the first state history
     * entry, and each one opens the gallery at its own index.
     */
    private ImageView mediaImage1;
    private ImageView mediaImage2;
    private ImageView mediaImage3;
    private ImageView mediaImage4;
    private TextView creatorLabel;
    /**
     * Bottom button shared by the assign and complete actions; loadData hides it before deciding
     * whether either action applies, so a reload cannot leave a button from an earlier state on
     * screen.
     */
    private LinearLayout actionButton;
    /**
     * Row loaded by loadData and replaced on each reload; the options menu, the edit item and the
     * assign handler read it.
     */
    private Incidencia incidencia;
    private LinearLayout incidenciaContainer;
    private LinearLayout userDetectedContainer;
    /**
     * Top colour strip, painted with the colour of the state of the first history entry.
     */
    private LinearLayout franjaEstado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incidencia_detail);
        // The extra must be present. setToolbar needs the id for its title, and loadView must run
        // before loadData because loadData writes into the bound fields.
        idIncidencia = getIntent().getExtras().getInt(Constants.EXTRA_INCIDENCIA_ID);
        setToolbar();
        loadView();
        loadData();
    }

    @SuppressWarnings("ConstantConditions")
    private void loadView() {
        // Binds the layout views into fields once; loadData may run several times and reuses these
        // bindings.
        categoria = findViewById(R.id.categoryText);
        description = findViewById(R.id.descriptionText);
        userDetectedText = findViewById(R.id.userDetectedText);
        zoneLabel = findViewById(R.id.zoneText);
        terminalLabel = findViewById(R.id.terminalText);
        dataLabel = findViewById(R.id.dataText);
        mediaImage1 = findViewById(R.id.mediaImage1);
        mediaImage2 = findViewById(R.id.mediaImage2);
        mediaImage3 = findViewById(R.id.mediaImage3);
        mediaImage4 = findViewById(R.id.mediaImage4);
        creatorLabel = findViewById(R.id.creatorText);
        actionButton = findViewById(R.id.action_button);
        incidenciaContainer = findViewById(R.id.incidencia_container);
        userDetectedContainer = findViewById(R.id.userDetectedContainer);
        franjaEstado = findViewById(R.id.franja_estado);
    }

    /**
     * Builds the whole screen from the local database. It runs from onCreate and again after an
     * assignment, completion or edit, so the views it appends to or toggles are reset first: the
     * timeline container is emptied and the action button is hidden.
     */
    private void loadData() {

        // The incident row for the id; everything below reads its ids, flags and current state
        // from it.
        incidencia = new Select().from(Incidencia.class).where("idIncidencia = ?", idIncidencia).executeSingle();

        // Loads the incident's history entries, and the loop attaches each entry's media rows to
        // it, so the timeline loop can read an entry's pictures without querying again.
        List<StateHistory> listStates = new Select().from(StateHistory.class).where("idComplaint = ?", incidencia.getIdIncidencia()).execute();

        for (int i = 0; i < listStates.size(); i++) {
            List<StateHistoryMedia> listMedia = new Select().from(StateHistoryMedia.class).where("idStateHistory = ?", listStates.get(i).getIdStateHistory()).execute();
            listStates.get(i).setMediaList(listMedia);
        }

        // The timeline loop below iterates this attached list rather than the query result.
        incidencia.setListStates(listStates);



        // Ordering by idStateHistory ascending and taking one row gives the entry with the lowest
        // id. Its state colour paints the top header, and its media fills the four top picture
        // slots.
        StateHistory stateHistory = new Select().from(StateHistory.class).where("idComplaint = ?", incidencia.getIdIncidencia()).orderBy("idStateHistory ASC").executeSingle();
        // If the state row or its colour cannot be read, the header keeps the colours from the
        // layout and loading goes on.
        try {
            State state = new Select().from(State.class).where("idState = ?", stateHistory.getIdState()).executeSingle();
            franjaEstado.setBackgroundColor(Color.parseColor(state.getColor()));

            findViewById(R.id.initial_header_view).setBackgroundColor(Color.parseColor(state.getColor()));
            findViewById(R.id.initial_header_view_down).setBackgroundColor(Color.parseColor(state.getColor()));
            findViewById(R.id.header_text_left).setBackgroundColor(Color.parseColor(state.getColor()));
            findViewById(R.id.header_text_right).setBackgroundColor(Color.parseColor(state.getColor()));

            TextView tvHeaderText = findViewById(R.id.header_text);
            tvHeaderText.setTextColor(Color.parseColor(state.getColor()));
        } catch (Exception e) {

        }



        // These are the pictures of that first entry; they feed the top slots and the top gallery
        // further down, not the timeline.
        List<StateHistoryMedia> listMedia = new Select().from(StateHistoryMedia.class).where("idStateHistory = ?", stateHistory.getIdStateHistory()).execute();

        stateHistory.setMediaList(listMedia);

        // Terminal, zone and category names for the top section are looked up by the ids stored on
        // the incident; the zone result is checked for a missing row before use.
        IncidenciaTerminal incidenciaTerminal = new Select().from(IncidenciaTerminal.class).where("idTerminal = ?", incidencia.getIdTerminal()).executeSingle();

        IncidenciaZone incidenciaZone = new Select().from(IncidenciaZone.class).where("idZone = ?", incidencia.getIdZone()).executeSingle();

        IncidenciaCategory incidenciaCategory = new Select().from(IncidenciaCategory.class).where("idCategory = ?", incidencia.getIdCategory()).executeSingle();


        LinearLayout layoutStates = findViewById(R.id.statesLayout);
        // Emptied so that a repeated call of loadData does not append a second copy of the
        // timeline.
        layoutStates.removeAllViews();


        // lastidState starts as the first entry's state, so entries in that state add no header of
        // their own and sit under the top header; a new header is inflated only when the state
        // changes. lastColor carries the previous header's colour, and showUrgente limits the
        // urgent label to one place.
        int lastidState = stateHistory.getIdState();
        String lastColor = "";
        boolean showUrgente = false;
        // Example: for entries in states R, R, P, C, C where the first entry is R, entries 0 and 1
        // add rows under the top header. Entry 2 adds a P header whose top strip takes P's own
        // colour, and entry 3 adds a C header whose top strip takes P's colour. The last entry
        // adds no row and repaints the top header in C's colour.
        for (int i = 0; i < incidencia.getListStates().size(); i++) {

            // The entry at the last index is not drawn as a row; it only reaches the repaint in
            // the else branch.
            if (i != incidencia.getListStates().size() - 1) {
                final StateHistory sh = incidencia.getListStates().get(i);
                final State state = new Select().from(State.class).where("idState = ?", sh.getIdState()).executeSingle();
                // A header is added only when this entry's state differs from the previous
                // entry's.
                if (sh.getIdState() != lastidState) {
                    View detailStateHeader = LayoutInflater.from(IncidenciaDetail.this).inflate(R.layout.incidencia_detail_state_header, null);
                    layoutStates.addView(detailStateHeader);

                    View stateSectTop = detailStateHeader.findViewById(R.id.state_sect_top);

                    // The top strip continues the colour of the previous header so that adjacent
                    // sections join. The first inserted header has no previous colour and uses its
                    // own.
                    if (!lastColor.isEmpty()) {
                        stateSectTop.setBackgroundColor(Color.parseColor(lastColor));
                    } else {
                        stateSectTop.setBackgroundColor(Color.parseColor(state.getColor()));
                    }

                    View stateSectBottom = detailStateHeader.findViewById(R.id.state_sect_bottom);
                    stateSectBottom.setBackgroundColor(Color.parseColor(state.getColor()));

                    View stateSectImage = detailStateHeader.findViewById(R.id.state_sect_image);
                    stateSectImage.setBackgroundColor(Color.parseColor(state.getColor()));

                    View stateLineLeft = detailStateHeader.findViewById(R.id.state_line_left);
                    stateLineLeft.setBackgroundColor(Color.parseColor(state.getColor()));

                    View stateLineRight = detailStateHeader.findViewById(R.id.state_line_right);
                    stateLineRight.setBackgroundColor(Color.parseColor(state.getColor()));

                    TextView tvHeaderText = detailStateHeader.findViewById(R.id.state_title_header);
                    tvHeaderText.setTextColor(Color.parseColor(state.getColor()));
                    // Title built from the string resource format with the state name in lower
                    // case.
                    tvHeaderText.setText(String.format(getResources().getString(R.string.incidencia_title), state.getName().toLowerCase()));

                    // Saved so that the next header's top strip, and the final top-header repaint,
                    // use this colour.
                    lastColor = state.getColor();

                    ImageView stateIcon = detailStateHeader.findViewById(R.id.header_icon);

                    // Each icon covers a general state and its shopping counterpart; a state
                    // outside these pairs keeps the icon from the layout.
                    if (sh.getIdState() == Constants.COMPLAINTS_STATE_RECIVED || sh.getIdState() == Constants.COMPLAINTS_SHOPPPING_STATE_RECIVED) {
                        stateIcon.setImageResource(R.drawable.ic_status_enviada);
                    } else if (sh.getIdState() == Constants.COMPLAINTS_STATE_IN_PROGRESS || sh.getIdState() == Constants.COMPLAINTS_SHOPPPING_STATE_IN_PROGRESS) {
                        stateIcon.setImageResource(R.drawable.ic_status_asignada);
                    } else if (sh.getIdState() == Constants.COMPLAINTS_STATE_COMPLETED || sh.getIdState() == Constants.COMPLAINTS_SHOPPPING_STATE_COMPLETED) {
                        stateIcon.setImageResource(R.drawable.ic_status_completada);
                    } else if (sh.getIdState() == Constants.COMPLAINTS_STATE_DECLINED || sh.getIdState() == Constants.COMPLAINTS_SHOPPPING_STATE_DECLINED) {
                        stateIcon.setImageResource(R.drawable.ic_status_rechazada);
                    }

                    // Only the first inserted header gets the urgent label. If no header is
                    // inserted, the label is shown in the top section after the loop.
                    if (!showUrgente && incidencia.getUrgent()) {

                        View tvUrgente = detailStateHeader.findViewById(R.id.urgent_header);
                        tvUrgente.setVisibility(View.VISIBLE);

                        showUrgente = true;

                    }
                }


                // Received, in-progress and declined entries of both families get a process row
                // with a date and an optional description. Completed entries get the fuller row
                // below, and any other state adds no row.
                if (sh.getIdState() == Constants.COMPLAINTS_STATE_RECIVED || sh.getIdState() == Constants.COMPLAINTS_STATE_IN_PROGRESS || sh.getIdState() == Constants.COMPLAINTS_STATE_DECLINED || sh.getIdState() == Constants.COMPLAINTS_SHOPPPING_STATE_RECIVED || sh.getIdState() == Constants.COMPLAINTS_SHOPPPING_STATE_IN_PROGRESS || sh.getIdState() == Constants.COMPLAINTS_SHOPPPING_STATE_DECLINED) {
                    final View detailProces = LayoutInflater.from(IncidenciaDetail.this).inflate(R.layout.incidencia_detail_state_proceso, null);

                    View leftBar = detailProces.findViewById(R.id.left_bar_view);
                    // The left bar takes the entry's state colour, tying the row to the section
                    // header above it.
                    leftBar.setBackgroundColor(Color.parseColor(state.getColor()));

                    TextView text_data_state = detailProces.findViewById(R.id.text_data_state);
                    text_data_state.setText(DateFormatHelper.getFormattedDateFromDate(getResources().getConfiguration().locale, sh.getDate(), DateFormatHelper.FORMATO_DETAIL_INCIDENCIA_PROCESS));

                    TextView text_data_description = detailProces.findViewById(R.id.text_data_description);

                    // An empty description hides the text view instead of leaving a blank gap.
                    if (!sh.getDescription().isEmpty()) {
                        text_data_description.setText(sh.getDescription());
                        text_data_description.setVisibility(View.VISIBLE);
                    } else {
                        text_data_description.setVisibility(View.GONE);
                    }

                    layoutStates.addView(detailProces);
                }

                // Completed entries show their description, date and up to four pictures, each of
                // which opens the gallery.
                if (sh.getIdState() == Constants.COMPLAINTS_STATE_COMPLETED || sh.getIdState() == Constants.COMPLAINTS_SHOPPPING_STATE_COMPLETED) {
                    View detailCView = LayoutInflater.from(IncidenciaDetail.this).inflate(R.layout.incidencia_detail_state_completada, null);

                    layoutStates.addView(detailCView);

                    // As in the top strip, a colour that cannot be read leaves the layout's colour
                    // in place.
                    try {
                        View franjaEstado = detailCView.findViewById(R.id.franja_estado_completed);
                        franjaEstado.setBackgroundColor(Color.parseColor(state.getColor()));
                    } catch (Exception e) {

                    }


                    TextView descriptionCompleted = detailCView.findViewById(R.id.descriptionText);
                    descriptionCompleted.setText(sh.getDescription());

                    TextView dataCompleted = detailCView.findViewById(R.id.dataText);
                    dataCompleted.setText(DateFormatHelper.getFormattedDateFromDate(getResources().getConfiguration().locale, sh.getDate(), DateFormatHelper.FORMATO_DETAIL_INCIDENCIA_PROCESS));

                    List<StateHistoryMedia> mediaList = sh.getMediaList();

                    // An entry without pictures hides its whole image row.
                    if (mediaList.size() == 0) {
                        detailCView.findViewById(R.id.imagesLayout).setVisibility(View.GONE);
                    } else {

                        // The full URL list is handed to the gallery, so pictures beyond the four
                        // slots can still be reached there.
                        final String[] array = new String[mediaList.size()];

                        for (int j = 0; j < mediaList.size(); j++) {
                            array[j] = mediaList.get(j).getUrl_media();
                        }

                        ImageView mediaImage1 = detailCView.findViewById(R.id.mediaImage1);
                        // Each slot opens the gallery at its fixed index, 0 to 3, within that
                        // list.
                        mediaImage1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent s = new Intent(IncidenciaDetail.this, ZoomableImageGallery.class);
                                s.putExtra(ZoomableImageGallery.GALLERY_IMAGES_ARRAY, array);
                                s.putExtra(ZoomableImageGallery.GALLERY_ACTUAL_IMAGE, 0);
                                startActivity(s);
                            }
                        });

                        ImageView mediaImage2 = detailCView.findViewById(R.id.mediaImage2);
                        mediaImage2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent s = new Intent(IncidenciaDetail.this, ZoomableImageGallery.class);
                                s.putExtra(ZoomableImageGallery.GALLERY_IMAGES_ARRAY, array);
                                s.putExtra(ZoomableImageGallery.GALLERY_ACTUAL_IMAGE, 1);
                                startActivity(s);
                            }
                        });

                        ImageView mediaImage3 = detailCView.findViewById(R.id.mediaImage3);
                        mediaImage3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent s = new Intent(IncidenciaDetail.this, ZoomableImageGallery.class);
                                s.putExtra(ZoomableImageGallery.GALLERY_IMAGES_ARRAY, array);
                                s.putExtra(ZoomableImageGallery.GALLERY_ACTUAL_IMAGE, 2);
                                startActivity(s);
                            }
                        });

                        ImageView mediaImage4 = detailCView.findViewById(R.id.mediaImage4);
                        mediaImage4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent s = new Intent(IncidenciaDetail.this, ZoomableImageGallery.class);
                                s.putExtra(ZoomableImageGallery.GALLERY_IMAGES_ARRAY, array);
                                s.putExtra(ZoomableImageGallery.GALLERY_ACTUAL_IMAGE, 3);
                                startActivity(s);
                            }
                        });

                        // Slots beyond the picture count are hidden; for example, with 2 pictures
                        // slots 3 and 4 go. With four or more pictures, all four slots stay.
                        if (mediaList.size() == 3) {
                            mediaImage4.setVisibility(View.GONE);
                        } else if (mediaList.size() == 2) {
                            mediaImage3.setVisibility(View.GONE);
                            mediaImage4.setVisibility(View.GONE);
                        } else if (mediaList.size() == 1) {
                            mediaImage2.setVisibility(View.GONE);
                            mediaImage3.setVisibility(View.GONE);
                            mediaImage4.setVisibility(View.GONE);
                        }

                        // Each picture is loaded with Glide into the slot for its position; a
                        // position matching none of the three named constants stays on the first
                        // slot.
                        for (int j = 0; j < mediaList.size(); j++) {

                            String picture = mediaList.get(j).getUrl_media();
                            ImageView imageToLoad = mediaImage1;
                            switch (j) {
                                case Constants.SECOND_IMAGE_POSITION:
                                    imageToLoad = mediaImage2;
                                    break;
                                case Constants.THIRD_IMAGE_POSITION:
                                    imageToLoad = mediaImage3;
                                    break;
                                case Constants.FOURTH_IMAGE_POSITION:
                                    imageToLoad = mediaImage4;
                                    break;
                            }

                            Glide.with(this)
                                    .load(picture)
                                    .into(imageToLoad);

                        }
                    }
                }

                // Remembered so that the next entry adds a header only if its state differs from
                // this one.
                lastidState = state.getIdState();
            } else if (!lastColor.isEmpty()) {
                findViewById(R.id.initial_header_view).setBackgroundColor(Color.parseColor(lastColor));
            }
        }

        // No timeline header took the urgent label, so it is shown in the top section instead.
        if (!showUrgente && incidencia.getUrgent()) {

            View tvUrgente = findViewById(R.id.urgent_inicial);
            tvUrgente.setVisibility(View.VISIBLE);

        }

        description.setText(incidencia.getDescription());

        // The detecting user's block is shown only when that field has text.
        if (!incidencia.getUserDetected().isEmpty()) {
            userDetectedContainer.setVisibility(View.VISIBLE);
            userDetectedText.setText(incidencia.getUserDetected());
        } else {
            userDetectedContainer.setVisibility(View.GONE);
        }

        // With no matching zone row, the label keeps its layout text.
        if (incidenciaZone != null)
            zoneLabel.setText(incidenciaZone.getName());

        terminalLabel.setText(incidenciaTerminal.getName());

        categoria.setText(incidenciaCategory.getName());

        // Locale from the current configuration, so the date follows the device language.
        Locale locale = getResources().getConfiguration().locale;
        dataLabel.setText(DateFormatHelper.getFormattedDateFromDate(locale, incidencia.getDate(), DateFormatHelper.FORMATO_DETAIL_INCIDENCIA_PROCESS));

        creatorLabel.setText(String.format(getString(R.string.advice_user_creator), incidencia.getUserCreator()));

        // Visibility is set only for one to three pictures. With none, or with four or more, the
        // slots keep whatever visibility they already had.
        if (listMedia.size() == 3) {
            mediaImage1.setVisibility(View.VISIBLE);
            mediaImage2.setVisibility(View.VISIBLE);
            mediaImage3.setVisibility(View.VISIBLE);
            mediaImage4.setVisibility(View.GONE);
        } else if (listMedia.size() == 2) {
            mediaImage1.setVisibility(View.VISIBLE);
            mediaImage2.setVisibility(View.VISIBLE);
            mediaImage3.setVisibility(View.GONE);
            mediaImage4.setVisibility(View.GONE);
        } else if (listMedia.size() == 1) {
            mediaImage1.setVisibility(View.VISIBLE);
            mediaImage2.setVisibility(View.GONE);
            mediaImage3.setVisibility(View.GONE);
            mediaImage4.setVisibility(View.GONE);
        }

        // URLs of the top pictures, shared by the four slot listeners below; each listener opens
        // the gallery at its own index in this array.
        final String[] array = new String[listMedia.size()];
        for (int i = 0; i < listMedia.size(); i++) {
            array[i] = listMedia.get(i).getUrl_media();
        }

        mediaImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent s = new Intent(IncidenciaDetail.this, ZoomableImageGallery.class);
                s.putExtra(ZoomableImageGallery.GALLERY_IMAGES_ARRAY, array);
                s.putExtra(ZoomableImageGallery.GALLERY_ACTUAL_IMAGE, 0);
                startActivity(s);
            }
        });

        mediaImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent s = new Intent(IncidenciaDetail.this, ZoomableImageGallery.class);
                s.putExtra(ZoomableImageGallery.GALLERY_IMAGES_ARRAY, array);
                s.putExtra(ZoomableImageGallery.GALLERY_ACTUAL_IMAGE, 1);
                startActivity(s);
            }
        });

        mediaImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent s = new Intent(IncidenciaDetail.this, ZoomableImageGallery.class);
                s.putExtra(ZoomableImageGallery.GALLERY_IMAGES_ARRAY, array);
                s.putExtra(ZoomableImageGallery.GALLERY_ACTUAL_IMAGE, 2);
                startActivity(s);
            }
        });

        mediaImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent s = new Intent(IncidenciaDetail.this, ZoomableImageGallery.class);
                s.putExtra(ZoomableImageGallery.GALLERY_IMAGES_ARRAY, array);
                s.putExtra(ZoomableImageGallery.GALLERY_ACTUAL_IMAGE, 3);
                startActivity(s);
            }
        });

        // Draws the first four pictures, one a slot; the rest are seen in the gallery.
        for (int i = 0; i < listMedia.size() && i < 4; i++) {
            String picture = listMedia.get(i).getUrl_media();
            ImageView imageToLoad = positionImageView(i);

            Glide.with(this)
                    .load(picture)
                    .into(imageToLoad);
        }

        // Default state: no action and a bottom padding of 20 through ImageUtils. The branches
        // below show the button and raise the padding to 90, giving the content more room at the
        // bottom while the button is visible.
        actionButton.setVisibility(View.GONE);
        incidenciaContainer.setPadding(incidenciaContainer.getPaddingLeft(), incidenciaContainer.getPaddingTop(), incidenciaContainer.getPaddingRight(), ImageUtils.convertPixelsToDp(20, this));

        // A received incident offers assignment. Purchase and ticket categories use the shopping
        // state ids, so the button takes the in-progress colour of the right family.
        if (incidencia.getActualState() == Constants.COMPLAINTS_STATE_RECIVED || incidencia.getActualState() == Constants.COMPLAINTS_SHOPPPING_STATE_RECIVED) {

            State state;

            if (incidencia.getIdCategory() == Constants.CATEGORY_COMPRA || incidencia.getIdCategory() == Constants.CATEGORY_TIQUET) {
                state = new Select().from(State.class).where("idState = ?", Constants.COMPLAINTS_SHOPPPING_STATE_IN_PROGRESS).executeSingle();
            } else {
                state = new Select().from(State.class).where("idState = ?", Constants.COMPLAINTS_STATE_IN_PROGRESS).executeSingle();
            }

            actionButton.findViewById(R.id.bg_action_button).setBackgroundColor(Color.parseColor(state.getColor()));
            actionButton.setVisibility(View.VISIBLE);
            incidenciaContainer.setPadding(incidenciaContainer.getPaddingLeft(), incidenciaContainer.getPaddingTop(), incidenciaContainer.getPaddingRight(), ImageUtils.convertPixelsToDp(90, this));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loader stays up until the request answers; both listeners hide it.
                    final ViewLoadingHandler mViewLoadingHandler = new ViewLoadingHandler(IncidenciaDetail.this);
                    mViewLoadingHandler.setProgresBarColor(getResources().getColor(R.color.colorPrimary));
                    mViewLoadingHandler.show();
                    WSConnect.assignComplaint(IncidenciaDetail.this, incidencia.getIdIncidencia(), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // A response with "error" true shows only the first errorDetail
                                // message, if there is one, and leaves the local data unchanged.
                                if (response.getBoolean("error")) {
                                    JSONArray errorDetailArray = response.getJSONArray("errorDetail");
                                    if (errorDetailArray.length() > 0) {
                                        String errorDetail = errorDetailArray.getString(0);
                                        Toast.makeText(IncidenciaDetail.this, errorDetail, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // The local row is replaced by the incident in "result", and
                                    // loadData then redraws from it. RESULT_OK is set so the
                                    // calling screen receives it when this one finishes.
                                    DatabaseHelper.deleteComplaint(idIncidencia);
                                    DatabaseHelper.insertIncidenciaRaw(new Incidencia(response.getJSONObject("result")));
                                    setResult(RESULT_OK);
                                    Toast.makeText(IncidenciaDetail.this, getString(R.string.incidencia_asignada_msg), Toast.LENGTH_LONG).show();
                                    loadData();
                                }
                            } catch (JSONException e) {
                                // A response that cannot be parsed is reported as a server error.
                                e.printStackTrace();
                                Toast.makeText(IncidenciaDetail.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            } finally {
                                // Hides the loader whatever the outcome of parsing.
                                mViewLoadingHandler.hide();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or HTTP failures get the same server error message.
                            Toast.makeText(IncidenciaDetail.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            mViewLoadingHandler.hide();
                        }
                    });
                }
            });
        }

        // Completion is offered only for an in-progress incident assigned to the current user. The
        // button takes the completed-state colour of the incident's family and gets the completion
        // icons and text.
        if (incidencia.getAssignedToMySelf() && (incidencia.getActualState() == Constants.COMPLAINTS_STATE_IN_PROGRESS || incidencia.getActualState() == Constants.COMPLAINTS_SHOPPPING_STATE_IN_PROGRESS)) {

            State state;

            if (incidencia.getIdCategory() == Constants.CATEGORY_COMPRA || incidencia.getIdCategory() == Constants.CATEGORY_TIQUET) {
                state = new Select().from(State.class).where("idState = ?", Constants.COMPLAINTS_SHOPPPING_STATE_COMPLETED).executeSingle();
            } else {
                state = new Select().from(State.class).where("idState = ?", Constants.COMPLAINTS_STATE_COMPLETED).executeSingle();
            }

            actionButton.findViewById(R.id.bg_action_button).setBackgroundColor(Color.parseColor(state.getColor()));
            actionButton.setVisibility(View.VISIBLE);
            incidenciaContainer.setPadding(incidenciaContainer.getPaddingLeft(), incidenciaContainer.getPaddingTop(), incidenciaContainer.getPaddingRight(), ImageUtils.convertPixelsToDp(90, this));
            ((ImageView) actionButton.findViewById(R.id.icon_left_action_button)).setImageResource(R.drawable.ic_completar);
            ((TextView) actionButton.findViewById(R.id.text_action_button)).setText(getString(R.string.incidencia_action_resolver));
            ((ImageView) actionButton.findViewById(R.id.icon_right_action_button)).setImageResource(R.drawable.ic_completar);

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // CompleteIncidencia gets the incident id; its RESULT_OK is handled in
                    // onActivityResult.
                    Intent s = new Intent(IncidenciaDetail.this, CompleteIncidencia.class);
                    s.putExtra(Constants.EXTRA_INCIDENCIA_ID, idIncidencia);
                    // The request code must match the completion branch in onActivityResult.
                    startActivityForResult(s, Constants.REQUEST_CODE_COMPLETE_INCIDENCIA);
                }
            });
        }
    }

    /**
     * Maps an image position constant to a top slot; any other value falls back to the first slot.
     */
    private ImageView positionImageView(int i) {
        switch (i) {
            case Constants.FIRST_IMAGE_POSITION:
                return mediaImage1;
            case Constants.SECOND_IMAGE_POSITION:
                return mediaImage2;
            case Constants.THIRD_IMAGE_POSITION:
                return mediaImage3;
            case Constants.FOURTH_IMAGE_POSITION:
                return mediaImage4;
        }
        return mediaImage1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The edit menu is offered only for incidents the user created. incidencia is null-checked
        // because it is assigned in loadData.
        if (incidencia != null && incidencia.getCreatedByMySelf()) {
            getMenuInflater().inflate(R.menu.detail_incidencia_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow finishes this screen.
            case android.R.id.home: {
                finish();
                break;
            }
            case R.id.edit_advice: {
                // The edit screen gets the incident id; a RESULT_OK from it triggers a reload in
                // onActivityResult.
                Intent i = new Intent(this, EditIncidencia.class);
                i.putExtra(Constants.EXTRA_INCIDENCIA_ID, incidencia.getIdIncidencia());
                // The request code must match the edit branch in onActivityResult.
                startActivityForResult(i, Constants.REQUEST_CODE_EDIT_INCIDENCIA);
                break;
            }
        }
        // Both handled cases still return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    private void setToolbar() {
        toolbar = findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(String.format(getString(R.string.detail_incidencia_toolbar_title), String.valueOf(idIncidencia)));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success from the complete screen: show a toast, rebuild through loadData, and pass
        // RESULT_OK on to this screen's caller. Other result codes change nothing.
        if (requestCode == Constants.REQUEST_CODE_COMPLETE_INCIDENCIA && resultCode == RESULT_OK) {
            Toast.makeText(this, getString(R.string.incidencia_completada_msg), Toast.LENGTH_LONG).show();
            loadData();
            setResult(RESULT_OK);
        }
        // The same flow applies for the edit screen, with its own message.
        if (requestCode == Constants.REQUEST_CODE_EDIT_INCIDENCIA && resultCode == RESULT_OK) {
            Toast.makeText(this, getString(R.string.incidencia_editada_msg), Toast.LENGTH_LONG).show();
            loadData();
            setResult(RESULT_OK);
        }
    }
}
