/*
 * Runs the in-cluster K8sClient against fabric8's CRUD mock server, which stores Secrets and
 * ConfigMaps in memory and serves them back, so each create, replace, update and delete can be
 * checked by reading the result back. The server is started once for the class, before
 * K8sClientFactory.createInClusterClient builds the client, and its state carries over between
 * tests. For that reason the unfiltered Secret listing depends on the ConfigMap test creating no
 * Secrets.
 */
package com.elberen.vcf.common.k8s;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Secret;

import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the client against fabric8's CRUD mock server, started on the port that KUBERNETES_API_BASE_PATH names
 * (set for the test run in pom.xml).
 */
class InClusterK8sClientTest {

    private static KubernetesMockServer server;
    private static K8sClient client;

    @BeforeAll
    static void startApiServer() {
        // The final false makes the mock server use plain HTTP rather than HTTPS.
        server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(),
                new KubernetesCrudDispatcher(), false);
        // Only the port of the variable's URI is used, so the variable must name an explicit port;
        // URI.getPort gives -1 when it has none.
        server.init(InetAddress.getLoopbackAddress(), URI.create(System.getenv("KUBERNETES_API_BASE_PATH")).getPort());
        client = K8sClientFactory.createInClusterClient();
    }

    @AfterAll
    static void stopApiServer() {
        server.destroy();
    }

    /**
     * Builds a Secret labelled app=<app> whose data key user holds the UTF-8 bytes of the given
     * user; the label selectors below filter on that label.
     */
    private static V1Secret secret(String name, String app, String user) {
        return new V1Secret().apiVersion("v1").kind("Secret")
                .metadata(new V1ObjectMeta().name(name).labels(Map.of("app", app)))
                .putDataItem("user", user.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> names(List<V1Secret> secrets) {
        return secrets.stream().map(secret -> secret.getMetadata().getName()).toList();
    }

    @Test
    void managesSecretsInTheCurrentNamespace() throws Exception {
        client.createSecretInCurrentNamespace(secret("vsp-credentials", "vsp", "admin"));
        client.createSecretInCurrentNamespace(secret("sddc-credentials", "sddc", "root"));
        // Two secrets exist, but the selector app=vsp must return only the first one.
        assertEquals(List.of("vsp-credentials"), names(client.listSecretsInCurrentNamespaceByLabels("app=vsp")));

        // The replacement carries no metadata, yet the test expects the result to have the name
        // from the call and the namespace default.
        V1Secret replaced = client.replaceSecretInCurrentNamespace("vsp-credentials",
                new V1Secret().apiVersion("v1").kind("Secret").putDataItem("user", "operator".getBytes(StandardCharsets.UTF_8)));
        assertEquals("vsp-credentials", replaced.getMetadata().getName());
        assertEquals("default", replaced.getMetadata().getNamespace());
        assertEquals("operator", new String(replaced.getData().get("user"), StandardCharsets.UTF_8));

        client.deleteSecretInCurrentNamespace("vsp-credentials");
        // A null selector lists every secret in the namespace, so only sddc-credentials is left
        // after the delete.
        assertEquals(List.of("sddc-credentials"), names(client.listSecretsInCurrentNamespaceByLabels(null)));
    }

    @Test
    void managesConfigMapsInTheCurrentNamespace() throws Exception {
        client.createConfigMapInCurrentNamespace(new V1ConfigMap().apiVersion("v1").kind("ConfigMap")
                .metadata(new V1ObjectMeta().name("upgrade-plan")).data(Map.of("target", "9.0")));

        V1ConfigMap configMap = client.getConfigMapInCurrentNamespace("upgrade-plan");
        assertEquals(Map.of("target", "9.0"), configMap.getData());

        // data(...) changes the fetched object in place, so the update sends its existing
        // metadata, including the name, along with the new data.
        client.updateConfigMapInCurrentNamespace(configMap.data(Map.of("target", "9.1")));
        assertEquals(Map.of("target", "9.1"), client.getConfigMapInCurrentNamespace("upgrade-plan").getData());

        client.deleteConfigMapInCurrentNamespace("upgrade-plan");
        // After the delete, get fails with an ApiException that carries HTTP 404 instead of
        // returning null.
        ApiException missing = assertThrows(ApiException.class, () -> client.getConfigMapInCurrentNamespace("upgrade-plan"));
        assertEquals(404, missing.getCode());
    }
}
