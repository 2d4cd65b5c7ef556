/*
 * Screen where the user enters a restore code for the email passed in the launching intent. A
 * button click checks the code locally, shows a loading view and sends the email and code through
 * WSConnect.setRestoreCode. When the server marks the code valid, the screen opens ChangePassword
 * with the email, the typed code and a false first-restore flag, then closes itself. Every other
 * outcome shows a toast and hides the loading view. The email comes only from the intent extras
 * and stays null when none were passed.
 */
package com.syvinix.katoen.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvinix.katoen.R;
import com.syvinix.katoen.requests.WSConnect;
import com.syvinix.katoen.utils.Constants;
import com.syvinix.katoen.utils.ViewLoadingHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestoreCode extends AppCompatActivity {


    /**
     * Read once in onCreate and sent unchanged both in the server request and in the extras for
     * ChangePassword.
     */
    private String emailUser;
    private EditText inputCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_code);
        if (getIntent().getExtras() != null)
            emailUser = getIntent().getExtras().getString(Constants.EXTRA_RESTORE_CODE_MAIL);

        final TextView buttonRestore = findViewById(R.id.buttonRestoreCode);
        inputCode = findViewById(R.id.input_code);

        buttonRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns before any loading view or request is created when local validation
                // fails, because isReadyToSend has already shown the reason.
                if (!isReadyToSend()) return;

                // Each click creates its own loading handler. Every failure branch below hides it,
                // while the success branch finishes the activity instead.
                final ViewLoadingHandler mViewLoadingHandler = new ViewLoadingHandler(RestoreCode.this);
                mViewLoadingHandler.show();

                WSConnect.setRestoreCode(RestoreCode.this, emailUser, inputCode.getText().toString(), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The expected shape is an "error" flag followed by either
                            // result.is_valid or an errorDetail array. A missing key throws
                            // JSONException and falls into the catch, which reports a server
                            // error.
                            boolean isError = response.getBoolean("error");
                            if (!isError) {
                                JSONObject result = response.getJSONObject("result");
                                boolean is_valid = result.getBoolean("is_valid");
                                if (is_valid) {
                                    Intent intent = new Intent(RestoreCode.this, ChangePassword.class);
                                    // The code is read again from the field at this point, so the
                                    // value passed on is whatever the field holds when the
                                    // response arrives.
                                    intent.putExtra(Constants.IS_FIRST_RESTORE_PASSWORD, false);
                                    intent.putExtra(Constants.EXTRA_RESTORE_CODE_MAIL, emailUser);
                                    intent.putExtra(Constants.EXTRA_RESTORE_CODE, inputCode.getText().toString());
                                    startActivity(intent);
                                    // finish() removes this screen from the back stack, so Back
                                    // from ChangePassword does not return to code entry.
                                    finish();
                                } else {
                                    Toast.makeText(RestoreCode.this, getString(R.string.error_invalid_code), Toast.LENGTH_SHORT).show();
                                    mViewLoadingHandler.hide();
                                }
                            } else {
                                JSONArray errorList = response.getJSONArray("errorDetail");
                                // Only the first error detail is shown. An empty list shows no
                                // message but still hides the loader.
                                if (errorList.length() > 0) {
                                    String error = errorList.getString(0);
                                    Toast.makeText(RestoreCode.this, error, Toast.LENGTH_SHORT).show();
                                }
                                mViewLoadingHandler.hide();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(RestoreCode.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            mViewLoadingHandler.hide();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley calls this for network and HTTP failures, which get the same
                        // generic server-error toast as unparseable responses.
                        error.printStackTrace();
                        Toast.makeText(RestoreCode.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        mViewLoadingHandler.hide();
                    }
                });
            }
        });
    }

    /**
     * Returns true only when the trimmed code is non-empty and exactly six characters long;
     * otherwise it shows the matching toast. For example, "" gives the empty-code message, "12345"
     * gives the wrong-code message, and "123456" passes.
     */
    private boolean isReadyToSend() {
        String codeValue = inputCode.getText().toString().trim();
        String message = null;
        if (codeValue.isEmpty()) message = getResources().getString(R.string.error_empty_code);
        else if (codeValue.length() != 6)
            message = getResources().getString(R.string.error_wrong_code);
        else return true;
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        return false;
    }
}
