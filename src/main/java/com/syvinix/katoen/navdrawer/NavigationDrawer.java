/*
 * Fragment that shows the drawer menu as a RecyclerView whose width depends on the screen's
 * physical diagonal. getInstance stores the items and the selection listener in static fields, and
 * onCreateView later hands them to a new NavigationDrawerAdapter. setItemChanged finds an item by
 * title and asks the adapter to highlight it, so it needs onCreateView to have run first and set
 * the adapter. Because the fields are static, every instance shares them and the last getInstance
 * call wins.
 */
package com.syvinix.katoen.navdrawer;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvinix.katoen.MainActivity;
import com.syvinix.katoen.R;

import java.util.List;

public class NavigationDrawer extends Fragment {

    /**
     * Static, so the data is still present when the system recreates the fragment without calling
     * getInstance.
     */
    private static List<NavigationDrawerItem> datos;
    private static MainActivity.NavigationDrawerSelect listener;
    private NavigationDrawerAdapter adapter;
    private LinearLayout mDrawerLinearLayout;
    private RecyclerView mDrawerList;

    public NavigationDrawer() {
    }

    private void setDatos(List<NavigationDrawerItem> datos) {
        NavigationDrawer.datos = datos;
    }

    private void setListener(MainActivity.NavigationDrawerSelect listener) {
        NavigationDrawer.listener = listener;
    }

    public static NavigationDrawer getInstance(List<NavigationDrawerItem> datos, MainActivity.NavigationDrawerSelect listener) {
        //Este metodo se crea para pasar los parametros al adaptador solo al crearlo.
        NavigationDrawer fragment = new NavigationDrawer();
        fragment.setDatos(datos);
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.navigation_drawer, container, false);
        mDrawerLinearLayout = view.findViewById(R.id.lay_nav_draw);
        //DETALLES LISTA
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Height in inches is pixels divided by dots per inch. For example 1920 px at 400 dpi
        // gives 4.8.
        float ht = metrics.heightPixels / metrics.ydpi;
        float wt = metrics.widthPixels / metrics.xdpi;
        // The diagonal comes from Pythagoras. For example 4.8 and 2.7 inches give sqrt(23.04 +
        // 7.29) ≈ 5.51, which is below 6.5 and so takes the 80% branch.
        double inches = Math.sqrt(wt * wt + ht * ht);

        ViewGroup.LayoutParams params = mDrawerLinearLayout.getLayoutParams();
        /**
         * Se distribuye el tamaño dependiendo del tamaño de dispositivo
         */
        if (inches >= 6.5) {
            // Large screens give the drawer half the width, for example 800 px on a screen 1600 px
            // wide.
            params.width = (int) (metrics.widthPixels * 0.5);
        } else {
            // Smaller screens give the drawer 80% of the width, for example 864 px on a screen
            // 1080 px wide.
            params.width = (int) (metrics.widthPixels * 0.80);
        }

        /**
         * Crea un nuevo adaptador a partir de la lista de datos que se
         * le pasó como parametro
         */
        mDrawerList = view.findViewById(R.id.recycler_drawer);
        adapter = new NavigationDrawerAdapter(getActivity(), datos, listener);
        /**
         * El layoutManager necesario cuando se utiliza un RecyclerView
         * para crear vista
         */
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mDrawerList.setLayoutManager(layoutManager);
        mDrawerList.setAdapter(adapter);

        return view;
    }

    public void setItemChanged(String title) {
        for (NavigationDrawerItem item : datos) {
            // The match ignores case and stops at the first hit. A title with no match leaves the
            // highlight where it was.
            if (item.getTitulo().equalsIgnoreCase(title)) {
                // The item's id goes to the adapter as a row position, so ids must equal the
                // items' list positions for the right row to light up.
                adapter.itemSelected(item.getId());
                break;
            }
        }
    }
}
