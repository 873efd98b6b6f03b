// Stand-in for the app's own web services and image hosts, which can't be had here. It answers the
// login, projects, update and tour services from the text files of a data folder and serves that
// folder's images (under img/). Start: java stubs/server/Projeto360Server.java [port] [data folder]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Projeto360Server {

    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:\\\\.|[^\"\\\\])*)\"|[^,}\\s]+)");

    private final Path data;

    Projeto360Server(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8360;
        Projeto360Server server = new Projeto360Server(Paths.get(args.length > 1 ? args[1] : "stubs/server/data"));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("Projeto360Server on http://127.0.0.1:" + port + "/ with " + server.data.toAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> request = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String json;
                switch (path) {
                    case "login": json = login(request); break;
                    case "projetos": json = projects(request, false); break;
                    case "atualizacoes": json = projects(request, true); break;
                    case "tour": json = tour(request); break;
                    default: send(exchange, 404, "text/plain", new byte[0]); return;
                }
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else {
                Path file = data.resolve(path).normalize();
                if (file.startsWith(data.resolve("img").normalize()) && Files.isRegularFile(file))
                    send(exchange, 200, Files.probeContentType(file), Files.readAllBytes(file));
                else
                    send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", new byte[0]);
        }
    }

    /** usuarios.txt: id;nome;email;senha;tipo;ativo */
    private String login(Map<String, String> request) throws IOException {
        for (String[] u : rows("usuarios.txt")) {
            if (u[2].equals(request.get("email")) && u[3].equals(request.get("passwd"))) {
                if (!Boolean.parseBoolean(u[5]))
                    return "{\"code\":101}";
                return "{\"code\":200,\"tipo\":" + text(u[4]) + ",\"usuario\":{\"id\":" + u[0] + ",\"nome\":" + text(u[1]) + "}}";
            }
        }
        return "{\"code\":102}";
    }

    /**
     * projetos.txt: id;descricao;capa;dono;compartilhado com (ids by commas);ativo;alterado em;tour.
     * The user's active projects; for an update, the user's projects changed after lastUpdate,
     * active or not, or 222 when none changed.
     */
    private String projects(Map<String, String> request, boolean update) throws IOException {
        String usuario = request.get("usuario");
        String tipo = request.get("tipoUsuario");
        String since = request.get("lastUpdate");
        if (usuario == null || tipo == null || (update && since == null))
            return "{\"code\":103}";
        List<String> found = new ArrayList<>();
        for (String[] p : rows("projetos.txt")) {
            boolean mine = "P".equals(tipo) ? p[3].equals(usuario) : Arrays.asList(p[4].split(",")).contains(usuario);
            boolean ativo = Boolean.parseBoolean(p[5]);
            if (!mine || (update ? p[6].compareTo(since) <= 0 : !ativo))
                continue;
            List<String> imagens = new ArrayList<>();
            for (String[] i : rows("imagens.txt"))
                if (i[1].equals(p[0]))
                    imagens.add("{\"id\":" + i[0] + ",\"descricao\":" + text(i[2]) + ",\"thumb\":" + text(i[3]) + ",\"path\":" + text(i[4]) + "}");
            found.add("{\"id\":" + p[0] + ",\"descricao\":" + text(p[1]) + ",\"path\":" + text(p[2])
                    + (update ? ",\"ativo\":" + ativo : "") + ",\"imagens\":[" + String.join(",", imagens) + "]}");
        }
        if (update && found.isEmpty())
            return "{\"code\":222}";
        return "{\"code\":200,\"projetos\":[" + String.join(",", found) + "]}";
    }

    private String tour(Map<String, String> request) throws IOException {
        for (String[] p : rows("projetos.txt"))
            if (p[0].equals(request.get("projeto")) && !p[7].isEmpty())
                return "{\"code\":200,\"tour_id\":" + p[7] + "}";
        return "{\"code\":104}";
    }

    private List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#"))
                rows.add(line.split(";", -1));
        return rows;
    }

    /** The fields of a flat JSON object, each value as text. */
    private static Map<String, String> parse(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find())
            fields.put(m.group(1), m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(2));
        return fields;
    }

    private static String text(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
