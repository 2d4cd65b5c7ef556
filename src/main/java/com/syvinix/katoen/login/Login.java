/*
 * Signs a user in with e-mail and password and starts the forgotten-password flow. login sends the
 * credentials; on success it stores the returned user and token and opens either ChangePassword
 * (as a first password) or MainActivity, clearing the back stack. requestRestoreCode sends only
 * the e-mail and opens RestoreCode with it. Both success listeners first pass the answer to
 * showError, which shows any server error and tells them to stop.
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
import com.syvinix.katoen.utils.SharedPreferencesHelper;
import com.syvinix.katoen.utils.ViewLoadingHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * E-mail and password. A user who must set a password goes on to ChangePassword, any other to
 * MainActivity. "Forgot password" asks the server for a restore code and opens RestoreCode.
 */
public class Login extends AppCompatActivity {

    private EditText inputEmail;
    private EditText inputPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        inputEmail = findViewById(R.id.input_email);
        inputPassword = findViewById(R.id.input_password);
        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRestoreCode();
            }
        });
    }

    private void login() {
        // The e-mail is trimmed but the password is not, so spaces in the password are sent as
        // typed.
        String email = inputEmail.getText().toString().trim();
        String password = inputPassword.getText().toString();
        // Both fields are required, and one shared message covers either being empty.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, getString(R.string.login_error_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // A loading indicator is shown only for login; requestRestoreCode shows none.
        final ViewLoadingHandler mViewLoadingHandler = new ViewLoadingHandler(this);
        mViewLoadingHandler.show();
        WSConnect.loginUser(this, email, password, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mViewLoadingHandler.hide();
                if (!showError(response)) {
                    try {
                        // The user is parsed before deleteUser, so a missing "result" throws here
                        // and the previously stored user is kept.
                        User user = new User(response.getJSONObject("result"));
                        DatabaseHelper.deleteUser();
                        user.save();
                        // The token is saved from the freshly stored user, replacing any earlier
                        // token.
                        SharedPreferencesHelper.saveToken(Login.this, user.getUserToken());
                        Intent intent = new Intent(Login.this, MainActivity.class);
                        // MainActivity is the default. It is replaced by ChangePassword with the
                        // first-password flag when the user must set a password, which sends
                        // ChangePassword down its setFirstPassword path.
                        if (user.needResetPasswordNumber()) {
                            intent = new Intent(Login.this, ChangePassword.class);
                            intent.putExtra(Constants.IS_FIRST_RESTORE_PASSWORD, true);
                        }
                        // NEW_TASK with CLEAR_TASK drops Login from the back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } catch (JSONException e) {
                        Toast.makeText(Login.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mViewLoadingHandler.hide();
                Toast.makeText(Login.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void requestRestoreCode() {
        // Final so the listener can capture it; the same trimmed value is handed to RestoreCode as
        // EXTRA_RESTORE_CODE_MAIL.
        final String email = inputEmail.getText().toString().trim();
        if (email.isEmpty()) {
            Toast.makeText(this, getString(R.string.login_error_email), Toast.LENGTH_SHORT).show();
            return;
        }
        WSConnect.setRestorePasswordRequest(this, email, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!showError(response)) {
                    Intent intent = new Intent(Login.this, RestoreCode.class);
                    intent.putExtra(Constants.EXTRA_RESTORE_CODE_MAIL, email);
                    // Started without clearing the task, so Back from RestoreCode returns to this
                    // screen.
                    startActivity(intent);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(Login.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Shows the server's first error message, if the answer is an error. */
    private boolean showError(JSONObject response) {
        // Returns false only when "error" is present and false. For example, {"error":false} gives
        // false; {"error":true,"errorDetail":[]} shows server_error and gives true; a missing
        // "error" throws, shows server_error and gives true.
        try {
            if (!response.getBoolean("error")) {
                return false;
            }
            // A missing errorDetail array throws and lands in the same server_error catch.
            JSONArray errors = response.getJSONArray("errorDetail");
            Toast.makeText(this, errors.length() > 0 ? errors.getString(0) : getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            Toast.makeText(this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
