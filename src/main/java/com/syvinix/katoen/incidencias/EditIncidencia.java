/*
 * Extends CreateIncidencia and fills its form from the locally stored Incidencia whose id arrives
 * in the intent. It preselects the spinners and loads up to four media of the complaint's earliest
 * state-history entry into the image slots. It keeps a map from each media URL to its server id.
 * sendComplaint splits the current media into ids to keep and new URIs, then sends the update. On
 * success it replaces the local copy and finishes; on failure it restores the media list.
 */
package com.syvinix.katoen.incidencias;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import com.activeandroid.query.Select;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.syvinix.katoen.R;
import com.syvinix.katoen.models.BusinessEntity;
import com.syvinix.katoen.models.BusinessUnit;
import com.syvinix.katoen.models.DatabaseHelper;
import com.syvinix.katoen.models.Incidencia;
import com.syvinix.katoen.models.IncidenciaCategory;
import com.syvinix.katoen.models.IncidenciaPuntoEntrega;
import com.syvinix.katoen.models.IncidenciaTerminal;
import com.syvinix.katoen.models.IncidenciaZone;
import com.syvinix.katoen.models.StateHistory;
import com.syvinix.katoen.models.StateHistoryMedia;
import com.syvinix.katoen.requests.WSConnect;
import com.syvinix.katoen.utils.Constants;
import com.syvinix.katoen.utils.ViewLoadingHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The creation form filled from a stored complaint of mine. Its stored media sit in the media
 * slots as their URLs, so that removing or replacing a slot drops them; the rest are sent as
 * media_to_keep, and local files as new media.
 */
public class EditIncidencia extends CreateIncidencia {

    /**
     * A test on a spinner item, written as a lambda for select.
     */
    private interface Match {
        boolean test(Object item);
    }

    /**
     * Maps each stored media URL, parsed as a Uri, to its server id. sendComplaint uses it to tell
     * kept media from new media.
     */
    private final Map<Uri, Integer> storedMedia = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras, because getExtras is used without a null check.
        final int idIncidencia = getIntent().getExtras().getInt(Constants.EXTRA_INCIDENCIA_ID);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(
                String.format(getString(R.string.edit_incidencia_toolbar_title), String.valueOf(idIncidencia)));
        // stored is used below without a null check, so the id must exist in the local table.
        final Incidencia stored = new Select().from(Incidencia.class).where("idIncidencia = ?", idIncidencia).executeSingle();
        // Replaces the inherited incidencia, so sendComplaint sends this stored complaint.
        incidencia = stored;

        select(spinnerCategory, item -> ((IncidenciaCategory) item).getIdCategory() == stored.getIdCategory());
        select(spinnerTerminal, item -> ((IncidenciaTerminal) item).getIdTerminal() == stored.getIdTerminal());
        select(spinnerBusinessEntity, item -> ((BusinessEntity) item).getIdEntity() == stored.getIdBusinessEntity());
        select(spinnerBusinessUnit, item -> ((BusinessUnit) item).getIdUnit() == stored.getIdBusinessUnit());
        // The terminal's listener replaces the zone and delivery point lists, so they are chosen
        // after it has run.
        final AdapterView.OnItemSelectedListener terminalListener = spinnerTerminal.getOnItemSelectedListener();
        spinnerTerminal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                terminalListener.onItemSelected(parent, view, position, id);
                select(spinnerZona, item -> ((IncidenciaZone) item).getIdZone() == stored.getIdZone());
                select(spinnerDeliveryPoint, item -> ((IncidenciaPuntoEntrega) item).getIdPuntoEntrega() == stored.getIdDeliveryPoint());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                terminalListener.onNothingSelected(parent);
            }
        });

        descriptionText.setText(stored.getDescription());
        userDetectedText.setText(stored.getUserDetected());
        modelText.setText(stored.getModel());
        typeText.setText(stored.getType());
        marcaText.setText(stored.getMarca());
        proovedorText.setText(stored.getProveedor());
        // A quantity of 0 or less leaves the field empty.
        quantityText.setText(stored.getQuantity() > 0 ? String.valueOf(stored.getQuantity()) : "");
        // For example, a stored price of 12.5 gives 1250. Math.round absorbs floating error: 0.29
        // * 100 is just below 29 and still yields 29.
        if (stored.getPrice() != 0) {
            // The price field reads what is typed as cents.
            price.setText(String.valueOf(Math.round(stored.getPrice() * 100)));
        }
        // performClick runs the button's own click handler, so the inherited urgency state changes
        // just as it would on a tap.
        findViewById(stored.getUrgent() ? R.id.btn_high_urgency : R.id.btn_normal_urgency).performClick();

        // The creation entry (lowest idStateHistory) holds the complaint's own media.
        StateHistory creation = new Select().from(StateHistory.class).where("idComplaint = ?", idIncidencia)
                .orderBy("idStateHistory ASC").executeSingle();
        // Holds one entry per filled slot, in slot order.
        List<Uri> mediaUris = new ArrayList<>();
        if (creation != null) {
            List<StateHistoryMedia> media = new Select().from(StateHistoryMedia.class)
                    .where("idStateHistory = ?", creation.getIdStateHistory()).execute();
            for (StateHistoryMedia item : media) {
                // Only four slots exist. Media after the fourth are neither shown nor put in the
                // map, so they are not among the kept ids.
                if (mediaUris.size() == 4) break;
                Uri uri = Uri.parse(item.getUrl_media());
                storedMedia.put(uri, item.getIdMedia());
                // The slot is picked from the count before the add, so the first item goes to
                // media1.
                Glide.with(this).load(item.getUrl_media()).into(mediaSlot(mediaUris.size()));
                mediaUris.add(uri);
            }
        }
        // Set even when no creation entry exists, so the list is then empty rather than left
        // unchanged.
        incidencia.setMediaUris(mediaUris);
    }

    private ImageView mediaSlot(int position) {
        // Any position above 2 maps to media4.
        return position == 0 ? media1 : position == 1 ? media2 : position == 2 ? media3 : media4;
    }

    /**
     * The first matching item wins. If no item matches, the spinner keeps its current selection.
     */
    private static void select(AppCompatSpinner spinner, Match match) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (match.test(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    @Override
    protected void sendComplaint() {
        // Kept so that the full slot list can be restored if the send fails.
        final List<Uri> shown = incidencia.getMediaUris();
        List<Integer> keep = new ArrayList<>();
        List<Uri> added = new ArrayList<>();
        for (Uri uri : shown) {
            // Null entries are skipped.
            if (uri == null) continue;
            // A URL still shown keeps its id, and a replaced slot's URL is left out. For example,
            // stored A (id 5) and B (id 8), with B replaced by local file C, give keep [5] and
            // added [C].
            if (storedMedia.containsKey(uri)) keep.add(storedMedia.get(uri));
            else added.add(uri);
        }
        // The request carries only the new files; the kept ones go by id in keep.
        incidencia.setMediaUris(added);

        final ViewLoadingHandler mViewLoadingHandler = new ViewLoadingHandler(this);
        mViewLoadingHandler.setProgresBarColor(getResources().getColor(R.color.colorPrimary));
        mViewLoadingHandler.show();
        WSConnect.updateComplaint(this, incidencia, keep, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("error")) {
                        // The local copy is replaced by the server's result rather than patched.
                        DatabaseHelper.deleteComplaint(incidencia.getIdIncidencia());
                        DatabaseHelper.insertIncidenciaRaw(new Incidencia(response.getJSONObject("result")));
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // Restores every slot, so the form can be sent again as it was shown.
                        incidencia.setMediaUris(shown);
                        JSONArray array = response.getJSONArray("errorDetail");
                        if (array.length() > 0) {
                            Toast.makeText(EditIncidencia.this, array.getString(0), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(EditIncidencia.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                } finally {
                    // The finally block hides the loader on every path of this handler, including
                    // a JSON error.
                    mViewLoadingHandler.hide();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                incidencia.setMediaUris(shown);
                Toast.makeText(EditIncidencia.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                mViewLoadingHandler.hide();
            }
        });
    }
}
