/*
 * Asks the tour web service whether the project passed as the first execute argument has a tour,
 * sending a JSON body in the background. On the UI thread it reads the response's numeric "code".
 * 101, 102 and 111 show a message, while 200 stores the returned tour id and reveals a tour button
 * that opens TourViewActivity. A missing or unparseable response shows the unknown-error message.
 * rootView must contain both the list view used to anchor messages and the btnTour button.
 */
package br.com.solrivan.projeto360.v2.asynctasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import br.com.solrivan.projeto360.R;
import br.com.solrivan.projeto360.v2.activities.TourViewActivity;
import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckForTourAsyncTask extends AsyncTask {

    private Context context;
    private View rootView;
    private AppCompatActivity callerActivity;
    private JSONObject serverResponse;

    public CheckForTourAsyncTask(Context context, AppCompatActivity callerActivity, View rootView) {
        this.context = context;
        this.callerActivity = callerActivity;
        this.rootView = rootView;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        SyncHttpClient client = new SyncHttpClient();
        JSONObject json = new JSONObject();
        try {
            // String.valueOf turns a null argument into the text "null" rather than failing, and
            // the value is always sent as a string.
            json.put("projeto", String.valueOf(params[0]));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = new ByteArrayEntity(json.toString().getBytes());
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));

        // Holds the response captured by the synchronous callback
        final JSONObject[] SERVER_RESPONSE = new JSONObject[1];

        String url = SystemConfiguration.getTourWebService();

        // SyncHttpClient runs the request and calls these handlers on this background thread
        // before post returns, so the slot is filled by the time it is read below. A one-element
        // array is used because the anonymous handler can only capture final locals.
        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // A successful callback with any status other than 200 leaves the slot null.
                if (statusCode == 200) {
                    SERVER_RESPONSE[0] = response;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                JSONObject object = new JSONObject();
                try {
                    object.put("code", 111);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        serverResponse = SERVER_RESPONSE[0];
        return serverResponse;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (o instanceof JSONObject) {
            try {
                JSONObject json = (JSONObject) o;
                // A response without "code" throws JSONException, which is caught below. Codes not
                // listed fall to default and show nothing.
                switch ((Integer)json.get("code")) {
                    case 101:
                        Snackbar.make(rootView.findViewById(R.id.list),
                                R.string.message_login_inactive, Snackbar.LENGTH_LONG).show();
                        break;
                    case 102:
                        Snackbar.make(rootView.findViewById(R.id.list),
                                R.string.message_login_invalid, Snackbar.LENGTH_LONG).show();
                        break;
                    case 111:
                        Snackbar.make(rootView.findViewById(R.id.list),
                                R.string.message_unknown_login_error, Snackbar.LENGTH_LONG).show();
                        break;
                    case 200:
                        // The tour id is stored before the button is shown. If "tour_id" is
                        // missing, getInt throws, the button stays hidden and the unknown-error
                        // message appears instead.
                        SystemConfiguration.setTourWebAddress(json.getInt("tour_id"));
                        rootView.findViewById(R.id.btnTour).setVisibility(View.VISIBLE);

                        FloatingActionButton fabTour = rootView.findViewById(R.id.btnTour);

                        // The listener captures context and callerActivity, so the tour opens from
                        // whichever activity started this task.
                        fabTour.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent gotoTourActivity = new Intent(context, TourViewActivity.class);
                                callerActivity.startActivity(gotoTourActivity);
                            }
                        });
                        break;
                    default:
                        break;
                }
            } catch (JSONException e1) {
                Snackbar.make(rootView.findViewById(R.id.list),
                        R.string.message_unknown_login_error, Snackbar.LENGTH_LONG).show();
            }
        } else{
            Snackbar.make(rootView.findViewById(R.id.list),
                    R.string.message_unknown_login_error, Snackbar.LENGTH_LONG).show();
        }
    }
}
