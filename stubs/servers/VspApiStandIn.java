/*
 * Stand-in for the VSP REST API server, which manages other machines and can't be had here. It answers only the
 * operations that vcf-common calls, over HTTPS on loopback port 443 (VspClient.DEFAULT_PORT), from a JSON data file:
 * user and service accounts, components with their configuration and volume groups, nodes, backups, and whether an
 * SFTP destination is configured. Its certificate, for localhost, is made at start with keytool into KEYSTORE
 * (password "changeit"), which a caller trusts through javax.net.ssl.trustStore.
 * Usage: VspApiStandIn DATA_FILE KEYSTORE
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VspApiStandIn {
    private static final String BASE_PATH = "/api/v1";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final Pattern COMPONENT_PATH = Pattern.compile("/inventory/components/([^/]+)(/volume-groups)?");
    private static final Pattern CONFIGURATION_PATH = Pattern.compile("/configuration/components/([^/]+)");
    private static final Pattern COMPONENT_BACKUPS_PATH = Pattern.compile("/backups/components/([^/]+)");
    private static final Gson GSON = new Gson();

    private final JsonObject data;
    private final Set<String> tokens = new HashSet<>();

    VspApiStandIn(JsonObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        JsonObject data = GSON.fromJson(Files.readString(Path.of(args[0])), JsonObject.class);
        File keystore = new File(args[1]);
        if (!keystore.exists()) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "vsp", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-validity", "30", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                    "-storepass", new String(KEYSTORE_PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed to make " + keystore);
            }
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(keystore, KEYSTORE_PASSWORD), KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(BASE_PATH + "/", new VspApiStandIn(data)::handle);
        server.start();
        System.out.println("VSP API stand-in listening on https://localhost" + BASE_PATH);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String method = exchange.getRequestMethod();

            if (method.equals("POST") && path.equals("/identity/token")) {
                String token = issueToken(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)),
                        authorization);
                send(exchange, token == null ? 401 : 200, token == null ? null : json("access_token", token));
                return;
            }
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, null);
                return;
            }
            Matcher component = COMPONENT_PATH.matcher(path);
            Matcher configuration = CONFIGURATION_PATH.matcher(path);
            Matcher componentBackups = COMPONENT_BACKUPS_PATH.matcher(path);
            if (method.equals("GET") && path.equals("/health")) {
                send(exchange, 200, null);
            } else if (method.equals("GET") && path.equals("/inventory/components")) {
                JsonArray components = new JsonArray();
                String type = query.get("type");
                for (JsonElement each : data.getAsJsonArray("components")) {
                    if (type == null || type.equals(each.getAsJsonObject().get("type").getAsString())) {
                        components.add(componentView(each.getAsJsonObject()));
                    }
                }
                send(exchange, 200, json("components", components));
            } else if (method.equals("GET") && component.matches()) {
                JsonObject found = findComponent(component.group(1));
                if (found == null) {
                    send(exchange, 404, null);
                } else {
                    send(exchange, 200, component.group(2) == null ? componentView(found)
                            : json("volumeGroups", found.get("volumeGroups")));
                }
            } else if (method.equals("GET") && path.equals("/inventory/nodes")) {
                send(exchange, 200, json("nodes", data.get("nodes")));
            } else if (method.equals("PUT") && configuration.matches()) {
                JsonObject found = findComponent(configuration.group(1));
                JsonObject request = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                        JsonObject.class);
                if (found == null) {
                    send(exchange, 404, null);
                } else {
                    found.add("configuration", request.get("configuration"));
                    JsonObject task = json("id", UUID.randomUUID().toString());
                    task.addProperty("status", "COMPLETED");
                    send(exchange, 202, task);
                }
            } else if (method.equals("GET") && (path.equals("/backups") || componentBackups.matches())) {
                if (!data.get("sftpConfigured").getAsBoolean()) {
                    sendText(exchange, 406, "SFTP destination is not configured");
                    return;
                }
                String componentId = path.equals("/backups") ? null : componentBackups.group(1);
                JsonObject answer = json("backups", backups(componentId, query.get("periodStart"), query.get("periodEnd")));
                if (componentId != null) {
                    answer.addProperty("componentId", componentId);
                }
                send(exchange, 200, answer);
            } else {
                send(exchange, 404, null);
            }
        }
    }

    /** A new token for a user's credentials (grant password) or a service account's Basic header (client_credentials). */
    private String issueToken(Map<String, String> form, String authorization) {
        String grant = form.getOrDefault("grant_type", "");
        boolean valid = false;
        if (grant.equals("password")) {
            valid = hasPassword("users", form.get("username"), form.get("password"));
        } else if (grant.equals("client_credentials") && authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
                    .split(":", 2);
            valid = credentials.length == 2 && hasPassword("serviceAccounts", credentials[0], credentials[1]);
        }
        if (!valid) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private boolean hasPassword(String accounts, String name, String password) {
        JsonElement expected = name == null ? null : data.getAsJsonObject(accounts).get(name);
        return expected != null && expected.getAsString().equals(password);
    }

    private JsonObject findComponent(String id) {
        for (JsonElement each : data.getAsJsonArray("components")) {
            if (each.getAsJsonObject().get("id").getAsString().equals(id)) {
                return each.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject componentView(JsonObject component) {
        JsonObject view = json("id", component.get("id"));
        view.add("type", component.get("type"));
        view.add("spec", json("configuration", component.get("configuration")));
        return view;
    }

    private JsonArray backups(String componentId, String periodStart, String periodEnd) {
        JsonArray backups = new JsonArray();
        for (JsonElement each : data.getAsJsonArray("backups")) {
            JsonObject backup = each.getAsJsonObject();
            OffsetDateTime created = OffsetDateTime.parse(backup.get("createdAt").getAsString());
            if ((componentId == null || componentId.equals(backup.get("componentId").getAsString()))
                    && (periodStart == null || !created.isBefore(OffsetDateTime.parse(periodStart)))
                    && (periodEnd == null || !created.isAfter(OffsetDateTime.parse(periodEnd)))) {
                backups.add(backup);
            }
        }
        return backups;
    }

    private static JsonObject json(String name, Object value) {
        JsonObject object = new JsonObject();
        object.add(name, value instanceof JsonElement element ? element : GSON.toJsonTree(value));
        return object;
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        sendText(exchange, code, body == null ? "" : GSON.toJson(body));
    }

    private static void sendText(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
