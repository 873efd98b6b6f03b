/*
 * Shows a full-screen login form and passes the email and password to a LoginAsyncTask, but only
 * when both fields are filled and a network is available. Validation runs before the network
 * check. isEmptyFields flags the first empty field by focusing it and setting an error, and old
 * errors are cleared only after both fields pass. Without a network, a Snackbar offers a shortcut
 * to the system settings. Two other handlers open WVPasswordRecoverActivity and
 * WVOpenPlatformActivity.
 */
package br.com.solrivan.projeto360.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import br.com.solrivan.projeto360.R;
import br.com.solrivan.projeto360.v2.asynctasks.LoginAsyncTask;
import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

public class LoginActivity extends AppCompatActivity {

    private EditText edtEmail;
    private EditText edtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView, so the title bar removal and
        // fullscreen flags are set first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        edtEmail = findViewById(R.id.edtEmail);
        edtPassword = findViewById(R.id.edtPassword);
    }

    public void btnLoginOnClick(View v) {
        if(!isEmptyFields()) {
            // Old errors are cleared only once both fields pass, so a failed check leaves its own
            // message visible.
            clearErrorFields(edtEmail, edtPassword);

            if (SystemConfiguration.isNetworkAvailable(getApplicationContext())) {
                try {
                    // Both field values are read as strings here on the UI thread and passed in
                    // email, password order.
                    new LoginAsyncTask(getApplicationContext(), this, getWindow().getDecorView().getRootView()).execute(edtEmail.getText().toString(), edtPassword.getText().toString());
                } catch (Exception err) {
                    System.out.println(err.getMessage());
                    // Any exception while building or starting the task shows the same
                    // no-connection message used when the network is absent.
                    Snackbar.make(findViewById(R.id.btnLogin), R.string.warn_no_conection, Snackbar.LENGTH_LONG).show();
                }
            } else {
                Snackbar.make(findViewById(R.id.btnLogin), R.string.warn_no_conection, Snackbar.LENGTH_LONG)
                        .setAction(R.string.txt_config, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the general system Settings screen, not a specific network
                                // page.
                                startActivity(new Intent(Settings.ACTION_SETTINGS));
                            }
                        }).show();
            }
        }
    }

    public void btnForgotPasswordOnClick(View v){
        Intent browserIntent = new Intent(getApplicationContext(), WVPasswordRecoverActivity.class);
        startActivity(browserIntent);
    }

    public void btnPartnerOnClick(View v){
        Intent browserIntent = new Intent(getApplicationContext(), WVOpenPlatformActivity.class);
        startActivity(browserIntent);
    }

    /**
     * Returns true when either field is empty. Email is checked first, so with both empty only the
     * email field gets focus and an error. For example, email "" and password "" gives an email
     * error only and returns true, and the password is not examined.
     */
    private boolean isEmptyFields(){
        boolean isEmpty = true;

        if(TextUtils.isEmpty(edtEmail.getText().toString())){
            edtEmail.requestFocus();
            edtEmail.setError(getString(R.string.message_empty_email));
        }
        else {
            if (TextUtils.isEmpty(edtPassword.getText().toString())) {
                edtPassword.requestFocus();
                edtPassword.setError(getString(R.string.message_empty_password));
            }
            else
                isEmpty = false;
        }

        return isEmpty;
    }

    /**
     * Passing null to setError removes the error icon and message from each field given.
     */
    private void clearErrorFields(EditText ...params){
        for(EditText p : params){
            p.setError(null);
        }
    }
}
