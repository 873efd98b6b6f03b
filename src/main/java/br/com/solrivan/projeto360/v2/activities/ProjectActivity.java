/*
 * Shows the user's projects in a two-column grid backed by ProjectAdapter and the shared
 * SystemConfiguration.projects list. The START_METHOD extra decides how the list is filled. With
 * "FIRST", a welcome Snackbar is shown and a LoadProjectsTask is started when online. Any other
 * value rebuilds the list through configureProjectList. The title depends on the session user's
 * type, and with no session the screen redirects to LoginActivity. Tapping a project makes it the
 * selected project, then opens PanoramasActivity only if minhasImagens is non-empty.
 */
package br.com.solrivan.projeto360.v2.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import br.com.solrivan.projeto360.R;
import br.com.solrivan.projeto360.v2.adapters.ProjectAdapter;
import br.com.solrivan.projeto360.v2.asynctasks.LoadProjectsTask;
import br.com.solrivan.projeto360.v2.models.Projeto;
import br.com.solrivan.projeto360.v2.utils.GridSpacingItemDecoration;
import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

public class ProjectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project);

        RecyclerView recyclerView = findViewById(R.id.list);

        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        // The span count of 2 matches the GridLayoutManager above; the spacing comes from
        // dpToPx(4, this).
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, GridSpacingItemDecoration.dpToPx(4, this), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        ProjectAdapter adapter = new ProjectAdapter(getApplicationContext());
        recyclerView.setAdapter(adapter);

        // The data source is chosen before the session check below, so loading is started even on
        // a launch that then redirects to login.
        configureDataSource(adapter);

        // Type "P" gets the my-projects title; any other type, including null, gets the shared
        // title because "P".equals(null) is false.
        if(SystemConfiguration.getUserSession() != null)
            if("P".equals(SystemConfiguration.getUserSession().getTipo()))
                getSupportActionBar().setTitle(R.string.myprojects_title);
            else
                getSupportActionBar().setTitle(R.string.shared_title);
        else {
            // With no session, the screen goes to login and finishes so Back does not come back
            // here. onCreate keeps running after finish(), so the click listener below is still
            // attached.
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }

        ProjectAdapter.OnItemClickListener listener = new ProjectAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Projeto p = SystemConfiguration.projects.get(position);
                // The current network state is passed along with the project. The size check that
                // follows reads minhasImagens straight after this call, so it sees whatever
                // setSelectedProject left there.
                SystemConfiguration.setSelectedProject(p, SystemConfiguration.isNetworkAvailable(getApplicationContext()));

                // An empty image list shows a Snackbar naming the project instead of opening
                // PanoramasActivity.
                if(SystemConfiguration.minhasImagens.size() > 0) {
                    Intent intent = new Intent();
                    intent.setClass(ProjectActivity.this, PanoramasActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                else
                    Snackbar.make(findViewById(R.id.list), "Projeto " + p.getDescricao() + " não possui nenhuma imagem vinculada.", Snackbar.LENGTH_LONG).show();
            }
        };

        adapter.setOnItemClickListener(listener);
    }

    /**
     * Requires the launching Intent to carry an extras Bundle. A missing START_METHOD key gives
     * null, which does not equal "FIRST" and so takes the local branch.
     */
    private void configureDataSource(ProjectAdapter adapter){
        if("FIRST".equals(getIntent().getExtras().getString("START_METHOD"))){
            if (SystemConfiguration.isNetworkAvailable(getApplicationContext())) {
                try{
                    // The welcome text is the string resource followed directly by the user's
                    // getNome(). The adapter is handed to LoadProjectsTask, and this path does not
                    // notify it itself.
                    Snackbar.make(findViewById(R.id.list), getApplicationContext().getString(R.string.message_login_welcome) + SystemConfiguration.getUserSession().getNome(), Snackbar.LENGTH_LONG).show();
                    new LoadProjectsTask(getApplicationContext(), this, getWindow().getDecorView().getRootView(), adapter).execute();
                } catch (Exception err) {
                    System.out.println(err.getMessage());
                    Snackbar.make(findViewById(R.id.list), R.string.warn_no_conection, Snackbar.LENGTH_LONG).show();
                }
            } else {
                Snackbar.make(findViewById(R.id.list), R.string.warn_no_conection, Snackbar.LENGTH_LONG)
                        .setAction(R.string.txt_config, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(Settings.ACTION_SETTINGS));
                            }
                        }).show();
            }
        }
        else{
            // Rebuilds the shared project list without a network task, then reports the whole data
            // set as changed so the grid redraws.
            SystemConfiguration.configureProjectList();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same confirm-then-logout flow as in PanoramasActivity: the database is cleared,
        // LoginActivity starts and this screen finishes.
        if (item.getItemId() == R.id.action_logout) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Fazer logout?")
                    .setMessage("Tem certeza que deseja fazer logout do aplicativo?")
                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SystemConfiguration.clearDatabase();

                            Intent intent = new Intent();
                            intent.setClass(ProjectActivity.this, LoginActivity.class);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                            finish();
                        }
                    })
                    .setNegativeButton("Não", null)
                    .show();
        }

        return super.onOptionsItemSelected(item);
    }
}
