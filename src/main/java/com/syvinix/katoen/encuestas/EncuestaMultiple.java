/*
 * Shows the questions of one survey, read from the local database by the id passed in the intent
 * extras, in a card list. The adapter mode and the send menu item both follow the same rule:
 * editable only while the survey is neither sent nor expired. Tapping send copies the adapter's
 * answers into the survey and posts it. On success the server's full survey list is parsed and
 * replaces the database, and the survey is reloaded by id. The list is then rebuilt and the send
 * icon is hidden.
 */
package com.syvinix.katoen.encuestas;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvinix.katoen.R;
import com.syvinix.katoen.models.DatabaseHelper;
import com.syvinix.katoen.models.Encuesta;
import com.syvinix.katoen.models.Pregunta;
import com.syvinix.katoen.models.Respuesta;
import com.syvinix.katoen.requests.WSConnect;
import com.syvinix.katoen.utils.Constants;
import com.syvinix.katoen.utils.SpacesItemDecorationCards;
import com.syvinix.katoen.utils.ViewLoadingHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EncuestaMultiple extends AppCompatActivity {

    /**
     * Kept so parseData can reload the same survey by id after the database has been wiped and
     * refilled.
     */
    private int idEncuesta;
    private Toolbar toolbar;
    private RecyclerView mRecyclerView;
    private ListPreguntasAdapter mAdapter;
    /**
     * Captured in onPrepareOptionsMenu; findItem returns null when the send menu was not inflated
     * (sent or expired survey), hence the null check in parseData.
     */
    private MenuItem menuIcon;

    /**
     * Read once in onCreate and replaced after a successful send; onCreate, setToolbar and the
     * menu callbacks dereference it without a null check, so the id extra must match a stored
     * survey.
     */
    private Encuesta encuesta;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.encuesta_multiple_activity);

        if (getIntent().getExtras() != null) {
            idEncuesta = getIntent().getExtras().getInt(Constants.EXTRA_ENCUESTA_ID);
            encuesta = DatabaseHelper.getEncuesta(idEncuesta);
        }

        // Must run after encuesta is loaded, because the toolbar title comes from the survey.
        setToolbar();

        mRecyclerView = findViewById(R.id.rv_encuestas);
        LinearLayoutManager rvLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(rvLayoutManager);
        mRecyclerView.addItemDecoration(new SpacesItemDecorationCards(11, 4));

        // 0 = answers editable, 1 = read-only (already sent or expired)
        mAdapter = new ListPreguntasAdapter(this, encuesta.getQuestionsList(), !encuesta.isEnviada() && !encuesta.isExpired() ? Constants.ENCUESTA_PENDENT : Constants.ENCUESTA_DONE);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void setToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(encuesta.getTitle());
        }
        ImageView logo = toolbar.findViewById(R.id.logo);
        logo.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Same condition as the adapter mode, so only an editable survey offers the send action.
        if (!encuesta.isEnviada() && !encuesta.isExpired())
            getMenuInflater().inflate(R.menu.multiple_encuesta, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menuIcon = menu.findItem(R.id.menu_send_encuesta);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int i = item.getItemId();
        if (i == android.R.id.home) {
            finish();
        } else if (i == R.id.menu_send_encuesta) {
            // Pulls the current answers out of the adapter first, so edits made in the list are
            // part of what gets sent.
            encuesta.setQuestionsList(mAdapter.getData());
            enviaEncuesta(encuesta);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a loading overlay before the request. The success listener hides it in its finally
     * block, the error listener after its message.
     */
    public void enviaEncuesta(Encuesta encuesta) {
        final ViewLoadingHandler mViewLoadingHandler = new ViewLoadingHandler(this);
        mViewLoadingHandler.setProgresBarColor(getResources().getColor(R.color.colorPrimary));
        mViewLoadingHandler.show();
        WSConnect.sendPollAnswer(this, encuesta, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A true "error" flag means rejection: only the first entry of errorDetail is
                    // shown, and an empty array shows no message.
                    if (!response.getBoolean("error")) {
                        Toast.makeText(EncuestaMultiple.this, getString(R.string.txt_done_encuesta), Toast.LENGTH_SHORT).show();
                        parseData(response);
                    } else {
                        JSONArray errorDetail = response.getJSONArray("errorDetail");
                        if (errorDetail.length() > 0) {
                            String detail = errorDetail.getString(0);
                            Toast.makeText(EncuestaMultiple.this, detail, Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(EncuestaMultiple.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                } finally {
                    // Runs even when parsing throws, so the overlay never stays on screen after a
                    // response.
                    mViewLoadingHandler.hide();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(EncuestaMultiple.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                mViewLoadingHandler.hide();
            }
        });
    }

    /**
     * Rebuilds every survey from the "result" array of the send response, with nested questions
     * and their answers. It then replaces the whole local store and refreshes this screen from it.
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
                    // If the user-answers array is empty or lacks the key, getJSONObject throws;
                    // it is swallowed, leaving null so no free text is copied.
                    polls_questions_user_answer_answer = polls_questions_user_answers.getJSONObject(0).getJSONObject("poll_question_user_answer_answer");
                } catch (Exception e) {
                }
                JSONArray questionsAnswers = questionsJsonArray.getJSONObject(j).getJSONArray("answers");
                for (int k = 0; k < questionsAnswers.length(); k++) {
                    Respuesta respuesta = new Respuesta(questionsAnswers.getJSONObject(k));
                    // Only a chosen answer of text type receives the typed text from the user's
                    // stored answer.
                    if (respuesta.isEscogida() && respuesta.getType() == Constants.RESPUESTA_TYPE_TEXT && polls_questions_user_answer_answer != null)
                        respuesta.setText(polls_questions_user_answer_answer.getString("text") );
                    pregunta.addAnswer(respuesta);
                }
                encuesta.addQuestion(pregunta);
            }
            encuestas.add(encuesta);
        }

        // Delete before insert: the database ends up holding exactly the surveys in this response.
        DatabaseHelper.deleteAllEncuestas();
        DatabaseHelper.insertEncuestas(encuestas);

        this.encuesta = DatabaseHelper.getEncuesta(idEncuesta);
        // A fresh adapter re-evaluates the mode, so a survey now marked sent shows read-only.
        mAdapter = new ListPreguntasAdapter(this, this.encuesta.getQuestionsList(), !this.encuesta.isEnviada() && !this.encuesta.isExpired() ? Constants.ENCUESTA_PENDENT : Constants.ENCUESTA_DONE);
        mRecyclerView.setAdapter(mAdapter);

        if (menuIcon != null) {
            menuIcon.setVisible(false);
        }
    }
}
