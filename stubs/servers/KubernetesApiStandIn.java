/*
 * Stand-in for the Kubernetes API server, which can't be had here: fabric8's mock server in CRUD mode, serving
 * Secrets and ConfigMaps on a loopback port. Point the library at it with KUBERNETES_API_BASE_PATH=http://localhost:PORT.
 * Usage: KubernetesApiStandIn PORT
 */

import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;

import java.net.InetAddress;
import java.util.HashMap;

public class KubernetesApiStandIn {

    public static void main(String[] args) {
        int port = Integer.parseInt(args[0]);
        // This serves plain HTTP, unlike the real API server, which serves HTTPS.
        new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(), new KubernetesCrudDispatcher(), false)
                .init(InetAddress.getLoopbackAddress(), port);
        System.out.println("Kubernetes API stand-in listening on http://localhost:" + port);
    }
}
