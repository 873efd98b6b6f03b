/*
 * Displays one panorama from the shared minhasImagens list, chosen by the "position" extra, in a
 * VrPanoramaView set to mono input. Offline images are decoded from a file path by
 * InternalImageLoaderTask. Others are fetched by ImageLoaderTask from the panorama host joined
 * with the image path. Both tasks decode a Bitmap in the background and load it into the view with
 * the shared options. Rendering pauses and resumes with the activity. onDestroy shuts the widget
 * down and cancels any loader, and a listener records load success or shows a Toast on error.
 */
package br.com.solrivan.projeto360.v2.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.widget.Toast;

import br.com.solrivan.projeto360.R;
import br.com.solrivan.projeto360.v2.models.Imagem;
import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

import com.google.vr.sdk.widgets.pano.VrPanoramaEventListener;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class VRViewActivity extends AppCompatActivity {
	
    private VrPanoramaView panoWidgetView;
    /**
     * Shared options object: inputType is set once in onCreate, before either task receives it.
     */
    private VrPanoramaView.Options panoOptions = new VrPanoramaView.Options();
    private Uri fileUri;
    /**
     * Set by ActivityEventListener. It starts false and stays false until the view reports a
     * successful load.
     */
    public boolean loadImageSuccessful;
    private ImageLoaderTask backgroundImageLoaderTask;
    private InternalImageLoaderTask internalImageLoaderTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vrview);
		
        panoWidgetView = findViewById(R.id.pano_view);
        panoWidgetView.setEventListener(new ActivityEventListener());

        panoOptions.inputType = VrPanoramaView.Options.TYPE_MONO;
        
        if(backgroundImageLoaderTask != null)
            backgroundImageLoaderTask.cancel(true);

        if(internalImageLoaderTask != null)
            internalImageLoaderTask.cancel(true);

        try {
            Bundle args = getIntent().getExtras();
            // The index comes from the "position" extra set by PanoramasActivity; getInt returns 0
            // when that extra is absent.
            Imagem img = SystemConfiguration.minhasImagens.get(args.getInt("position"));

            if(img.isOffline()) {
                internalImageLoaderTask = new InternalImageLoaderTask();
                internalImageLoaderTask.execute(Pair.create(img.getPath(), panoOptions));
            }
            else {
                backgroundImageLoaderTask = new ImageLoaderTask();
                // The URL is plain concatenation of getPanoramaHost() and the image path, so any
                // separating slash must come from one of them. A malformed result is caught below
                // and nothing is loaded.
                backgroundImageLoaderTask.execute(Pair.create(new URL(SystemConfiguration.getPanoramaHost() + img.getPath()), panoOptions));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Rendering pauses before super.onPause and resumes after super.onResume, so the widget
        // only renders while the activity is active.
        panoWidgetView.pauseRendering();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        panoWidgetView.resumeRendering();
    }

    @Override
    public void onDestroy() {
        // Rendering is stopped and the widget shut down before the loader tasks are cancelled.
        panoWidgetView.pauseRendering();
        // The widget is shut down before the loader tasks are cancelled.
        panoWidgetView.shutdown();

        if(backgroundImageLoaderTask != null)
            backgroundImageLoaderTask.cancel(true);

        if(internalImageLoaderTask != null)
            internalImageLoaderTask.cancel(true);

        super.onDestroy();
    }

    private class ActivityEventListener extends VrPanoramaEventListener {
        @Override
        public void onLoadSuccess() {
            loadImageSuccessful = true;
        }

        @Override
        public void onLoadError(String errorMessage) {
            loadImageSuccessful = false;
            // The Toast shows the widget's error message after a fixed prefix.
            Toast.makeText(VRViewActivity.this, "Error loading pano: " + errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes one (URL, options) pair; only element 0 of the varargs is read.
     */
    class ImageLoaderTask extends AsyncTask<Pair<URL, VrPanoramaView.Options>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Pair<URL, VrPanoramaView.Options>... fileInformation) {

            try {
                URL url = fileInformation[0].first;
                VrPanoramaView.Options panoOptions = fileInformation[0].second;
                InputStream is = url.openConnection().getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                // The bitmap is passed to the view from the background thread. Any exception while
                // opening, decoding or loading makes the task return false.
                panoWidgetView.loadImageFromBitmap(bmp, panoOptions);

            } catch (Exception e) {

                return false;
            }

            return true;
        }

    }

    class InternalImageLoaderTask extends AsyncTask<Pair<String, VrPanoramaView.Options>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Pair<String, VrPanoramaView.Options>... filePath) {
            try {
                // The image path is opened directly as a file on the device, with options taken
                // from the same pair.
                InputStream is = new FileInputStream(new File(filePath[0].first));
                VrPanoramaView.Options panoOptions = filePath[0].second;

                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                panoWidgetView.loadImageFromBitmap(bmp, panoOptions);

            } catch (Exception e) {
                return false;
            }

            return true;
        }

    }
}
