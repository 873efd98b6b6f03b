/*
 * Fetches the logged-in user's projects in the background and fills the shared project list on the
 * UI thread. The request carries the session user's id and type. A progress indicator is shown
 * before the request and hidden when it ends. On code 200 each project and each of its images are
 * built from the JSON and saved, each project is added to SystemConfiguration, and the given
 * adapter is notified once at the end. Codes 103 and 111, a JSON error or no response show a
 * message, and other codes do nothing.
 */
package br.com.solrivan.projeto360.v2.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import br.com.solrivan.projeto360.R;
import br.com.solrivan.projeto360.v2.adapters.ProjectAdapter;
import br.com.solrivan.projeto360.v2.models.Imagem;
import br.com.solrivan.projeto360.v2.models.Projeto;
import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadProjectsTask extends AsyncTask {

    private Context context;
    private View rootView;
    private AppCompatActivity callerActivity;
    private JSONObject serverResponse;
    private ProjectAdapter adapter;

    public LoadProjectsTask(Context context, AppCompatActivity callerActivity, View rootView, ProjectAdapter adapter) {
        this.context = context;
        this.callerActivity = callerActivity;
        this.rootView = rootView;
        this.adapter = adapter;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        SyncHttpClient client = new SyncHttpClient();
        JSONObject json = new JSONObject();
        try {
            // The body holds the user's id and type, both read from the current session.
            json.put("usuario", SystemConfiguration.getUserSession().getInternalId());
            json.put("tipoUsuario", SystemConfiguration.getUserSession().getTipo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = new ByteArrayEntity(json.toString().getBytes());
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));

        // Holds the response captured by the synchronous callback
        final JSONObject[] SERVER_RESPONSE = new JSONObject[1];

        String url = SystemConfiguration.getProjectsWebService();

        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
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

        // The result stays null when the request fails or answers with a non-200 status, which
        // sends onPostExecute to its unknown-error branch.
        serverResponse = SERVER_RESPONSE[0];
        return serverResponse;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        rootView.findViewById(R.id.linlaHeaderProgress).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // The indicator is hidden before any branch, so it goes away on every outcome. INVISIBLE
        // keeps its layout space.
        rootView.findViewById(R.id.linlaHeaderProgress).setVisibility(View.INVISIBLE);
        if (o instanceof JSONObject) {
            try {
                JSONObject json = (JSONObject) o;
                // A missing "code" throws JSONException and is handled by the catch below.
                switch ((Integer)json.get("code")) {
                    case 103:
                        Snackbar.make(rootView.findViewById(R.id.list),
                                R.string.message_project_parameters, Snackbar.LENGTH_LONG).show();
                        break;
                    case 111:
                        Snackbar.make(rootView.findViewById(R.id.list),
                                R.string.message_unknown_login_error, Snackbar.LENGTH_LONG).show();
                        break;
                    case 200:
                        // The value is turned into text and parsed again, so this accepts a JSON
                        // array or a string that holds one.
                        JSONArray projetos = new JSONArray(json.get("projetos").toString());
                        for (int i = 0; i < projetos.length(); i++) {
                            JSONObject jsonProjeto = (JSONObject)projetos.get(i);
                            Projeto projeto = new Projeto();
                            projeto.setInternalId(jsonProjeto.getInt("id"));
                            projeto.setDescricao(jsonProjeto.getString("descricao"));
                            projeto.setImagem(jsonProjeto.getString("path"));

                            JSONArray imagens = jsonProjeto.getJSONArray("imagens");
                            // The count is the length of the image array, so 3 entries give 3,
                            // which ProjectAdapter shows as "3 imagem(ns)".
                            projeto.setNumberOfImages(imagens.length());
                            Projeto.save(projeto);

                            for (int j = 0; j < imagens.length(); j++) {
                                JSONObject jsonImagem = (JSONObject)imagens.get(j);
                                Imagem img = new Imagem();
                                img.setDescricao(jsonImagem.getString("descricao"));
                                img.setThumb(jsonImagem.getString("thumb"));
                                img.setPath(jsonImagem.getString("path"));
                                img.setInternalId(jsonImagem.getInt("id"));
                                // Each image is linked to the project object that was saved just
                                // above.
                                img.setProjeto(projeto);
                                Imagem.save(img);
                            }
                            // The project joins the shared list only after all its images are
                            // saved. A JSONException partway through keeps the projects already
                            // added and saved, skips the notify below and shows the error message.
                            SystemConfiguration.addProject(projeto);
                        }

                        // The adapter is notified once, after the whole list has been filled.
                        adapter.notifyDataSetChanged();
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
