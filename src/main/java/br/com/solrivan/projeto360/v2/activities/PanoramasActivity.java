/*
 * Lists the selected project's panoramas with PanoramaAdapter and reads each item by position from
 * the shared SystemConfiguration.minhasImagens list. When a network is available and a project is
 * selected, a CheckForTourAsyncTask is started with the project's internal id. Tapping an item's
 * download control asks for confirmation and then runs ImageDownloaderAsyncTask on that view and
 * image. Tapping anywhere else in the item opens VRViewActivity with its position. The logout menu
 * item clears the database after confirmation and returns to LoginActivity.
 */
package br.com.solrivan.projeto360.v2.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import br.com.solrivan.projeto360.R;
import br.com.solrivan.projeto360.v2.adapters.PanoramaAdapter;
import br.com.solrivan.projeto360.v2.asynctasks.CheckForTourAsyncTask;
import br.com.solrivan.projeto360.v2.asynctasks.ImageDownloaderAsyncTask;
import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

public class PanoramasActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panoramas);

        RecyclerView recyclerView = findViewById(R.id.list);

        // A staggered grid with a single span lays the items out as a plain vertical list.
        RecyclerView.LayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        final PanoramaAdapter adapter = new PanoramaAdapter(getApplicationContext());
        recyclerView.setAdapter(adapter);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        if(SystemConfiguration.isNetworkAvailable(getApplicationContext()) && SystemConfiguration.getSelectedProject() != null)
            new CheckForTourAsyncTask(getApplicationContext(), this, getWindow().getDecorView().getRootView()).execute(SystemConfiguration.getSelectedProject().getInternalId());

        PanoramaAdapter.OnItemClickListener onItemClickListener = new PanoramaAdapter.OnItemClickListener() {
            // Stores the tapped download view for the Snackbar action. The action reads this field
            // when "Sim" is pressed, not when the Snackbar is built, so a later tap on another
            // download view replaces it.
            private View clickView = null;

            @Override
            public void onItemClick(View view, final int position) {
                // Any view found with that id carries the id R.id.downloadImg, so this tests
                // whether the clicked view is a download control.
                if (view.getId() == findViewById(R.id.downloadImg).getId()) {
                    clickView = view;
                    String descricao = SystemConfiguration.minhasImagens.get(position).getDescricao();
                    Snackbar snack = Snackbar.make(findViewById(R.id.btnTour), "Deseja fazer download de " + descricao + "?", Snackbar.LENGTH_LONG);
                    snack.setAction("Sim", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new ImageDownloaderAsyncTask((ImageView) clickView, SystemConfiguration.minhasImagens.get(position), PanoramasActivity.this).execute();
                        }
                    });
                    snack.show();
                } else {
                    // VRViewActivity uses this "position" extra to index the same minhasImagens
                    // list, so both screens rely on that list keeping its order.
                    Bundle b = new Bundle();
                    b.putInt("position", position);

                    Intent intent = new Intent(PanoramasActivity.this, VRViewActivity.class);
                    intent.putExtras(b);
                    PanoramasActivity.this.startActivity(intent);
                }
            }
        };

        adapter.setOnItemClickListener(onItemClickListener);

        // The title is set only when a project is selected; otherwise the action bar keeps its
        // default title.
        if(SystemConfiguration.getSelectedProject() != null)
            getSupportActionBar().setTitle(SystemConfiguration.getSelectedProject().getDescricao());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The dialog does not block, so the method goes straight on to the super call. Logout
        // itself happens later, in the positive-button callback.
        if (item.getItemId() == R.id.action_logout) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Fazer logout?")
                    .setMessage("Tem certeza que deseja fazer logout do aplicativo?")
                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stored data is cleared first. LoginActivity is then started and this
                            // screen is finished so Back does not return to it.
                            SystemConfiguration.clearDatabase();

                            Intent intent = new Intent();
                            intent.setClass(PanoramasActivity.this, LoginActivity.class);
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                            finish();
                        }
                    })
                    .setNegativeButton("Não", null)
                    .show();
        }

        // The return value comes from the superclass in every case, including logout.
        return super.onOptionsItemSelected(item);
    }
}
