/*
 * Robolectric tests of the project list: how ProjectActivity fetches and stores the user's
 * projects on first login, how the splash screen syncs stored projects through the update service
 * or falls back to them offline, and how opening a project and logging out behave. Each test first
 * puts the service answers in replies, keyed by service name, then drives the activities. It then
 * checks the bodies recorded in requests, the list rows, snackbars and titles, and the stored
 * Projeto, Imagem and Usuario records. A null reply takes the app down its unknown-error path.
 */
package br.com.solrivan.projeto360.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import br.com.solrivan.projeto360.R;
import br.com.solrivan.projeto360.v2.activities.LoginActivity;
import br.com.solrivan.projeto360.v2.activities.PanoramasActivity;
import br.com.solrivan.projeto360.v2.activities.ProjectActivity;
import br.com.solrivan.projeto360.v2.activities.SplashScreenActivity;
import br.com.solrivan.projeto360.v2.models.Imagem;
import br.com.solrivan.projeto360.v2.models.Projeto;
import br.com.solrivan.projeto360.v2.models.Usuario;
import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProjectsTest extends AppTest {

    /**
     * Reads the text of the view with the given id inside the list row at position, using
     * AppTest's row helper.
     */
    private static String text(Activity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    @Test
    public void firstListStoresAndShowsTheUsersProjects() throws Exception {
        // The login reply makes the user type P with id 7, which is why the projects request below
        // must carry usuario 7 and tipoUsuario P.
        replies.put("login", "{\"code\":200,\"tipo\":\"P\",\"usuario\":{\"id\":7,\"nome\":\"Ana\"}}");
        // Two projects, the first with two images and the second with none, so the row counters
        // read 2 and 0 and the database ends with 2 projects and 2 images.
        replies.put("projetos", "{\"code\":200,\"projetos\":["
                + "{\"id\":10,\"descricao\":\"Casa\",\"path\":\"img/capa.png\",\"imagens\":["
                + "{\"id\":100,\"descricao\":\"Sala\",\"thumb\":\"img/t.png\",\"path\":\"img/p.png\"},"
                + "{\"id\":101,\"descricao\":\"Varanda\",\"thumb\":\"img/t.png\",\"path\":\"img/p.png\"}]},"
                + "{\"id\":12,\"descricao\":\"Terreno\",\"path\":\"img/capa.png\",\"imagens\":[]}]}");
        LoginActivity login = login();
        enter(login, "ana@exemplo.com", "segredo");
        ProjectActivity list = next(login);

        // The first list posts only the user id and type, with no lastUpdate, unlike the sync
        // request.
        assertEquals("{\"usuario\":7,\"tipoUsuario\":\"P\"}", requests.get("projetos"));
        assertEquals("Bem-vindo, Ana", snackbars(list).get(0));
        assertEquals("Meus projetos", list.getSupportActionBar().getTitle());
        assertEquals("Casa", text(list, 0, R.id.projectName));
        assertEquals("2 imagem(ns)", text(list, 0, R.id.panoramasQtd));
        assertEquals("Terreno", text(list, 1, R.id.projectName));
        assertEquals("0 imagem(ns)", text(list, 1, R.id.panoramasQtd));
        // These counts show that the fetched projects and their images are persisted, not only
        // shown.
        assertEquals(2, Projeto.count(Projeto.class));
        assertEquals(2, Imagem.count(Imagem.class));
    }

    @Test
    public void firstListErrorsShowTheirMessagesAndSharedUsersGetTheSharedTitle() throws Exception {
        // The session is set by hand to a user of type C, skipping login, and type C is what gives
        // the shared-projects title below.
        splash();
        Usuario user = new Usuario();
        user.setTipo("C");
        SystemConfiguration.setUserSession(user);
        // Code 103 maps to the invalid-parameters message, and a null reply maps to the generic
        // retry message.
        String[][] cases = {
                {"{\"code\":103}", "Parâmetros inválidos na consulta de projetos"},
                {null, "Erro desconhecido, tente novamente"}};
        for (String[] c : cases) {
            replies.put("projetos", c[0]);
            // START_METHOD FIRST makes the activity call the projetos service, while LOGGED in the
            // other tests reads the stored list.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity.class).putExtra("START_METHOD", "FIRST");
            ProjectActivity list = Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
            idle();
            assertTrue(snackbars(list).contains(c[1]));
            assertEquals("Projetos compartilhados", list.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void syncAppliesChangesAndOpensTheStoredList() throws Exception {
        SplashScreenActivity splash = splash();
        store();
        // Keeps the file path of image 101 from store() before the sync; the sync drops that
        // image, so its file is expected to be deleted.
        File downloaded = new File(Imagem.find(Imagem.class, "internal_id = ?", "101").get(0).getPath());
        // Project 10 comes back renamed with only image 102, and project 13 comes back inactive,
        // so the list ends with one project and one image.
        replies.put("atualizacoes", "{\"code\":200,\"projetos\":["
                + "{\"id\":10,\"descricao\":\"Casa nova\",\"path\":\"img/capa.png\",\"ativo\":true,\"imagens\":["
                + "{\"id\":102,\"descricao\":\"Sala\",\"thumb\":\"img/t.png\",\"path\":\"img/p.png\"}]},"
                + "{\"id\":13,\"descricao\":\"Obra\",\"path\":\"img/capa.png\",\"ativo\":false,\"imagens\":[]}]}");
        grant(splash);
        ProjectActivity list = next(splash);

        // Unlike the first list, the update request adds lastUpdate to the user id and type.
        assertEquals("{\"usuario\":7,\"tipoUsuario\":\"P\",\"lastUpdate\":\"2026-12-01 10:00:00\"}", requests.get("atualizacoes"));
        assertEquals("LOGGED", list.getIntent().getStringExtra("START_METHOD"));
        assertEquals(1, SystemConfiguration.projects.size());
        assertEquals("Casa nova", text(list, 0, R.id.projectName));
        assertEquals(102, Imagem.first(Imagem.class).getInternalId());
        assertEquals(1, Imagem.count(Imagem.class));
        assertFalse(downloaded.exists());
        // The stored sync time must have been refreshed within the last 60000 ms, that is, during
        // this test.
        assertTrue(Usuario.first(Usuario.class).getSincronizadoEm().getTime() > System.currentTimeMillis() - 60000);
    }

    @Test
    public void syncWithoutChangesKeepsTheStoredList() throws Exception {
        SplashScreenActivity splash = splash();
        store();
        // Code 222 means nothing changed, so the two stored projects and three images stay as they
        // were.
        replies.put("atualizacoes", "{\"code\":222}");
        grant(splash);
        ProjectActivity list = next(splash);

        assertEquals("Casa", text(list, 0, R.id.projectName));
        assertEquals("Obra", text(list, 1, R.id.projectName));
        assertEquals(3, Imagem.count(Imagem.class));
    }

    @Test
    public void failedSyncShowsADialogThatClosesTheApp() throws Exception {
        // Both an error code and a null reply must lead to the same closing dialog instead of a
        // list screen.
        for (String reply : Arrays.asList("{\"code\":103}", null)) {
            SplashScreenActivity splash = splash();
            store();
            replies.put("atualizacoes", reply);
            grant(splash);
            // A null from next means no activity was started.
            assertNull(next(splash));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(splash.isFinishing());
            // Clears the stored data so that the next round's store() starts from an empty
            // database.
            SystemConfiguration.clearDatabase();
        }
    }

    @Test
    public void offlineStartOffersTheSettingsAndOpensTheStoredList() throws Exception {
        SplashScreenActivity splash = splash();
        store();
        // The connection is cut before the permission is granted, so the start must skip the
        // update service, which the empty requests map at the end confirms.
        offline();
        grant(splash);
        idle();
        assertEquals("Sem conexão com a internet", snackbars(splash).get(0));
        ProjectActivity list = next(splash);

        assertEquals("LOGGED", list.getIntent().getStringExtra("START_METHOD"));
        assertEquals("Casa", text(list, 0, R.id.projectName));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void storedListWithoutSessionGoesBackToLogin() throws Exception {
        splash();
        // No user session is set in this test, so a LOGGED start must send the user back to login
        // and finish the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity.class).putExtra("START_METHOD", "LOGGED");
        ProjectActivity list = Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
        assertTrue(next(list) instanceof LoginActivity);
        assertTrue(list.isFinishing());
    }

    @Test
    public void openingAProjectNeedsImagesAndOfflineOnlyDownloadedOnes() throws Exception {
        ProjectActivity list = storedList();
        row(list, 0).performClick();
        assertTrue(next(list) instanceof PanoramasActivity);
        // Online, a project with images opens the panoramas screen with all its images loaded into
        // minhasImagens, two for Casa.
        assertEquals(2, SystemConfiguration.minhasImagens.size());

        offline();
        // store() saves three images and Casa has two, so Obra has one; offline that image does
        // not count, and the project is refused with the no-image snackbar.
        row(list, 1).performClick();
        idle();
        assertNull(next(list));
        assertTrue(snackbars(list).contains("Projeto Obra não possui nenhuma imagem vinculada."));

        // Offline, Casa keeps only image 101, whose file store() had downloaded, so minhasImagens
        // drops from 2 to 1.
        row(list, 0).performClick();
        assertEquals(101, SystemConfiguration.minhasImagens.get(0).getInternalId());
        assertEquals(1, SystemConfiguration.minhasImagens.size());
    }

    @Test
    public void logoutAsksThenClearsTheStoredData() throws Exception {
        logsOutAfterConfirmation(storedList());
    }
}
