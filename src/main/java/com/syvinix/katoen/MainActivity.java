/*
 * Hosts the app's main screens. It loads the stored User and, when the user type is missing,
 * fetches it from the server before building the toolbar, the navigation drawer and the first
 * screen in the container. Drawer choices and notification extras both swap fragments in the
 * container, and the shared tag field serves as the fragment tag, the back stack name and the
 * drawer highlight key. The back stack listener keeps tag and fragment in step with the top entry
 * and finishes the activity once the stack empties. On startup it also sends the push registration
 * ID once, asks for notification permission and refreshes the cached Content rows.
 */
package com.syvinix.katoen;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvinix.katoen.about.About;
import com.syvinix.katoen.calendar.CalendarFragment;
import com.syvinix.katoen.encuestas.EncuestasFragment;
import com.syvinix.katoen.incidencias.IncidenciasFragment;
import com.syvinix.katoen.models.Content;
import com.syvinix.katoen.models.DatabaseHelper;
import com.syvinix.katoen.models.User;
import com.syvinix.katoen.navdrawer.NavigationDrawer;
import com.syvinix.katoen.navdrawer.NavigationDrawerItem;
import com.syvinix.katoen.notificaciones.NotificacionesFragment;
import com.syvinix.katoen.requests.WSConnect;
import com.syvinix.katoen.utils.Constants;
import com.syvinix.katoen.utils.SharedPreferencesHelper;
import com.syvinix.katoen.utils.ViewLoadingHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Actions a drawer item can carry; the listener below maps each one to a screen, or for LOGOUT
     * to a confirmation dialog.
     */
    public enum NavigationDrawerAction {
        INCIDENCIAS,
        ENCUESTAS,
        AGENDA,
        NOTICIAS,
        LOGOUT,
        ABOUT
    }

    private Toolbar toolbar;
    private FragmentManager fragmentManager;
    private Fragment fragment;
    /**
     * Name of the screen now shown. It is the tag of the container fragment, the back stack entry
     * name and the key the drawer highlights, and it must be set before any drawer choice runs,
     * since the listener calls tag.equals on it.
     */
    private String tag;
    private NavigationDrawer navigationDrawer;
    private List<NavigationDrawerItem> data;
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private Handler mHandler = new Handler();
    /**
     * A drawer choice is stored here and posted only when the drawer has closed, so the fragment
     * swap does not run during the closing animation.
     */
    private Runnable mPendingRunnable;
    /**
     * The row loaded in onCreate; its type decides which drawer items are built.
     */
    private User user;

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts; the callback is empty, so a grant or a denial changes nothing
     * here.
     */
    private final ActivityResultLauncher<String[]> postsPermissionsResult = registerForActivityResult(
        new ActivityResultContracts.RequestMultiplePermissions(), result -> {
        });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // executeSingle loads the stored User row; SplashScreen opens this activity only after
        // finding such a row.
        user = new Select().from(User.class).executeSingle();

        // Without a stored type, building the UI waits for the server's answer; otherwise it is
        // built at once.
        if (user.getType() == null) {
            getUserType();
        } else {
            initView();
        }
    }

    /**
     * The order matters. setToolbar runs first because the drawer toggle needs the toolbar,
     * setNavigationDrawer sets the fragmentManager that the screen methods use, and the
     * notification screen is pushed after the initial one so it lands on top.
     */
    private void initView() {
        setToolbar();
        setNavigationDrawer();
        setInitialFragment();
        setFragmentFromNotification();
        sendTokenPush();
        requestPostsPermissions();
        getContents();
    }

    /**
     * Shows a progress overlay while the type is fetched. Every outcome ends in initView followed
     * by hiding the overlay: a good answer, an error flag, unreadable JSON or a network error. So
     * the activity is never left without a UI.
     */
    private void getUserType() {
        final ViewLoadingHandler mViewLoadingHandler = new ViewLoadingHandler(this);
        mViewLoadingHandler.setProgresBarColor(getResources().getColor(R.color.colorPrimary));
        mViewLoadingHandler.show();
        WSConnect.getUserType(
            this,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {
                        final boolean error = response.getBoolean("error");

                        if(!error) {
                            // The integer result is stored as a string and saved, so later
                            // launches skip this request.
                            user.setType(String.valueOf(response.getInt("result")));
                            user.save();
                        }
                        // With the error flag set the UI is still built, with the type unset.
                        initView();
                        mViewLoadingHandler.hide();
                    }  catch (JSONException e) {
                        initView();
                        mViewLoadingHandler.hide();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    initView();
                    mViewLoadingHandler.hide();
                }
            }
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for each item, so no menu selection is consumed here.
        return false;
    }

    /**
     * Installs the toolbar as the action bar, with the home button enabled for the drawer toggle
     * and the default title hidden.
     */
    private void setToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Swaps the container to the given screen under the current tag without adding a back stack
     * entry, so drawer navigation leaves the back stack count unchanged. Callers set tag first so
     * that the drawer highlights the matching item.
     */
    private void replaceFragment(Fragment mFragment) {
        if (mFragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.container, mFragment, tag);
            ft.commit();
            navigationDrawer.setItemChanged(tag);
        }
    }

    private void setNavigationDrawer() {
        // Only a client-type user gets the short menu of three items; any other or unknown type
        // gets all six. In each list the positions run from 0 without gaps.
        if (user != null && user.getType() != null && user.getType().equals(Constants.USER_TYPE_CLIENT)) {
            data = new ArrayList<>();
            data.add(new NavigationDrawerItem(0, "\uf0a1", getString(R.string.menu_incidencias), NavigationDrawerAction.INCIDENCIAS));
            data.add(new NavigationDrawerItem(1, "\uf129", getString(R.string.menu_about), NavigationDrawerAction.ABOUT));
            data.add(new NavigationDrawerItem(2, "\uf007", getString(R.string.menu_logout), NavigationDrawerAction.LOGOUT));


        } else {
            data = new ArrayList<>();
            data.add(new NavigationDrawerItem(0, "\uf0a1", getString(R.string.menu_incidencias), NavigationDrawerAction.INCIDENCIAS));
            data.add(new NavigationDrawerItem(1, "\uf681", getString(R.string.menu_encuestas), NavigationDrawerAction.ENCUESTAS));
            data.add(new NavigationDrawerItem(2, "\uf073", getString(R.string.menu_agenda), NavigationDrawerAction.AGENDA));
            data.add(new NavigationDrawerItem(3, "\uf0f3", getString(R.string.menu_noticias), NavigationDrawerAction.NOTICIAS));
            data.add(new NavigationDrawerItem(4, "\uf129", getString(R.string.menu_about), NavigationDrawerAction.ABOUT));
            data.add(new NavigationDrawerItem(5, "\uf007", getString(R.string.menu_logout), NavigationDrawerAction.LOGOUT));

        }
        fragmentManager = getSupportFragmentManager();

        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                // Index of the top entry; -1 means the stack is empty.
                int i = fragmentManager.getBackStackEntryCount() - 1;
                if (i >= 0) {
                    // Entry names are the tags given when the entries were added, so the name
                    // finds both the fragment and the drawer item for the screen now on top.
                    tag = fragmentManager.getBackStackEntryAt(i).getName();
                    fragment = fragmentManager.findFragmentByTag(tag);
                    navigationDrawer.setItemChanged(tag);
                } else {
                    // Popping the last entry ends the activity instead of leaving an empty
                    // container.
                    finish();
                }
            }
        });

        navigationDrawer = NavigationDrawer.getInstance(data, listener);

        // Replace, not add: after a recreation the restored drawer is swapped for this one.
        fragmentManager.beginTransaction().replace(R.id.navigation_drawer_frame, navigationDrawer).commit();

        mDrawer = findViewById(R.id.drawer_layout);
        // Both text resources are the app name, used as the accessibility descriptions for opening
        // and closing the drawer.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View drawerView) {

                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
                // Runs the drawer choice queued by the listener, once, now that the drawer has
                // closed.
                if (mPendingRunnable != null) {
                    mHandler.post(mPendingRunnable);
                    mPendingRunnable = null;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        mDrawer.addDrawerListener(mDrawerToggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Brings the toggle icon in line with the drawer's current open or closed state.
        mDrawerToggle.syncState();
    }

    /**
     * The first screen goes on the back stack, so the stack holds one entry and popping it
     * finishes the activity. After a recreation the restored screen and back stack are kept.
     */
    public void setInitialFragment() {
        Fragment restored = fragmentManager.findFragmentById(R.id.container);
        if (restored != null) {
            fragment = restored;
            tag = restored.getTag();
            return;
        }
        // A fresh start always opens on the incidencias screen, with its menu string as the tag.
        tag = getString(R.string.menu_incidencias);
        fragment = IncidenciasFragment.getInstance();

        if (fragment != null) {
            fragmentManager.
                beginTransaction().
                replace(R.id.container, fragment, tag)
                .addToBackStack(tag)
                .commit();
        }
    }

    public void setFragmentFromNotification() {
        // Until the user type is known there is no screen to replace; initView calls this again.
        if (fragmentManager == null) return;
        try{
            // getInt returns 0 when the extra is absent, and 0 matches no case: nothing is shown.
            int item = getIntent().getExtras().getInt(Constants.EXTRA_SHOW_FRAGMENT);
            switch (item) {
                case Constants.NOTIFICATION_TYPE_COMPLAINTS:
                    tag = getString(R.string.menu_incidencias);
                    fragment = IncidenciasFragment.getInstance();
                    break;
                case Constants.NOTIFICATION_TYPE_NEWS:
                    tag = getString(R.string.menu_noticias);
                    fragment = NotificacionesFragment.getInstance();
                    break;
                case Constants.NOTIFICATION_TYPE_POLLS:
                    tag = getString(R.string.menu_encuestas);
                    fragment = EncuestasFragment.getInstance();
                    break;
                case Constants.NOTIFICATION_TYPE_EVENTS:
                    tag = getString(R.string.menu_agenda);
                    fragment = CalendarFragment.getInstance();
                    break;
                default:
                    return;
            }
            // Removing the extra makes a later onResume call find no screen type, so the same
            // notification screen is not pushed twice.
            getIntent().removeExtra(Constants.EXTRA_SHOW_FRAGMENT);
            if (fragment != null) {
                // Added to the back stack, so back returns to the screen that was showing before,
                // and the back stack listener updates tag and the drawer highlight.
                fragmentManager.
                        beginTransaction().
                        replace(R.id.container, fragment, tag)
                        .addToBackStack(tag)
                        .commit();
            }
        }catch (Exception e){
            Log.v("ERROR KATOEN FRAG",e.getMessage());
        }
    }

    /**
     * Callback through which the drawer fragment reports the action of a tapped item.
     */
    public interface NavigationDrawerSelect {
        void onSelectedElement(NavigationDrawerAction action);
    }

    private NavigationDrawerSelect listener = new NavigationDrawerSelect() {
        @Override
        public void onSelectedElement(final NavigationDrawerAction action) {
            // The choice is only recorded here. onDrawerClosed posts it, and a second choice made
            // before the drawer closes replaces the first.
            mPendingRunnable = new Runnable() {
                @Override
                public void run() {
                    switch (action) {
                        case INCIDENCIAS:
                            // Choosing the screen already shown does nothing, so that screen is
                            // not rebuilt.
                            if (!tag.equals(getString(R.string.menu_incidencias))) {
                                tag = getString(R.string.menu_incidencias);
                                fragment = IncidenciasFragment.getInstance();
                                replaceFragment(fragment);
                            }
                            break;
                        case ENCUESTAS:
                            if (!tag.equals(getString(R.string.menu_encuestas))) {
                                tag = getString(R.string.menu_encuestas);
                                fragment = EncuestasFragment.getInstance();
                                replaceFragment(fragment);
                            }
                            break;
                        case AGENDA:
                            if (!tag.equals(getString(R.string.menu_agenda))) {
                                tag = getString(R.string.menu_agenda);
                                fragment = CalendarFragment.getInstance();
                                replaceFragment(fragment);
                            }
                            break;
                        case NOTICIAS:
                            if (!tag.equals(getString(R.string.menu_noticias))) {
                                tag = getString(R.string.menu_noticias);
                                fragment = NotificacionesFragment.getInstance();
                                replaceFragment(fragment);
                            }
                            break;
                        case LOGOUT:
                            final Activity activity = MainActivity.this;
                            new AlertDialog.Builder(activity)
                                    .setTitle(activity.getResources().getString(R.string.logout_title))
                                    .setMessage(activity.getResources().getString(R.string.logout_message))
                                    .setNegativeButton(activity.getResources().getString(R.string.logout_cancel), null)
                                    .setPositiveButton(activity.getResources().getString(R.string.logout_exit), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {

                                            // Clears the stored user and empties the saved token,
                                            // then restarts at SplashScreen in a cleared task.
                                            // SplashScreen routes to Login when it finds no User
                                            // row.
                                            DatabaseHelper.deleteUser();
                                            SharedPreferencesHelper.saveToken(MainActivity.this,"");

                                            Intent intent = new Intent(MainActivity.this, SplashScreen.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    }).show();
                            break;
                        case ABOUT:
                            if (!tag.equals(getString(R.string.menu_about))) {
                                tag = getString(R.string.menu_about);
                                fragment = About.getInstance();
                                replaceFragment(fragment);
                            }
                            break;
                    }
                }
            };
            // Closing the drawer leads to onDrawerClosed, which posts the recorded runnable.
            mDrawer.closeDrawer(Gravity.START);
        }
    };

    /**
     * Sends the registration ID only when one is stored and not yet marked as sent. Success marks
     * it, so later starts skip the call, while an error flag or a failure leaves it for the next
     * initView.
     */
    public void sendTokenPush(){
        if(!SharedPreferencesHelper.isRegistrationIDSended(this) && !SharedPreferencesHelper.getRegistrationID(this).isEmpty()) {
            WSConnect.sendTokenPush(
                this,
                SharedPreferencesHelper.getRegistrationID(this),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            final boolean error = response.getBoolean("error");
                            if(!error) {
                                SharedPreferencesHelper.setRegistrationIDSended(MainActivity.this, true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
            );
        }
    }

    /**
     * From Android 13 on, asks for POST_NOTIFICATIONS when it is not granted, but not when the
     * system says a rationale should be shown; on older versions nothing is requested.
     */
    private void requestPostsPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    postsPermissionsResult.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two incidencia request codes with RESULT_OK are forwarded, and only to the
        // fragment under the current tag.
        if (requestCode == Constants.REQUEST_CODE_CREATED_INCIDENCIA || requestCode == Constants.REQUEST_CODE_ASSIGNED_INCIDENCIA)  {
            if (resultCode == RESULT_OK) {
                try {
                    Fragment fragment = fragmentManager.findFragmentByTag(tag);
                    if (fragment != null) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches contents on a new thread. On success every stored Content row is deleted and each
     * item of the result array is saved as a new row, so the cache holds the items of the last
     * good answer. An error flag or a failed request keeps the old rows.
     */
    private void getContents() {
        new Thread(
            new Runnable() {
                public void run() {
                    WSConnect.getContents(
                        MainActivity.this,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    final boolean error = response.getBoolean("error");
                                    if(!error) {
                                        new Delete().from(Content.class).execute();
                                        final JSONArray data = response.getJSONArray("result");
                                        for (int i = 0; i < data.length(); i++) {
                                            new Content(data.getJSONObject(i)).save();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                            }
                        }
                    );
                }
            }
        ).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume checks the intent for a notification screen; the extra is removed once
        // handled, so repeated resumes show that screen only once.
        setFragmentFromNotification();
    }
}
