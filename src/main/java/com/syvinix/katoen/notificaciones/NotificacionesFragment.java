package com.syvinix.katoen.notificaciones;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.Select;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvinix.katoen.R;
import com.syvinix.katoen.models.DatabaseHelper;
import com.syvinix.katoen.models.Notificacion;
import com.syvinix.katoen.requests.WSConnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The news, five a page: the stored ones at once, then page 1 from the server in their place; the
 * next page is fetched when the loading row comes into view, until the server has no more. A
 * refresh starts again from page 1.
 */
public class NotificacionesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager layoutManager;
    private ListNotificacionesAdapter mAdapter;
    private int currentPage;
    private boolean hasNextPage = true;
    private boolean loading;

    public static NotificacionesFragment getInstance() {
        return new NotificacionesFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notificaciones_fragment, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = view.findViewById(R.id.rv_notificaciones);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        List<Notificacion> stored = new Select().from(Notificacion.class).execute();
        mAdapter = new ListNotificacionesAdapter(getActivity(), stored);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (!loading && hasNextPage && currentPage > 0
                        && layoutManager.findLastVisibleItemPosition() >= mAdapter.getItemCount() - 1) {
                    getNews(currentPage + 1);
                }
            }
        });
        getNews(1);
        return view;
    }

    @Override
    public void onRefresh() {
        getNews(1);
    }

    private void getNews(final int page) {
        loading = true;
        swipeRefreshLayout.setRefreshing(true);
        WSConnect.getNews(getActivity(), page, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loading = false;
                swipeRefreshLayout.setRefreshing(false);
                try {
                    if (response.getBoolean("error")) {
                        return;
                    }
                    JSONObject result = response.getJSONObject("result");
                    JSONArray data = result.getJSONArray("data");
                    List<Notificacion> news = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        news.add(new Notificacion(data.getJSONObject(i)));
                    }
                    hasNextPage = result.getInt("current_page") < result.getInt("last_page");
                    if (page == 1) {
                        DatabaseHelper.deleteAllNotificaciones();
                        DatabaseHelper.insertNotifiaciones(news);
                        mAdapter.setData(news, hasNextPage);
                    } else {
                        DatabaseHelper.insertNotifiaciones(news);
                        mAdapter.addData(news, hasNextPage);
                    }
                    currentPage = page;
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                if (isAdded()) {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
