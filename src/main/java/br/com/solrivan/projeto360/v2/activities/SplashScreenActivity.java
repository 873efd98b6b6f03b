/*
 * Entry screen that starts the Sugar ORM context, obtains read access to external storage, then
 * routes the user. Once permission is granted, resumeProgram looks for a stored Usuario. With
 * none, it opens LoginActivity. With one, that user becomes the session, and then an
 * UpdateProjectsTask runs if online; otherwise ProjectActivity opens with START_METHOD "LOGGED"
 * after a no-connection Snackbar. Each onResume checks Google Play services and shows the platform
 * error dialog, whose cancel closes the task's activities. Touch dispatch swallows one specific
 * Crosswalk readiness exception.
 */
package br.com.solrivan.projeto360.v2.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.transition.Fade;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import br.com.solrivan.projeto360.R;
import br.com.solrivan.projeto360.v2.asynctasks.UpdateProjectsTask;
import br.com.solrivan.projeto360.v2.models.Usuario;
import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.orm.SugarContext;

import java.util.Iterator;

public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Request code sent with requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView, so they are set at the very
        // start.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Window transitions exist only from API 21 (Lollipop), so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setExitTransition(new Fade(Fade.OUT));
            getWindow().setEnterTransition(new Fade(Fade.IN));
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Sugar is initialised before Usuario.findAll in resumeProgram and before the permission
        // check, so it is ready on both the immediate path and the callback path.
        SugarContext.init(getApplicationContext());

        // When the permission is missing, routing waits for onRequestPermissionsResult. If it is
        // denied, resumeProgram is never called and the splash stays on screen.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

        } else {
            resumeProgram();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        int gApiResult = gApi.isGooglePlayServicesAvailable(getApplicationContext());

        if(gApiResult != ConnectionResult.SUCCESS) {
            // The request code given to the dialog is 10. Cancelling the dialog calls
            // finishAffinity, which finishes this activity and those below it in the task that
            // share its affinity.
            Dialog errorDialog = gApi.getErrorDialog(this, gApiResult, 10, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishAffinity();
                }
            });
            // A null dialog is not shown, and the screen carries on as usual.
            if (errorDialog != null)
                errorDialog.show();
        }
    }

    private void resumeProgram(){
        Intent intent = new Intent();

        // Only the first stored Usuario becomes the session; any further rows are ignored.
        Iterator<Usuario> user = Usuario.findAll(Usuario.class);

        if(user.hasNext()){
            SystemConfiguration.setUserSession(user.next());

            if (SystemConfiguration.isNetworkAvailable(getApplicationContext())) {
                try{
                    // On the online path, navigation is left to UpdateProjectsTask and this
                    // activity is not finished here.
                    new UpdateProjectsTask(getApplicationContext(), this, getWindow().getDecorView().getRootView()).execute();
                } catch (Exception err) {
                    System.out.println(err.getMessage());
                    Snackbar.make(findViewById(R.id.pbHeaderProgress), R.string.warn_no_conection, Snackbar.LENGTH_LONG).show();
                }
            } else {
                Snackbar.make(findViewById(R.id.pbHeaderProgress), R.string.warn_no_conection, Snackbar.LENGTH_LONG)
                        .setAction(R.string.txt_config, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(Settings.ACTION_SETTINGS));
                            }
                        }).show();

                // Offline with a stored user: ProjectActivity receives "LOGGED", which is not
                // "FIRST", so it builds its list through configureProjectList.
                intent.setClass(this, ProjectActivity.class);
                Bundle b = new Bundle();
                b.putString("START_METHOD", "LOGGED");
                intent.putExtras(b);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                finish();
            }
        } else {
            // No stored user, so the flow goes to login, and finishing keeps the splash off the
            // back stack.
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    /**
     * A RuntimeException whose message exactly matches the Crosswalk not-ready text is swallowed
     * and the touch is reported as unhandled (false); any other is rethrown. String.valueOf turns
     * a null message into "null", so compareTo never receives null.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean dispatchResult = false;

        try {
            dispatchResult = super.dispatchTouchEvent(ev);
        } catch (RuntimeException e) {
            int compare = String.valueOf(e.getMessage()).compareTo("Crosswalk's APIs are not ready yet");
            if(compare != 0)
                throw e;
        }
        return dispatchResult;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // An empty grantResults array, as on a cancelled request, is treated like a
                // denial, and resumeProgram is not called.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    resumeProgram();
                }
                return;
            }
        }
    }
}
