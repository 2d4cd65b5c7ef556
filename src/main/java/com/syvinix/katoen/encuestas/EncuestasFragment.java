/*
 * Lists all surveys: the cached database copy is shown at once, then a server fetch runs behind
 * the pull-to-refresh spinner. Each successful reply is parsed into surveys with their questions
 * and answers. Those surveys replace the whole database and are handed to the adapter. The
 * fragment also acts as the adapter's send listener: it posts one survey's answers and treats the
 * server's reply, a full survey list, the same way.
 */
package com.syvinix.katoen.encuestas;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvinix.katoen.MainActivity;
import com.syvinix.katoen.R;
import com.syvinix.katoen.models.DatabaseHelper;
import com.syvinix.katoen.models.Encuesta;
import com.syvinix.katoen.models.Pregunta;
import com.syvinix.katoen.models.Respuesta;
import com.syvinix.katoen.requests.WSConnect;
import com.syvinix.katoen.utils.Constants;
import com.syvinix.katoen.utils.SpacesItemDecorationCards;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EncuestasFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ListEncuestasAdapter.SendEncuestaListener {

    /**
     * Set in onCreate by casting the host activity, so the fragment must live in MainActivity; it
     * serves as context for requests, toasts and the layout manager.
     */
    private MainActivity mainActivity;
    private LinearLayoutManager rvLayoutManager;
    private ListEncuestasAdapter mAdapter;
    private SwipeRefreshLayout swipe;
    private RecyclerView rv;
    private List<Encuesta> dataList;

    public static EncuestasFragment getInstance() {
        return new EncuestasFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainActivity = (MainActivity) getActivity();
        dataList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.encuestas_fragment, container, false);

        // setContentLayout must run first because setDataLayout needs rv, and setData below needs
        // the adapter setDataLayout creates.
        setContentLayout(view);
        setDataLayout();

        // Cached surveys fill the list before the network call, so the screen is not empty while
        // refreshData runs.
        dataList = DatabaseHelper.getAllEncuestas();
        mAdapter.setData(dataList);

        refreshData();

        return view;

    }

    private void setContentLayout(View v) {
        rv = v.findViewById(R.id.rv_encuestas);
        rvLayoutManager = new LinearLayoutManager(mainActivity);
        rv.setLayoutManager(rvLayoutManager);
        rv.addItemDecoration(new SpacesItemDecorationCards(11, 4));

        swipe = v.findViewById(R.id.swipe_container);
        swipe.setOnRefreshListener(this);
        swipe.setEnabled(true);
        swipe.setColorSchemeResources(R.color.colorPrimary);
    }

    private void setDataLayout() {
        mAdapter = new ListEncuestasAdapter(mainActivity, dataList, this);
        rv.setAdapter(mAdapter);
    }

    private void refreshData() {
        swipe.setRefreshing(true);
        WSConnect.getPolls(mainActivity, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // A reply flagged as error changes nothing and shows no message; the finally
                    // block still stops the spinner.
                    if (!response.getBoolean("error")) {
                        parseData(response);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                } finally {
                    stopRefreshing();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mainActivity, mainActivity.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                stopRefreshing();
            }
        });
    }

    /**
     * Builds surveys from the "result" array, attaching each question's answers. A chosen text
     * answer gets the text the user stored. The database is then replaced with this list and the
     * adapter is given it.
     */
    private void parseData(JSONObject jsonObject) throws JSONException {
        List<Encuesta> encuestas = new ArrayList<>();
        JSONArray result = jsonObject.getJSONArray("result");
        for (int i = 0; i < result.length(); i++) {
            JSONObject encuestaJson = result.getJSONObject(i);
            Encuesta encuesta = new Encuesta(encuestaJson);
            JSONArray questionsJsonArray = encuestaJson.getJSONArray("questions");
            for (int j = 0; j < questionsJsonArray.length(); j++) {
                Pregunta pregunta = new Pregunta(questionsJsonArray.getJSONObject(j));
                JSONArray polls_questions_user_answers = questionsJsonArray.getJSONObject(j).getJSONArray("polls_questions_user_answers");
                JSONObject polls_questions_user_answer_answer = null;
                try {
                    // Throws when the user has no stored answer (empty array or missing key);
                    // caught and left null so no text is set.
                    polls_questions_user_answer_answer = polls_questions_user_answers.getJSONObject(0).getJSONObject("poll_question_user_answer_answer");
                } catch (Exception e) {
                }
                JSONArray questionsAnswers = questionsJsonArray.getJSONObject(j).getJSONArray("answers");
                for (int k = 0; k < questionsAnswers.length(); k++) {
                    Respuesta respuesta = new Respuesta(questionsAnswers.getJSONObject(k));
                    if (respuesta.isEscogida() && respuesta.getType() == Constants.RESPUESTA_TYPE_TEXT && polls_questions_user_answer_answer != null)
                        respuesta.setText(polls_questions_user_answer_answer.getString("text") );
                    pregunta.addAnswer(respuesta);
                }
                encuesta.addQuestion(pregunta);
            }
            encuestas.add(encuesta);
        }

        // Wipe then insert, so surveys absent from the reply disappear from the local store.
        DatabaseHelper.deleteAllEncuestas();
        DatabaseHelper.insertEncuestas(encuestas);

        mAdapter.setData(encuestas);
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    @Override
    public void enviaEncuesta(Encuesta encuesta) {
        // Invoked from the adapter; no spinner is started here, yet a normal response still calls
        // stopRefreshing in its finally block.
        WSConnect.sendPollAnswer(mainActivity, encuesta, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    if (!response.getBoolean("error")) {
                        Toast.makeText(mainActivity, mainActivity.getString(R.string.txt_done_encuesta), Toast.LENGTH_SHORT).show();
                        parseData(response);
                    } else {
                        JSONArray errorDetail = response.getJSONArray("errorDetail");
                        if (errorDetail.length() > 0) {
                            String detail = errorDetail.getString(0);
                            Toast.makeText(mainActivity, detail, Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                } finally {
                    stopRefreshing();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // networkResponse is null when no HTTP reply arrived; the resulting exception
                    // is caught and only the raw body of a real reply is logged.
                    String responseBody = new String( error.networkResponse.data, "UTF-8" );
                    Log.v("KATOEN", responseBody);
                } catch (Exception e) {
                }
                error.printStackTrace();
                Toast.makeText(mainActivity, mainActivity.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void stopRefreshing() {
        swipe.setRefreshing(false);
    }
}
