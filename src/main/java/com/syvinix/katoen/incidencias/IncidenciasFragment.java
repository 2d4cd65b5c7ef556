/*
 * Shows the complaints stored in the local database, refreshes them from a web service and
 * animates a floating button that opens the screen for creating a complaint. onCreate starts a
 * download of the lookup lists (zones, terminals, categories, states, business entities and
 * business units) and replaces them in one database transaction. onCreateView builds the list and
 * the three filter tabs, then fetches the complaints, which are stored and read back through
 * showData. filterList is the shared state: each tab sets it, and showData uses it both to restyle
 * the tabs and to query the database. Returning from the create, assign or complete screens starts
 * a new fetch.
 */
package com.syvinix.katoen.incidencias;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.ActiveAndroid;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.syvinix.katoen.MainActivity;
import com.syvinix.katoen.R;
import com.syvinix.katoen.models.BusinessEntity;
import com.syvinix.katoen.models.BusinessUnit;
import com.syvinix.katoen.models.DatabaseHelper;
import com.syvinix.katoen.models.Incidencia;
import com.syvinix.katoen.models.IncidenciaCategory;
import com.syvinix.katoen.models.IncidenciaPuntoEntrega;
import com.syvinix.katoen.models.IncidenciaTerminal;
import com.syvinix.katoen.models.IncidenciaZone;
import com.syvinix.katoen.models.State;
import com.syvinix.katoen.models.Terminal_Zone;
import com.syvinix.katoen.requests.WSConnect;
import com.syvinix.katoen.utils.Constants;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidenciasFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private MainActivity mainActivity;
    /**
     * Holds one of the three filter constants and starts as all complaints in onCreate. showData
     * passes it to the database query, and refreshFilterTabsStyle compares it with each tab.
     */
    private int filterList;
    private LinearLayout filterAll, filterMyIncidencias, filterIncidenciasToMe;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Each showData call replaces this with a fresh query result. The list created in onCreateView
     * is only the adapter's first, empty content.
     */
    private List<Incidencia> mData;
    private ListIncidenciasAdapter mAdapter;
    private FloatingActionButton fab;
    /**
     * Loaded in onResume only on API 21 and up. The animations that use it are started only on
     * those versions too.
     */
    private Interpolator interpolador;
    /**
     * These two listeners hand the pulse back and forth. animateFab3 grows the button and passes
     * control to repeat1listener. That listener shrinks it and passes control to repeat2listener,
     * which calls animateFab3 again.
     */
    Repeat1AnimatorListener repeat1listener;
    Repeat2AnimatorListener repeat2listener;

    public static IncidenciasFragment getInstance() {
        return new IncidenciasFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the host activity is a MainActivity; any other host makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity) getActivity();
        filterList = Constants.FILTER_ALL_INCIDENCIAS;
        // Runs once for each fragment creation, before any view exists. Its reply arrives later
        // through the Volley callbacks.
        downloadSelectsComplaints();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.incidencias_fragment, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setEnabled(true);
        RecyclerView lv_incidencias = view.findViewById(R.id.lv_incidencias);
        lv_incidencias.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list starts empty and is filled from the database once getComplaints gets a reply or
        // a failure.
        mData = new ArrayList<>();
        mAdapter = new ListIncidenciasAdapter(getActivity(), mData);
        lv_incidencias.setAdapter(mAdapter);
        fab = view.findViewById(R.id.fab);

        filterAll = view.findViewById(R.id.filter_allIncidencias);
        // Each tab only changes filterList and reads the stored complaints again. No network
        // request is made.
        filterAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterList = Constants.FILTER_ALL_INCIDENCIAS;
                showData();
            }
        });
        filterMyIncidencias = view.findViewById(R.id.filter_myIncidencias);
        filterMyIncidencias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterList = Constants.FILTER_MY_INCIDENCIAS;
                showData();
            }
        });
        filterIncidenciasToMe = view.findViewById(R.id.filter_incidenciasToMe);
        filterIncidenciasToMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterList = Constants.FILTER_INCIDENCIAS_TO_ME;
                showData();
            }
        });
        // Runs before any data is shown, so the first alpha values already match the default
        // filter set in onCreate.
        refreshFilterTabsStyle();

        // Every new view starts a fetch, so a view rebuilt from the back stack reloads as well.
        getComplaints();

        return view;
    }

    /**
     * Turns the spinner on, then asks the service for every complaint from a worker thread. When
     * the error flag is false, the stored complaints are replaced and the list is redrawn. When
     * the flag is true, only the spinner stops and the old rows stay. On a parse or network
     * failure the list is rebuilt from the stored rows and a server error message appears.
     */
    private void getComplaints() {
        swipeRefreshLayout.setRefreshing(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                WSConnect.getComplaints(mainActivity, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing error key also throws JSONException and ends in the catch
                            // block below.
                            if (!response.getBoolean("error")) {

                                List<Incidencia> incidencias = new ArrayList<>();
                                JSONArray results = response.getJSONArray("result");
                                // A result array of three objects gives three Incidencia objects,
                                // built in array order.
                                for (int i = 0; i < results.length(); i++) {
                                    incidencias.add(new Incidencia(results.getJSONObject(i)));
                                }

                                // The table is cleared only once every entry has parsed. If one
                                // throws, the catch block reloads the list from the stored rows.
                                DatabaseHelper.deleteAllComplaints();

                                DatabaseHelper.insertAllIncidencias(incidencias);

                                //Segun el tab donde estés, se cargan las incidencias a un array u otro

                                showData();
                            }
                            // Reached for both flag values, so a reply carrying error true still
                            // stops the spinner.
                            stopRefreshing();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            stopRefreshing();
                            showData();
                            Toast.makeText(mainActivity, mainActivity.getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The whole handler is wrapped, so any exception thrown here is dropped,
                        // including one from getString if the fragment is no longer attached.
                        try {
                            error.printStackTrace();
                            stopRefreshing();
                            showData();
                            Toast.makeText(mainActivity, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        } catch (Exception e) { }
                    }
                });
            }
        }).start();
    }

    /**
     * Restyles the tabs, then hands the adapter the stored complaints that match filterList.
     * Whichever tab was chosen last decides which rows appear, whether the call comes from a
     * fetch, a failure, a tab click or the lookup download.
     */
    private void showData() {
        refreshFilterTabsStyle();

        mData = DatabaseHelper.getAllIncidencias(filterList);
        mAdapter.setData(mData);
    }

    /**
     * The tab equal to filterList gets alpha 1 and the other two get 0.5. For example, with
     * FILTER_MY_INCIDENCIAS, filterMyIncidencias becomes opaque while filterAll and
     * filterIncidenciasToMe are dimmed.
     */
    private void refreshFilterTabsStyle() {
        filterAll.setAlpha((filterList == Constants.FILTER_ALL_INCIDENCIAS) ? 1 : 0.5f);
        filterMyIncidencias.setAlpha((filterList == Constants.FILTER_MY_INCIDENCIAS) ? 1 : 0.5f);
        filterIncidenciasToMe.setAlpha((filterList == Constants.FILTER_INCIDENCIAS_TO_ME) ? 1 : 0.5f);
    }

    /**
     * Fetches the lookup lists that complaints refer to and rewrites them in the database. Zones
     * are stored first. Then, for each terminal, its zone links and delivery points are stored.
     * The terminals, categories, states, business entities and business units follow.
     */
    private void downloadSelectsComplaints() {
        WSConnect.getSelectsComplaints(mainActivity, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // One transaction: an entry that fails to parse leaves the stored data as it was.
                ActiveAndroid.beginTransaction();
                try {
                    // When the flag is true nothing is deleted or inserted. The transaction is
                    // then ended without being marked successful.
                    if (!response.getBoolean("error")) {
                        DatabaseHelper.deleteAllSelectsComplaints();
                        JSONObject result = response.getJSONObject("result");
                        List<IncidenciaZone> zones = new ArrayList<>();
                        JSONArray json_zones = result.getJSONArray("zones");
                        for (int i = 0; i < json_zones.length(); i++) {
                            zones.add(new IncidenciaZone(json_zones.getJSONObject(i)));
                        }
                        DatabaseHelper.insertAllIncidenciaZones(zones);

                        List<IncidenciaTerminal> terminals = new ArrayList<>();
                        JSONArray json_terminals = result.getJSONArray("terminals");
                        for (int i = 0; i < json_terminals.length(); i++) {
                            terminals.add(new IncidenciaTerminal(json_terminals.getJSONObject(i)));

                            List<Terminal_Zone> terminal_zones = new ArrayList<>();
                            // Each terminal object must carry both a zones array and a
                            // delivery_points array, or getJSONArray throws and the whole download
                            // is dropped.
                            JSONArray json_terminal_zones = json_terminals.getJSONObject(i).getJSONArray("zones");
                            for (int j = 0; j < json_terminal_zones.length(); j++) {
                                // Each link is built from the nested pivot object of the zone
                                // entry, not from the zone entry itself.
                                terminal_zones.add(new Terminal_Zone(json_terminal_zones.getJSONObject(j).getJSONObject("pivot")));
                            }
                            DatabaseHelper.insertAll_Terminal_Zone_Rel(terminal_zones);

                            List<IncidenciaPuntoEntrega> puntos_entrega = new ArrayList<>();
                            JSONArray json_puntos_entrega = json_terminals.getJSONObject(i).getJSONArray("delivery_points");
                            for (int j = 0; j < json_puntos_entrega.length(); j++) {
                                // Each delivery point also receives the id of the terminal it is
                                // nested in, read from that same terminal object.
                                puntos_entrega.add(new IncidenciaPuntoEntrega(json_puntos_entrega.getJSONObject(j), json_terminals.getJSONObject(i).getInt("id")));
                            }
                            DatabaseHelper.insertAllPuntosEntrega(puntos_entrega);
                        }
                        // Terminals are inserted only after every terminal has been parsed.
                        DatabaseHelper.insertAllIncidenciaTerminals(terminals);

                        List<IncidenciaCategory> categories = new ArrayList<>();
                        JSONArray json_categories = result.getJSONArray("categories");
                        for (int i = 0; i < json_categories.length(); i++) {
                            categories.add(new IncidenciaCategory(json_categories.getJSONObject(i)));
                        }
                        DatabaseHelper.insertAllIncidenciaCategories(categories);

                        DatabaseHelper.deleteAllStates();
                        List<State> states = new ArrayList<>();
                        JSONArray json_states = result.getJSONArray("states");
                        for (int i = 0; i < json_states.length(); i++) {
                            states.add(new State(json_states.getJSONObject(i)));
                        }
                        DatabaseHelper.insertAllStates(states);

                        DatabaseHelper.deleteAllBusinessEntities();
                        List<BusinessEntity> businessEntities = new ArrayList<>();
                        JSONArray json_businessEntities = result.getJSONArray("businessEntities");
                        for (int i = 0; i < json_businessEntities.length(); i++) {
                            businessEntities.add(new BusinessEntity(json_businessEntities.getJSONObject(i)));
                        }
                        DatabaseHelper.insertAllBusinessEntities(businessEntities);

                        DatabaseHelper.deleteAllBusinessUnits();
                        List<BusinessUnit> businessUnits = new ArrayList<>();
                        JSONArray json_businessUnits = result.getJSONArray("businessUnits");
                        for (int i = 0; i < json_businessUnits.length(); i++) {
                            businessUnits.add(new BusinessUnit(json_businessUnits.getJSONObject(i)));
                        }
                        DatabaseHelper.insertAllBusinessUnits(businessUnits);

                        // Marked only after the last insert. Any JSONException thrown earlier
                        // skips this call, so endTransaction discards every delete and insert made
                        // above.
                        ActiveAndroid.setTransactionSuccessful();
                        // The complaints may have been shown before their names were stored.
                        showData();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including error true and parse failures, so the
                    // transaction begun above is always closed.
                    ActiveAndroid.endTransaction();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure that carries no server response has no body to log.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    // The body is decoded as UTF-8 and logged with the app name as the tag.
                    String jsonError = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                    Log.d(mainActivity.getString(R.string.app_name), jsonError);
                }
                error.printStackTrace();
            }
        });
    }

    public void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        getComplaints();
    }

    /**
     * Animate fab
     */

    @Override
    public void onResume() {
        // Hides the button and restores its plus icon, because a click clears the image. After 300
        // ms on a worker thread, it shows the button on the UI thread and installs the click
        // handler. On API 21 and up it also starts the entry animation.
        super.onResume();
        fab.hide();
        fab.setImageResource(R.drawable.ic_add);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt during this pause skips showing the button and everything that
                    // follows.
                    Thread.sleep(300);
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fab.show();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                interpolador = AnimationUtils.loadInterpolator(mainActivity, android.R.interpolator.fast_out_slow_in);
                            }

                            fab.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // On API 21 and up, a click clears the icon, sets scale and
                                    // alpha to 1 at once, and lets animateFab2 enlarge the button.
                                    // Older versions only show a message.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        fab.setImageBitmap(null);

                                        fab.animate()
                                                .scaleX(1)
                                                .scaleY(1)
                                                .alpha(1)
                                                .setInterpolator(interpolador)
                                                .setDuration(0)
                                                .setStartDelay(0);

                                        animateFab2(interpolador);

                                    }
                                    else {
                                        Toast.makeText(mainActivity, "Crear nueva Incidencia", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // The listeners must exist before animateFab, because its final
                                // step reaches animateFab3, which uses repeat1listener.
                                repeat1listener = new Repeat1AnimatorListener();
                                repeat2listener = new Repeat2AnimatorListener();
                                animateFab(interpolador);
                            }

                        }
                    });
                } catch (InterruptedException e) {}
            }
        }).start();
    }

    /**
     * Snaps the button to scale 0 and alpha 0. When that ends, it spins the button 180 degrees
     * while bringing scale and alpha back to 1 over 750 ms, then starts the pulse in animateFab3.
     */
    private void animateFab(final Interpolator interpolador) {
        fab.animate().scaleX(0)
                .scaleY(0)
                .alpha(0)
                .setInterpolator(interpolador)
                .setDuration(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        fab.animate().rotation(180)
                                .alpha(1)
                                .scaleX(1)
                                .scaleY(1)
                                .setInterpolator(interpolador)
                                .setDuration(750)
                                .setStartDelay(0)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) { }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        animateFab3(interpolador);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) { }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) { }
                                });
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                });
    }

    /**
     * Scales the button thirty times over 400 ms. StartActivityAnimatorListener recognises this
     * step by its 400 ms duration and opens the create screen.
     */
    private void animateFab2(Interpolator interpolator) {
        fab.animate().scaleX(30)
                .scaleY(30)
                .setInterpolator(interpolator)
                .setDuration(400)
                .setListener(new StartActivityAnimatorListener(mainActivity));
    }

    /**
     * Grows the button to 1.1 over 800 ms. repeat1listener then shrinks it back to 1 over another
     * 800 ms and repeat2listener calls this again, so one full pulse takes 1600 ms.
     */
    private void animateFab3(Interpolator interpolator) {
        fab.animate().scaleX(1.1F)
                .scaleY(1.1F)
                .setInterpolator(interpolator)
                .setDuration(800)
                .setListener(repeat1listener);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // CreateIncidencia is launched with REQUEST_CODE_CREATED_INCIDENCIA; only a sent one
        // answers OK. The intent is not read.
        if (requestCode == Constants.REQUEST_CODE_CREATED_INCIDENCIA && resultCode == Activity.RESULT_OK) {
            // A cancelled create fails the check above and leaves the list as it is.
            Toast.makeText(mainActivity, "Incidencia enviada correctamente", Toast.LENGTH_LONG).show();
            getComplaints();
        }

        // Returns from the detail and complete screens reload the list without a message.
        if (requestCode == Constants.REQUEST_CODE_ASSIGNED_INCIDENCIA || requestCode == Constants.REQUEST_CODE_COMPLETE_INCIDENCIA) {
           // These two reload for any result code, a cancel included.
           getComplaints();
        }

    }

    /**
     * Opens the create screen when the 400 ms growth from animateFab2 ends, then hides the button
     * 400 ms later.
     */
    public class StartActivityAnimatorListener implements Animator.AnimatorListener {
        private MainActivity mainActivity;
        public StartActivityAnimatorListener(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        public void onAnimationStart(Animator animation) { }

        @Override
        public void onAnimationEnd(Animator animation) {

            // Only an animation lasting 400 ms opens the screen. An end from an animation of any
            // other duration does nothing.
            if (animation.getDuration() == 400) {
                Intent intent = new Intent(mainActivity, CreateIncidencia.class);
                // Uses the request code that onActivityResult checks for a created complaint.
                mainActivity.startActivityForResult(intent, Constants.REQUEST_CODE_CREATED_INCIDENCIA);
                mainActivity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);

                // new Handler() binds to the thread running this callback, which for view
                // animations is the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // onResume later brings the button back at normal size through animateFab.
                        fab.hide();
                    }
                }, 400);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) { }

        @Override
        public void onAnimationRepeat(Animator animation) { }
    }

    /**
     * Second half of the pulse: after the growth to 1.1 ends, shrinks the button back to 1 over
     * 800 ms and passes control to repeat2listener.
     */
    private class Repeat1AnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {}

        @Override
        public void onAnimationEnd(Animator animation) {
            fab.animate().scaleX(1)
                    .scaleY(1)
                    .setInterpolator(interpolador)
                    .setDuration(800)
                    .setListener(repeat2listener);
        }

        @Override
        public void onAnimationCancel(Animator animation) {}

        @Override
        public void onAnimationRepeat(Animator animation) {}
    }

    /**
     * Closes the loop by starting animateFab3 again, so the pulse has no stop condition of its
     * own.
     */
    private class Repeat2AnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {}

        @Override
        public void onAnimationEnd(Animator animation) {
            animateFab3(interpolador);
        }

        @Override
        public void onAnimationCancel(Animator animation) {}

        @Override
        public void onAnimationRepeat(Animator animation) {}
    }
}
