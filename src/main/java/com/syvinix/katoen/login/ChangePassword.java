/*
 * Takes a new password twice, checks it locally and sends it through one of two WSConnect calls,
 * chosen by the IS_FIRST_RESTORE_PASSWORD flag read in onCreate. One listener handles both
 * answers. A server error shows the first errorDetail message. In the first-password case, success
 * replaces the stored user with the returned one and opens MainActivity. In the restore case it
 * shows a confirmation and opens Login. Either target starts a fresh task that clears the back
 * stack.
 */
package com.syvinix.katoen.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvinix.katoen.MainActivity;
import com.syvinix.katoen.R;
import com.syvinix.katoen.models.DatabaseHelper;
import com.syvinix.katoen.models.User;
import com.syvinix.katoen.requests.WSConnect;
import com.syvinix.katoen.utils.Constants;
import com.syvinix.katoen.utils.ViewLoadingHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The new password, twice. With IS_FIRST_RESTORE_PASSWORD it is the first password of the
 * logged-in user, who then goes on to MainActivity; otherwise it replaces a forgotten one with the
 * restore code, and Login follows.
 */
public class ChangePassword extends AppCompatActivity {

    private EditText inputPassword;
    private EditText inputRepeat;
    /**
     * Set once in onCreate. It selects both the request that send makes and the success path in
     * the listener.
     */
    private boolean isFirstPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        // Defaults to false, so an intent without the flag takes the restore-code path.
        isFirstPassword = getIntent().getBooleanExtra(Constants.IS_FIRST_RESTORE_PASSWORD, false);
        inputPassword = findViewById(R.id.input_new_password);
        inputRepeat = findViewById(R.id.input_repeat_password);
        findViewById(R.id.button_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String password = inputPassword.getText().toString();
        // Empty is checked before mismatch. A non-empty password that equals the repeat field
        // implies the repeat is non-empty too, so that field needs no empty check of its own.
        if (password.isEmpty()) {
            Toast.makeText(this, getString(R.string.change_password_error_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // Exact comparison with no trimming, so "abc " and "abc" count as different.
        if (!password.equals(inputRepeat.getText().toString())) {
            Toast.makeText(this, getString(R.string.change_password_error_different), Toast.LENGTH_SHORT).show();
            return;
        }
        // Each send gets its own loading handler, and both listeners below hide this instance.
        final ViewLoadingHandler mViewLoadingHandler = new ViewLoadingHandler(this);
        mViewLoadingHandler.show();
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The loader is hidden before parsing so it goes away on every outcome, including
                // unreadable answers.
                mViewLoadingHandler.hide();
                try {
                    // If "error" is missing, getBoolean throws and the catch shows server_error.
                    if (response.getBoolean("error")) {
                        JSONArray errors = response.getJSONArray("errorDetail");
                        // For example, errorDetail ["Code expired"] shows "Code expired", while an
                        // empty array falls back to server_error.
                        Toast.makeText(ChangePassword.this, errors.length() > 0 ? errors.getString(0)
                                : getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent;
                    if (isFirstPassword) {
                        // The answer is the user, no longer asked to set a password.
                        DatabaseHelper.deleteUser();
                        new User(response.getJSONObject("result")).save();
                        intent = new Intent(ChangePassword.this, MainActivity.class);
                    } else {
                        Toast.makeText(ChangePassword.this, getString(R.string.change_password_done), Toast.LENGTH_SHORT).show();
                        intent = new Intent(ChangePassword.this, Login.class);
                    }
                    // Clearing the task removes this screen and the earlier login screens, so Back
                    // cannot return to them.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } catch (JSONException e) {
                    Toast.makeText(ChangePassword.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mViewLoadingHandler.hide();
                Toast.makeText(ChangePassword.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        };
        // The restore call forwards the mail and code extras exactly as received from the intent;
        // they are null if absent.
        if (isFirstPassword) {
            WSConnect.setFirstPassword(this, password, listener, errorListener);
        } else {
            WSConnect.setRestorePassword(this, getIntent().getStringExtra(Constants.EXTRA_RESTORE_CODE_MAIL),
                    getIntent().getStringExtra(Constants.EXTRA_RESTORE_CODE), password, listener, errorListener);
        }
    }
}
