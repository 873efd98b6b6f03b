/*
 * Holds static state shared by the activities: the session user, the in-memory project list, the
 * selected project with its filtered images, and the last tour address. The two lists are final
 * and are cleared and refilled in place, so any code holding a reference sees the updates. Every
 * web-service and page address is rebuilt on each call from getServer, so changing the system
 * property takes effect at once. clearDatabase empties the stored tables and the session state
 * together, and logout relies on this.
 */
package br.com.solrivan.projeto360.v2.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import br.com.solrivan.projeto360.v2.models.Imagem;
import br.com.solrivan.projeto360.v2.models.Projeto;
import br.com.solrivan.projeto360.v2.models.Usuario;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's shared state: the session user, the project list the grid shows, the selected project
 * with its images, and the server addresses. The addresses are read from the system properties
 * projeto360.server, projeto360.media and projeto360.panorama, so they can point at another host.
 */
public class SystemConfiguration {

    /**
     * Filled from storage by configureProjectList; addProject appends without checking for
     * duplicates.
     */
    public static final List<Projeto> projects = new ArrayList<>();
    /**
     * Rebuilt on each setSelectedProject call, never appended to across projects.
     */
    public static final List<Imagem> minhasImagens = new ArrayList<>();

    private static Usuario userSession;
    private static Projeto selectedProject;
    private static String tourWebAddress;

    public static Usuario getUserSession() {
        return userSession;
    }

    public static void setUserSession(Usuario usuario) {
        userSession = usuario;
    }

    public static Projeto getSelectedProject() {
        return selectedProject;
    }

    /**
     * Selects p and lists its stored images; offline, only those already on the device.
     */
    public static void setSelectedProject(Projeto p, boolean online) {
        selectedProject = p;
        // Cleared first so that images of the previously selected project don't remain in the
        // list.
        minhasImagens.clear();
        // Matches the stored project reference against the Sugar row id; matching internalId here
        // would find nothing.
        for (Imagem img : Imagem.find(Imagem.class, "projeto = ?", String.valueOf(p.getId())))
            if (online || img.isOffline())
                minhasImagens.add(img);
    }

    public static void addProject(Projeto p) {
        projects.add(p);
    }

    public static void configureProjectList() {
        projects.clear();
        projects.addAll(Projeto.listAll(Projeto.class));
    }

    public static void clearDatabase() {
        // Images are deleted before the projects they point to.
        Imagem.deleteAll(Imagem.class);
        Projeto.deleteAll(Projeto.class);
        Usuario.deleteAll(Usuario.class);
        userSession = null;
        selectedProject = null;
        projects.clear();
        minhasImagens.clear();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, as when the device is offline, counts as unavailable, as does a
        // network that is still connecting.
        return info != null && info.isConnected();
    }

    public static String getServer() {
        // Read on every call, so a property set after startup redirects every address; the value
        // must end with "/" because the endpoints are appended directly.
        return System.getProperty("projeto360.server", "https://projeto360-services.example/");
    }

    public static String getMediaHost() {
        return System.getProperty("projeto360.media", "https://media-storage.example/");
    }

    public static String getPanoramaHost() {
        return System.getProperty("projeto360.panorama", "https://panorama-resources.example/");
    }

    public static String getLoginWebService() {
        return getServer() + "login";
    }

    public static String getProjectsWebService() {
        return getServer() + "projetos";
    }

    public static String getUpdateProjectsWebService() {
        return getServer() + "atualizacoes";
    }

    public static String getTourWebService() {
        return getServer() + "tour";
    }

    public static String getPasswordRecoverAddress() {
        return getServer() + "recuperar-senha";
    }

    public static String getOpenPlatformAddress() {
        return getServer() + "parceiros";
    }

    public static void setTourWebAddress(int tourId) {
        // Example: tourId 77 gives the server base plus "tour/77", which TourViewActivity later
        // loads; until this is called the address is null.
        tourWebAddress = getServer() + "tour/" + tourId;
    }

    public static String getTourWebAddress() {
        return tourWebAddress;
    }
}
