/*
 * Covers the panorama list of the stored project Casa. It checks which images are listed online
 * and offline, the download mark on each row and how a recycled row is rebound, and the tour check
 * with its button. It also covers downloads that succeed or fail, the viewer for served and
 * downloaded images, and logout. Tests reach the screen through panoramas, which sets the tour
 * reply, builds the stored list and taps its first row. Looping tests clear the database between
 * rounds so store() can seed again.
 */
package br.com.solrivan.projeto360.v2;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.solrivan.projeto360.R;
import br.com.solrivan.projeto360.v2.activities.PanoramasActivity;
import br.com.solrivan.projeto360.v2.activities.ProjectActivity;
import br.com.solrivan.projeto360.v2.activities.TourViewActivity;
import br.com.solrivan.projeto360.v2.activities.VRViewActivity;
import br.com.solrivan.projeto360.v2.adapters.PanoramaAdapter;
import br.com.solrivan.projeto360.v2.models.Imagem;
import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PanoramasTest extends AppTest {

    /** Taps project Casa on the stored list, whose tour check gets the tour reply. */
    private PanoramasActivity panoramas(String tour) throws Exception {
        // A reply with code 104 is what these tests use when no tour exists; the tour button then
        // stays hidden.
        replies.put("tour", tour);
        ProjectActivity list = storedList();
        row(list, 0).performClick();
        return next(list);
    }

    private static int icon(View row) {
        // Compares icons by the resource they were created from rather than by pixels.
        Drawable drawable = ((ImageView) row.findViewById(R.id.downloadImg)).getDrawable();
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void listShowsTheProjectsImagesAndMarksDownloadedOnes() throws Exception {
        PanoramasActivity panoramas = panoramas("{\"code\":104}");
        assertEquals("Casa", panoramas.getSupportActionBar().getTitle());
        assertEquals("Imagem 100", ((TextView) row(panoramas, 0).findViewById(R.id.placeName)).getText().toString());
        assertEquals("Imagem 101", ((TextView) row(panoramas, 1).findViewById(R.id.placeName)).getText().toString());
        // Image 100 is online only, so its icon is clickable; image 101 is downloaded, so it is
        // not clickable and shows presence_online.
        assertTrue(row(panoramas, 0).findViewById(R.id.downloadImg).isClickable());
        assertFalse(row(panoramas, 1).findViewById(R.id.downloadImg).isClickable());
        assertEquals(android.R.drawable.presence_online, icon(row(panoramas, 1)));
        assertEquals(View.GONE, panoramas.findViewById(R.id.btnTour).getVisibility());

        // The downloaded image's row, recycled for one that is not, offers the download again.
        RecyclerView list = panoramas.findViewById(R.id.list);
        // Rebinding holder 1 at position 0 checks that the adapter resets both clickability and
        // icon, instead of keeping the downloaded state.
        PanoramaAdapter.ViewHolder recycled = (PanoramaAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
        ((PanoramaAdapter) list.getAdapter()).bindViewHolder(recycled, 0);
        assertTrue(recycled.downloadIcon.isClickable());
        assertEquals(icon(row(panoramas, 0)), icon(recycled.itemView));
    }

    @Test
    public void offlineListShowsDownloadedImagesWithoutTourCheck() throws Exception {
        // A tour reply is set, so its absence from requests shows that no tour check was made.
        replies.put("tour", "{\"code\":200,\"tour_id\":77}");
        ProjectActivity list = storedList();
        // Set after the list is built and before the tap, so only the panorama screen sees no
        // network.
        offline();
        row(list, 0).performClick();
        PanoramasActivity panoramas = next(list);
        // Only image 101 is marked downloaded, so it becomes row 0.
        assertEquals("Imagem 101", ((TextView) row(panoramas, 0).findViewById(R.id.placeName)).getText().toString());
        assertFalse(requests.containsKey("tour"));
    }

    @Test
    public void foundTourShowsTheButtonThatOpensIt() throws Exception {
        PanoramasActivity panoramas = panoramas("{\"code\":200,\"tour_id\":77}");
        // The tour request names the project by its server id 10, sent as a string.
        assertEquals("{\"projeto\":\"10\"}", requests.get("tour"));
        View button = panoramas.findViewById(R.id.btnTour);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        TourViewActivity tour = next(panoramas);
        // tour_id 77 becomes the server base plus "tour/77" through setTourWebAddress.
        assertEquals(System.getProperty("projeto360.server") + "tour/77", LoginTest.page(tour));
    }

    @Test
    public void tourErrorsShowTheirMessages() throws Exception {
        for (String[] c : REFUSALS) {
            // Each round builds the whole chain again from a freshly seeded database.
            PanoramasActivity panoramas = panoramas(c[0]);
            assertTrue(snackbars(panoramas).contains(c[1]));
            assertEquals(View.GONE, panoramas.findViewById(R.id.btnTour).getVisibility());
            SystemConfiguration.clearDatabase();
        }
    }

    @Test
    public void downloadAfterConfirmationSavesTheImageForOffline() throws Exception {
        // The download asks the media host for image 100's stored path, "img/100.png".
        files.put("media/img/100.png", png());
        PanoramasActivity panoramas = panoramas("{\"code\":104}");
        // Tapping the icon only asks for confirmation with a snackbar; the request waits for its
        // action.
        row(panoramas, 0).findViewById(R.id.downloadImg).performClick();
        idle();
        assertTrue(snackbars(panoramas).contains("Deseja fazer download de Imagem 100?"));

        // The snackbar's action button confirms the download.
        panoramas.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        Imagem saved = Imagem.find(Imagem.class, "internal_id = ?", "100").get(0);
        assertTrue(saved.isOffline());
        // The file takes ImageWriter's name, the image id plus ".jpg".
        assertTrue(new File(saved.getPath()).getName().equals("100.jpg") && new File(saved.getPath()).exists());
        assertEquals(android.R.drawable.presence_online, icon(row(panoramas, 0)));
    }

    @Test
    public void failedDownloadShowsAMessageAndCanBeRetried() throws Exception {
        // First the server lacks the image, then it has it but the storage folder can't be made.
        for (boolean served : new boolean[]{false, true}) {
            if (served) {
                files.put("media/img/100.png", png());
                // A plain file named Projeto360 takes the folder's place, so the folder can't be
                // created and ImageWriter returns null.
                Environment.getExternalStorageDirectory().mkdirs();
                new File(Environment.getExternalStorageDirectory(), "Projeto360").createNewFile();
            }
            PanoramasActivity panoramas = panoramas("{\"code\":104}");
            row(panoramas, 0).findViewById(R.id.downloadImg).performClick();
            idle();
            panoramas.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
            idle();
            assertTrue(snackbars(panoramas).contains("Não foi possível baixar a imagem, contate o suporte"));
            // After either failure the icon stays clickable and the record stays online-only, so
            // the download can be tried again.
            assertTrue(row(panoramas, 0).findViewById(R.id.downloadImg).isClickable());
            assertFalse(Imagem.find(Imagem.class, "internal_id = ?", "100").get(0).isOffline());
            SystemConfiguration.clearDatabase();
        }
    }

    @Test
    public void viewerLoadsOnlineAndDownloadedPanoramas() throws Exception {
        // Only image 100 is served from the panorama host; image 101 loads from its local file.
        files.put("pano/img/100.png", png());
        PanoramasActivity panoramas = panoramas("{\"code\":104}");
        row(panoramas, 0).performClick();
        VRViewActivity online = next(panoramas);
        // The viewer receives the tapped row's position as an extra.
        assertEquals(0, online.getIntent().getIntExtra("position", -1));
        assertTrue(online.loadImageSuccessful);

        row(panoramas, 1).performClick();
        VRViewActivity offline = next(panoramas);
        assertTrue(offline.loadImageSuccessful);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void undecodablePanoramaShowsTheLoadError() throws Exception {
        files.put("pano/img/100.png", "not an image".getBytes());
        PanoramasActivity panoramas = panoramas("{\"code\":104}");
        row(panoramas, 0).performClick();
        VRViewActivity viewer = next(panoramas);
        assertFalse(viewer.loadImageSuccessful);
        // Checked with startsWith because the toast text goes on past this prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error loading pano"));
    }

    @Test
    public void logoutFromThePanoramasAsksThenClearsTheStoredData() throws Exception {
        // The same confirm-then-clear logout is checked from this screen.
        logsOutAfterConfirmation(panoramas("{\"code\":104}"));
    }
}
