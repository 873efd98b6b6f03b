/*
 * Base class for Robolectric tests that drive the real activities against an HTTP server in the
 * same process. Before each test it starts the server on a free port, points the projeto360
 * properties at it and makes AsyncTasks run inline. After each test it stops the server and clears
 * the stored and shared state. Subclasses fill replies and files, then build screens in order with
 * the helpers (splash, permission, next started activity), seed stored data, lay out list rows and
 * read snackbars. requests keeps each POST body by path so tests can assert what was sent.
 */
package br.com.solrivan.projeto360.v2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.solrivan.projeto360.R;
import br.com.solrivan.projeto360.v2.activities.LoginActivity;
import br.com.solrivan.projeto360.v2.activities.ProjectActivity;
import br.com.solrivan.projeto360.v2.activities.SplashScreenActivity;
import br.com.solrivan.projeto360.v2.models.Imagem;
import br.com.solrivan.projeto360.v2.models.Projeto;
import br.com.solrivan.projeto360.v2.models.Usuario;
import br.com.solrivan.projeto360.v2.utils.SystemConfiguration;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android does, from the splash, against a local server of the test's own: each
 * POST path answers the JSON set in replies (or 500), each GET path the bytes set in files (or 404).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The replies that refuse a request or fail it, with the message each one shows. */
    protected static final String[][] REFUSALS = {
            {"{\"code\":101}", "Usuário inativo"},
            {"{\"code\":102}", "E-mail ou senha inválidos"},
            {"{\"code\":111}", "Erro desconhecido, tente novamente"},
            {null, "Erro desconhecido, tente novamente"}};

    /**
     * Keyed by path without the leading slash, for example "login"; a missing or null entry, as in
     * the last REFUSALS row, makes the server answer 500.
     */
    protected final Map<String, String> replies = new HashMap<>();
    /**
     * GET bodies keyed by path, for example "media/img/100.png"; a missing key gives 404.
     */
    protected final Map<String, byte[]> files = new HashMap<>();
    /**
     * Holds only the last POST body per path, so a repeated request to the same path overwrites
     * the earlier one.
     */
    protected final Map<String, String> requests = new HashMap<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The leading slash is removed so keys match replies and files; getPath leaves out any
            // query string.
            String path = exchange.getRequestURI().getPath().substring(1);
            boolean post = "POST".equals(exchange.getRequestMethod());
            // Only POST reads replies; any other method reads files.
            byte[] body = post ? bytes(replies.get(path)) : files.get(path);
            if (post)
                requests.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The JSON content type is sent on every response, image bytes included.
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A length of -1 tells HttpServer there is no body, which covers the 500 and 404
            // cases.
            exchange.sendResponseHeaders(body != null ? 200 : post ? 500 : 404, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // SystemConfiguration reads these properties on every call, so the app uses this server
        // from here on.
        System.setProperty("projeto360.server", address);
        System.setProperty("projeto360.media", address + "media/");
        System.setProperty("projeto360.panorama", address + "pano/");
        // Each task runs where it is started, so its result waits only for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clears the tables and static state so one test's data cannot reach the next; the
        // properties stay until the next startServer replaces them.
        SystemConfiguration.clearDatabase();
    }

    private static byte[] bytes(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /** Builds the splash, so Sugar is ready; the storage permission is not answered yet. */
    protected SplashScreenActivity splash() {
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    /**
     * Answers request code 1 as granted, as the permission dialog would.
     */
    protected static void grant(SplashScreenActivity splash) {
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The login screen, as the splash opens it without a stored user. */
    protected LoginActivity login() throws Exception {
        // With no stored user, granting the permission makes the splash start the login screen.
        SplashScreenActivity splash = splash();
        grant(splash);
        return next(splash);
    }

    /**
     * Setting text and clicking starts any request at once, but its result only arrives when the
     * main looper is idled.
     */
    protected static void enter(LoginActivity login, String email, String password) {
        ((TextView) login.findViewById(R.id.edtEmail)).setText(email);
        ((TextView) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** The screen that activity opened last, built and shown, or null when it opened none. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity activity) throws Exception {
        // Drains posted work first, so that a startActivity called from a task's result has
        // already been recorded.
        idle();
        Intent intent;
        // Intents without an explicit component, such as one opening the system settings, are
        // skipped.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        if (intent == null)
            return null;
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // Building with the intent hands its extras to the new screen's onCreate.
        T started = Robolectric.buildActivity(type, intent).setup().get();
        // Idles again so work the new screen posts, such as its own request results, is done
        // before it is returned.
        idle();
        return started;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what isNetworkAvailable reports as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Stores user 7 (type P) with project 10 (images 100 online, 101 offline) and project 13 (image 130). */
    protected static Projeto store() throws Exception {
        Usuario user = new Usuario();
        user.setInternalId(7);
        user.setNome("Ana");
        user.setTipo("P");
        user.setSincronizadoEm(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-01 10:00:00"));
        user.save();
        Projeto casa = project(10, "Casa", 100, 101);
        // Only image 101 gets a real file, a decodable PNG in the app's files folder, so the
        // offline list and the viewer have something to load.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "101.jpg");
        Files.write(file.toPath(), png());
        // Looked up by server id after project() saved it, then marked downloaded with the local
        // path.
        Imagem downloaded = Imagem.find(Imagem.class, "internal_id = ?", "101").get(0);
        downloaded.setPath(file.getAbsolutePath());
        downloaded.setOffline(true);
        downloaded.save();
        project(13, "Obra", 130);
        return casa;
    }

    /**
     * Each image gets the relative thumb and path under "img/" that PanoramasTest serves below the
     * media and panorama hosts; numberOfImages equals the number of ids passed.
     */
    private static Projeto project(int id, String descricao, int... imagens) {
        Projeto p = new Projeto();
        p.setInternalId(id);
        p.setDescricao(descricao);
        p.setImagem("img/capa.png");
        p.setNumberOfImages(imagens.length);
        p.save();
        for (int imagemId : imagens) {
            Imagem img = new Imagem();
            img.setInternalId(imagemId);
            img.setDescricao("Imagem " + imagemId);
            img.setThumb("img/thumb.png");
            img.setPath("img/" + imagemId + ".png");
            img.setProjeto(p);
            img.save();
        }
        return p;
    }

    /** The stored project list, as the splash opens it for a user who logged in before. */
    protected ProjectActivity storedList() throws Exception {
        // The splash comes first so Sugar is set up before store() saves; its permission is never
        // answered here, so it opens nothing.
        splash();
        store();
        // Sets the session directly, as the splash would for a stored user.
        SystemConfiguration.setUserSession(Usuario.first(Usuario.class));
        // LOGGED marks a returning user, unlike FIRST after a fresh login.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity.class).putExtra("START_METHOD", "LOGGED");
        ProjectActivity list = Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
        idle();
        return list;
    }

    protected static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only needs to decode as an image; the pixels are left at their initial zero values.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The row at that position of the screen's list, laid out. */
    protected static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.list);
        // Robolectric does not lay views out on its own, so the list is measured and placed at
        // 1080x1920 to create view holders; a position outside the laid-out rows gives null and
        // the call fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Logout from that screen's menu: "Não" keeps everything, "Sim" clears it and opens login. */
    protected static void logsOutAfterConfirmation(Activity screen) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.action_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining opens no screen and leaves the stored user in place.
        assertNull(next(screen));
        assertEquals(1, Usuario.count(Usuario.class));

        shadowOf(screen).clickMenuItem(R.id.action_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting returns to login.
        assertTrue(next(screen) instanceof LoginActivity);
        // A total of zero proves all three tables are empty.
        assertEquals(0, Usuario.count(Usuario.class) + Projeto.count(Projeto.class) + Imagem.count(Imagem.class));
        assertNull(SystemConfiguration.getUserSession());
    }

    /** The texts of the snackbars shown on that screen. */
    protected static List<String> snackbars(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Finds snackbars by the design library's text id, in view-tree order, including ones
        // still attached from earlier.
        if (view.getId() == android.support.design.R.id.snackbar_text)
            texts.add(((TextView) view).getText().toString());
        // Walks every child recursively, since snackbars sit deep in the decor view.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
