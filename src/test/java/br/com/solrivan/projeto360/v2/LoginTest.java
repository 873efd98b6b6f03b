/*
 * Covers the login screen. A successful login stores the returned user and opens the project list
 * with FIRST, while empty fields are rejected before anything is sent. Each refusal reply shows
 * its message and leaves the button enabled, no network stops the request, and the two links open
 * their pages. page reads the last URL loaded by the WebView that showPage installs, and
 * PanoramasTest reuses it.
 */
package br.com.solrivan.projeto360.v2;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import br.com.solrivan.projeto360.R;
import br.com.solrivan.projeto360.v2.activities.LoginActivity;
import br.com.solrivan.projeto360.v2.activities.ProjectActivity;
import br.com.solrivan.projeto360.v2.models.Usuario;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    @Test
    public void loginStoresTheUserAndOpensTheFirstProjectList() throws Exception {
        // Code 200 with user id 7 is a successful login; projetos answers an empty list so the
        // next screen has nothing to load.
        replies.put("login", "{\"code\":200,\"tipo\":\"P\",\"usuario\":{\"id\":7,\"nome\":\"Ana\"}}");
        replies.put("projetos", "{\"code\":200,\"projetos\":[]}");
        LoginActivity login = login();
        enter(login, "ana@exemplo.com", "segredo");

        ProjectActivity projects = next(login);
        assertEquals("FIRST", projects.getIntent().getStringExtra("START_METHOD"));
        // The sent body is compared as exact text, so field names and their order matter.
        assertEquals("{\"email\":\"ana@exemplo.com\",\"passwd\":\"segredo\"}", requests.get("login"));
        Usuario user = Usuario.first(Usuario.class);
        assertEquals(7, user.getInternalId());
        assertEquals("Ana", user.getNome());
        assertEquals("P", user.getTipo());
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldsGetAnErrorAndNothingIsSent() throws Exception {
        LoginActivity login = login();
        enter(login, "", "segredo");
        // A blank email is rejected with an error on its field.
        assertEquals("Informe o e-mail", ((EditText) login.findViewById(R.id.edtEmail)).getError().toString());

        enter(login, "ana@exemplo.com", "");
        assertEquals("Informe a senha", ((EditText) login.findViewById(R.id.edtPassword)).getError().toString());
        // Idles so that any request that had been started would have reached the server before the
        // check.
        idle();
        assertTrue(requests.isEmpty());
    }

    @Test
    public void refusedOrFailedLoginsShowTheirMessagesAndEnableTheForm() throws Exception {
        LoginActivity login = login();
        // The same screen is reused for every reply, so earlier snackbars may still be present.
        for (String[] c : REFUSALS) {
            replies.put("login", c[0]);
            enter(login, "ana@exemplo.com", "errada");
            idle();
            // The last collected snackbar belongs to the reply just sent.
            assertEquals(c[1], snackbars(login).get(snackbars(login).size() - 1));
            assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        }
        // No screen opened and no user stored after all the refusals.
        assertNull(next(login));
        assertEquals(0, Usuario.count(Usuario.class));
    }

    @Test
    public void offlineLoginOffersTheSettings() throws Exception {
        LoginActivity login = login();
        // Set after the screen is built, so only the login click sees the missing network.
        offline();
        enter(login, "ana@exemplo.com", "segredo");
        idle();
        assertEquals("Sem conexão com a internet", snackbars(login).get(0));
        // Nothing reached the server, so no request was sent.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void forgotPasswordAndPartnerOpenTheirPages() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.btnForgotPassword).performClick();
        assertEquals(System.getProperty("projeto360.server") + "recuperar-senha", page(next(login)));

        login.findViewById(R.id.btnPartner).performClick();
        assertEquals(System.getProperty("projeto360.server") + "parceiros", page(next(login)));
    }

    static String page(android.app.Activity activity) {
        // showPage makes the WebView the content view, so it is the only child of the content
        // frame.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(webView).getLastLoadedUrl();
    }
}
