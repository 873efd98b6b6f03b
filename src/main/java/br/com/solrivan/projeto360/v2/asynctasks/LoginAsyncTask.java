/*
 * Signs a user in. doInBackground posts the first two execute parameters to the login web service
 * as a JSON body and returns the parsed reply, or null when the request fails or the status is not
 * 200. onPreExecute and onPostExecute run on the UI thread around it, and they lock the form and
 * show a progress view until the reply arrives. On code 200 the local database is cleared, the
 * returned user is saved and set as the session, and ProjectActivity replaces the caller activity.
 * Codes 101, 102 and 111 show a Snackbar instead.
 */
package br.com.solrivan.projeto360.v2.asynctasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import br.com.solrivan.projeto360.R;
import br.com.solrivan.projeto360.v2.activities.ProjectActivity;
import br.com.solrivan.projeto360.v2.models.Usuario;
import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw AsyncTask: params, progress and result are all Object, so onPostExecute checks the result
 * with instanceof before reading it.
 */
public class LoginAsyncTask extends AsyncTask{

    private Context context;
    private AppCompatActivity callerActivity;
    private View rootView;
    /**
     * Holds the reply from the last doInBackground run, or null when the request failed or did not
     * return status 200.
     */
    private JSONObject serverResponse;

    public LoginAsyncTask(Context context, AppCompatActivity callerActivity, View loginView) {
        this.context = context;
        this.callerActivity = callerActivity;
        this.rootView = loginView;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        SyncHttpClient client = new SyncHttpClient();
        JSONObject json = new JSONObject();
        try {
            // The task needs at least two params: params[0] is sent as email and params[1] as
            // passwd. String.valueOf(Object) turns a null into the text "null".
            json.put("email", String.valueOf(params[0]));
            json.put("passwd", String.valueOf(params[1]));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // getBytes() encodes the body in the platform's default charset.
        ByteArrayEntity entity = new ByteArrayEntity(json.toString().getBytes());
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));

        // Holder written by the synchronous handler before post() returns
        final JSONObject[] SERVER_RESPONSE = new JSONObject[1];

        client.post(context, SystemConfiguration.getLoginWebService(), entity,
                "application/json", new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // Only a 200 status stores the body, so any other success status leaves
                        // the holder null.
                        if (statusCode == 200) SERVER_RESPONSE[0] = response;
                    }

                    // The failure path stores nothing in the holder, so doInBackground returns
                    // null and onPostExecute shows the unknown-error Snackbar from its else
                    // branch.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        JSONObject j = new JSONObject();
                        try {
                            j.put("code", 111);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        serverResponse = SERVER_RESPONSE[0];
        return serverResponse;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Disabling the form before the request starts keeps a second login from being sent while
        // this one runs. onPostExecute enables it again.
        setFieldsEnabled(false);
        this.rootView.findViewById(R.id.linlaHeaderProgress).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(Object obj) {
        super.onPostExecute(obj);
        // The progress view is hidden and the form enabled again before the reply is read, so
        // every outcome, errors included, leaves the form usable.
        this.rootView.findViewById(R.id.linlaHeaderProgress).setVisibility(View.GONE);
        setFieldsEnabled(true);

        JSONObject json;
        if (obj instanceof JSONObject) {
            try {
                json = (JSONObject) obj;
                // A missing "code" key throws JSONException, which the catch below shows as an
                // unknown error. A code with no case here, such as 500, shows nothing.
                switch ((Integer) json.get("code")) {
                    case 200:
                        // The database is cleared before Usuario.save, so the clear cannot remove
                        // the user saved next.
                        SystemConfiguration.clearDatabase();
                        Usuario u = new Usuario();
                        // Calling toString() and parsing again accepts "usuario" either as a
                        // nested object or as a string that holds JSON.
                        JSONObject jsonUsuario = new JSONObject(json.get("usuario").toString());

                        // id and nome come from the nested user object, while tipo is read from
                        // the top level of the reply.
                        u.setInternalId((int) jsonUsuario.get("id"));
                        u.setNome((String) jsonUsuario.get("nome"));
                        u.setTipo((String) json.get("tipo"));
                        // Sets now as the last sync time, which UpdateProjectsTask later sends as
                        // lastUpdate.
                        u.setSincronizadoEm(new Date());
                        Usuario.save(u);

                        SystemConfiguration.setUserSession(u);

                        Bundle b = new Bundle();
                        // ProjectActivity receives START_METHOD FIRST here, while
                        // UpdateProjectsTask passes LOGGED.
                        b.putString("START_METHOD", "FIRST");
                        Intent intent = new Intent();
                        intent.putExtras(b);
                        intent.setClass(callerActivity, ProjectActivity.class);

                        callerActivity.startActivity(intent);
                        callerActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        // Finishing takes the login screen off the back stack, so pressing Back in
                        // ProjectActivity does not return to it.
                        callerActivity.finish();
                        break;
                    case 101:
                        // Every Snackbar in this method is anchored to the btnPartner view of the
                        // login layout.
                        Snackbar.make(rootView.findViewById(R.id.btnPartner), R.string.message_login_inactive, Snackbar.LENGTH_LONG).show();
                        break;
                    case 102:
                        Snackbar.make(rootView.findViewById(R.id.btnPartner), R.string.message_login_invalid, Snackbar.LENGTH_LONG).show();
                        break;
                    case 111:
                        Snackbar.make(rootView.findViewById(R.id.btnPartner), R.string.message_unknown_login_error, Snackbar.LENGTH_LONG).show();
                        break;
                }
            } catch (JSONException e) {
                Snackbar.make(rootView.findViewById(R.id.btnPartner), R.string.message_unknown_login_error, Snackbar.LENGTH_LONG).show();
            }
        } else {
            Snackbar.make(rootView.findViewById(R.id.btnPartner), R.string.message_unknown_login_error, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Switches both input fields and all three buttons together. Each id must exist in rootView
     * for the call on it to work.
     */
    private void setFieldsEnabled(boolean status) {
        rootView.findViewById(R.id.edtEmail).setEnabled(status);
        rootView.findViewById(R.id.edtPassword).setEnabled(status);
        rootView.findViewById(R.id.btnLogin).setEnabled(status);
        rootView.findViewById(R.id.btnForgotPassword).setEnabled(status);
        rootView.findViewById(R.id.btnPartner).setEnabled(status);
    }
}
