/*
 * Fetches the project changes made since the user's last sync and mirrors them into the local
 * Projeto and Imagem tables. doInBackground posts the session user's id, type and last sync time
 * to the update web service. It returns the reply, or null when the request fails or the status is
 * not 200. On the UI thread, onPostExecute handles code 200 by rebuilding each listed project's
 * images, deleting inactive projects and saving active ones, then saves the session and opens
 * ProjectActivity. Code 222 opens ProjectActivity directly. Errors show a dialog whose button
 * calls finishAffinity. A user session must already exist, such as the one LoginAsyncTask sets.
 */
package br.com.solrivan.projeto360.v2.asynctasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import br.com.solrivan.projeto360.R;
import br.com.solrivan.projeto360.v2.activities.ProjectActivity;
import br.com.solrivan.projeto360.v2.models.Imagem;
import br.com.solrivan.projeto360.v2.models.Projeto;
import br.com.solrivan.projeto360.v2.models.Usuario;
import br.com.solrivan.projeto360.v2.utils.ImageWriter;
import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw AsyncTask. No execute parameters are read, because the request is built from the user
 * session alone.
 */
public class UpdateProjectsTask extends AsyncTask {

    private Context context;
    private View rootView;
    private JSONObject serverResponse;
    private AppCompatActivity callerActivity;

    public UpdateProjectsTask(Context context, AppCompatActivity callerActivity, View rootView) {
        this.context = context;
        this.callerActivity = callerActivity;
        this.rootView = rootView;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        SyncHttpClient client = new SyncHttpClient();

        JSONObject json = new JSONObject();
        try {
            // The pattern gives a 24-hour, zero-padded time in the device's default time zone, and
            // the text carries no zone mark.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // getUserSession() must return a user whose sincronizadoEm is set. LoginAsyncTask sets
            // it at login, and onPostExecute moves it forward after a sync that has an active
            // project.
            json.put("usuario", SystemConfiguration.getUserSession().getInternalId());
            json.put("tipoUsuario", SystemConfiguration.getUserSession().getTipo());
            String dateFormat = formatter.format(SystemConfiguration.getUserSession().getSincronizadoEm());
            json.put("lastUpdate", dateFormat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = new ByteArrayEntity(json.toString().getBytes());
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));

        // Holder written by the synchronous handler before post() returns
        final JSONObject[] SERVER_RESPONSE = new JSONObject[1];

        client.post(context, SystemConfiguration.getUpdateProjectsWebService(), entity,
                "application/json", new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // Only a 200 status stores the body, so any other success status leaves
                        // the holder null.
                        if (statusCode == 200) SERVER_RESPONSE[0] = response;
                    }

                    // The failure path stores nothing in the holder, so doInBackground returns
                    // null and onPostExecute reaches its final else branch.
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

    /**
     * Nothing is locked or shown while the update runs.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Object obj) {
        super.onPostExecute(obj);

        JSONObject json;
        if (obj instanceof JSONObject) {
            try {
                json = (JSONObject) obj;
                // A missing "code" key throws JSONException and leads to the error dialog. Codes
                // other than 200, 222, 103 and 111 match no case, so no dialog and no navigation
                // follow.
                switch ((Integer) json.get("code")) {
                    case 200:
                        // Calling toString() and parsing again accepts "projetos" either as an
                        // array or as a string that holds one.
                        JSONArray arrJson = new JSONArray(json.get("projetos").toString());
                        for(int i = 0; i < arrJson.length(); i++) {
                            JSONObject jsonProjeto = (JSONObject) arrJson.get(i);
                            // Local projects are matched by the server id kept in internal_id.
                            // With several matches only the first is used, and with none a new,
                            // unsaved Projeto is filled in.
                            List<Projeto> projetosList = Projeto.find(Projeto.class, "internal_id = ?", String.valueOf(jsonProjeto.getInt("id")));
                            Projeto p = new Projeto();
                            if (!projetosList.isEmpty()) {
                                p = projetosList.get(0);
                                // Images are linked by the project's local row id. All of them are
                                // deleted before ativo is checked, so an active project gets its
                                // image list rebuilt from the reply. An image marked offline also
                                // has its stored file removed.
                                List<Imagem> oldProjImgs = Imagem.find(Imagem.class, "projeto = ?", String.valueOf(p.getId()));
                                for (Imagem img : oldProjImgs) {
                                    if (img.isOffline()) ImageWriter.removeImage(img.getPath());
                                    img.delete();
                                }
                            }
                            // For example, a reply item with id 7 and ativo false deletes local
                            // project 7 after its images are gone, and it does not join the
                            // project list.
                            if (!jsonProjeto.getBoolean("ativo")) {
                                p.delete();
                            } else {
                                // For example, id 7 with ativo true and three entries in imagens
                                // updates or creates project 7 with numberOfImages set to 3, then
                                // adds three new Imagem rows that point to it.
                                p.setInternalId(jsonProjeto.getInt("id"));
                                p.setDescricao(jsonProjeto.getString("descricao"));
                                p.setImagem(jsonProjeto.getString("path"));
                                JSONArray jsonImagens = jsonProjeto.getJSONArray("imagens");
                                p.setNumberOfImages(jsonImagens.length());
                                // The project is saved before its images so that a new project
                                // already has the row id they refer to.
                                Projeto.save(p);
                                for (int j = 0; j < jsonImagens.length(); j++) {
                                    JSONObject jsonImagem = (JSONObject) jsonImagens.get(j);
                                    Imagem imagem = new Imagem();
                                    imagem.setDescricao(jsonImagem.getString("descricao"));
                                    imagem.setThumb(jsonImagem.getString("thumb"));
                                    imagem.setPath(jsonImagem.getString("path"));
                                    // Each image is inserted as a new row that keeps the server id
                                    // in internal_id. Repeats do not pile up because the project's
                                    // old images were deleted above.
                                    imagem.setInternalId(jsonImagem.getInt("id"));
                                    imagem.setProjeto(p);
                                    Imagem.save(imagem);
                                }
                                // Runs once per active project, so the sync time advances only
                                // when the response holds at least one active project. It is
                                // saved after the loop, so a project that fails is sent again.
                                Usuario u = SystemConfiguration.getUserSession();
                                u.setSincronizadoEm(new Date());
                                // Each active project joins the list that the project grid shows.
                                SystemConfiguration.addProject(p);
                            }
                        }
                        // The session user is saved once after every project is applied. When no
                        // project was active, the sync time stays unchanged. A JSONException in
                        // the loop skips this line, while projects already applied stay saved.
                        SystemConfiguration.getUserSession().save();

                        Intent intent = new Intent();
                        intent.setClass(callerActivity, ProjectActivity.class);

                        Bundle b = new Bundle();
                        // START_METHOD is LOGGED both here and for code 222, while LoginAsyncTask
                        // passes FIRST.
                        b.putString("START_METHOD", "LOGGED");
                        intent.putExtras(b);

                        callerActivity.startActivity(intent);
                        callerActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        // Finishing takes the caller off the back stack, so Back in
                        // ProjectActivity does not return to it.
                        callerActivity.finish();
                        break;
                    // Code 222 navigates the same way as code 200 but changes no local table and
                    // leaves the sync time as it was.
                    case 222:
                        Intent intentPrj = new Intent();
                        intentPrj.setClass(callerActivity, ProjectActivity.class);

                        Bundle bPrj = new Bundle();
                        bPrj.putString("START_METHOD", "LOGGED");
                        intentPrj.putExtras(bPrj);

                        callerActivity.startActivity(intentPrj);
                        callerActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        callerActivity.finish();
                        break;
                    // Code 103 shows the project-parameters message. Its only button calls
                    // finishAffinity, which finishes the caller and the activities below it in the
                    // same task.
                    case 103:
                        AlertDialog.Builder builderErr = new AlertDialog.Builder(callerActivity);
                        builderErr.setMessage(R.string.message_project_parameters)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        callerActivity.finishAffinity();
                                    }
                                });
                        builderErr.create();
                        builderErr.show();
                        break;
                    // Code 111 and the two fallbacks below all show the same unknown-error dialog,
                    // with the same finishAffinity button.
                    case 111:
                        AlertDialog.Builder builder = new AlertDialog.Builder(callerActivity);
                        builder.setMessage(R.string.message_unknown_login_error)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        callerActivity.finishAffinity();
                                    }
                                });
                        builder.create();
                        builder.show();
                        break;
                }
            } catch (JSONException e) {
                // This is also reached when a project lacks a required key such as id, ativo,
                // descricao, path or imagens, and by then the projects handled earlier are already
                // written.
                AlertDialog.Builder builder = new AlertDialog.Builder(callerActivity);
                builder.setMessage(R.string.message_unknown_login_error)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                callerActivity.finishAffinity();
                            }
                        });
                builder.create();
                builder.show();
            }
        } else {
            // This is reached when doInBackground returned null, which happens on a failed request
            // or a status other than 200.
            AlertDialog.Builder builder = new AlertDialog.Builder(callerActivity);
            builder.setMessage(R.string.message_unknown_login_error)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            callerActivity.finishAffinity();
                        }
                    });
            builder.create();
            builder.show();
        }
    }

}
