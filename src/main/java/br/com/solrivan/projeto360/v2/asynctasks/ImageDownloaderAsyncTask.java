/*
 * Downloads one panorama image from the media host, decodes it into a Bitmap off the UI thread and
 * stores it on the device through ImageWriter. The image record is then switched to its local file
 * and saved. The ImageView passed in acts as the download icon: it shows a downloading state while
 * the work runs, the online marker on success and the clickable download icon again on failure.
 * Messages are anchored to the sender activity's btnTour view.
 */
package br.com.solrivan.projeto360.v2.asynctasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import br.com.solrivan.projeto360.R;
import br.com.solrivan.projeto360.v2.models.Imagem;
import br.com.solrivan.projeto360.v2.utils.ImageWriter;
import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

import java.io.InputStream;
import java.net.URL;

public class ImageDownloaderAsyncTask extends AsyncTask {
    private ImageView view;
    private Imagem imagem;
    private FragmentActivity sender;
    private Bitmap bitmap;
    private String imageName;

    public ImageDownloaderAsyncTask(ImageView view, Imagem imagem, FragmentActivity sender) {
        this.view = view;
        this.imagem = imagem;
        this.sender = sender;
        // The file name is the image's internal id, so two records with the same id share one
        // stored file.
        this.imageName = String.valueOf(imagem.getInternalId());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Drawable iconDrawable = sender.getResources().getDrawable(android.R.drawable.stat_sys_download);
        view.setImageDrawable(iconDrawable);
        // The icon stays non-clickable while the download runs, which stops a second download of
        // the same image. Only a failure re-enables it.
        view.setClickable(false);

        Snackbar.make(sender.findViewById(R.id.btnTour), "Baixando " + imagem.getDescricao(), Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        Bitmap result = null;

        try {
            // Any error opening or reading the URL is caught and leaves result null. BitmapFactory
            // also returns null for data it cannot decode, so both cases reach the failure branch
            // of onPostExecute.
            InputStream is = new URL(SystemConfiguration.getMediaHost() + imagem.getPath()).openStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            result = bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (o != null) {
            // When a file with this name already exists it is not written again, and its existing
            // path is reused.
            if (!ImageWriter.checkifImageExists(imageName)) {
                String savedIn = ImageWriter.saveToSdCard(bitmap, imageName);
                if (savedIn != null) {
                    // Thumb and path both point at the local file and offline is set, so
                    // PanoramaAdapter then loads the picture from disk and shows the online
                    // marker. save() persists the change.
                    imagem.setThumb(savedIn);
                    imagem.setPath(savedIn);
                    imagem.setOffline(true);
                    imagem.save();

                    Drawable iconDrawable = sender.getResources().getDrawable(android.R.drawable.presence_online);
                    view.setImageDrawable(iconDrawable);
                } else {
                    // The file could not be written: the download failed and can be retried.
                    view.setImageDrawable(sender.getResources().getDrawable(android.R.drawable.stat_sys_download_done));
                    view.setClickable(true);
                    Snackbar.make(sender.findViewById(R.id.btnTour), "Não foi possível baixar a imagem, contate o suporte", Snackbar.LENGTH_LONG).show();
                    return;
                }
            } else {
                String savedIn = ImageWriter.getExistentFile(imageName);
                imagem.setThumb(savedIn);
                imagem.setPath(savedIn);
                imagem.setOffline(true);
                imagem.save();

                Drawable iconDrawable = sender.getResources().getDrawable(android.R.drawable.presence_online);
                view.setImageDrawable(iconDrawable);
            }

            Snackbar.make(sender.findViewById(R.id.btnTour), imagem.getDescricao() + " baixada.", Snackbar.LENGTH_LONG).show();

        } else {
            // The download icon is restored and made clickable so the user can try again.
            Drawable iconDrawable = sender.getResources().getDrawable(android.R.drawable.stat_sys_download_done);
            view.setImageDrawable(iconDrawable);
            view.setClickable(true);

            Snackbar.make(sender.findViewById(R.id.btnTour), "Não foi possível baixar a imagem, contate o suporte", Snackbar.LENGTH_LONG).show();
        }
    }
}
