/*
 * Before each test, a fresh HTTPS server gets its own localhost certificate,
 * VspClient.DEFAULT_PORT is pointed at the server's port, and the factory is given an OkHttpClient
 * that trusts only that certificate. Responses are queued with answer before a call and the
 * recorded request is taken afterwards, so the queue has to match the order of HTTP calls exactly.
 * Creating a client from a ready-made token sends a health request, which clientWithToken answers
 * and discards. The tests cover the two token grants, the path and query of each service
 * operation, how errors are wrapped, the retry loop, and the lookup of the VSP cluster component.
 */
package com.elberen.vcf.vsp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elberen.vcf.lcm.sdk.common.OkHttpClientFactory;
import com.elberen.vcf.vsp.api.client.invoker.ApiException;
import com.elberen.vcf.vsp.api.client.model.ComponentResponse;
import com.elberen.vcf.vsp.api.client.model.ConfigurationRequest;
import com.elberen.vcf.vsp.api.client.model.VspConfiguration;
import com.elberen.vcf.vsp.service.VspService;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The VSP jobs through VspClientFactory, VspClient and VspService, against okhttp's MockWebServer over HTTPS.
 */
class VspClientTest {
    private static final String COMPONENT_ID = "6f1c2f4e-8a11-4c52-9a3e-2b7d3f0c9a01";
    /**
     * A single vsp component whose spec.configuration holds version, fqdn and nodeCount; it is
     * used both inside list answers and as a single-component answer.
     */
    private static final String VSP_COMPONENT = "{\"id\":\"" + COMPONENT_ID + "\",\"type\":\"vsp\","
            + "\"spec\":{\"configuration\":{\"version\":\"9.0.1\",\"fqdn\":\"vsp.vcf.test\",\"nodeCount\":3}}}";
    /**
     * Passed as the last argument of retryableCall; the values are small so that retries in these
     * tests finish quickly.
     */
    private static final int[] SHORT_SLEEPS = {1, 2};

    private MockWebServer server;
    private VspClientFactory factory;

    @BeforeEach
    void startServer() throws Exception {
        // The certificate names localhost as a subject alternative name, so hostname verification
        // passes for the host "localhost" that the tests pass to the factory.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        server.start();
        // DEFAULT_PORT is a mutable static, so setting it before the factory is used sends clients
        // to this server's random port; it keeps that value after the test.
        VspClient.DEFAULT_PORT = server.getPort();

        // Trust is limited to the test certificate inside this OkHttpClient, so the handshake
        // succeeds without changing the JVM's default trust store.
        HandshakeCertificates trusted = new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build();
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager()).build();
        // The anonymous subclass makes every client that the factory creates use the same trusting
        // OkHttpClient.
        factory = new VspClientFactory(new OkHttpClientFactory() {
            @Override
            public OkHttpClient createOkHttpClient() {
                return httpClient;
            }
        });
    }

    @AfterEach
    void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Each call queues one response; MockWebServer answers requests in the order the responses
     * were queued.
     */
    private void answer(int code, String body) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body).setHeader("Content-Type", "application/json"));
    }

    /**
     * The empty 200 answers the health check that creation sends, and takeRequest removes that
     * request so that later takeRequest calls see only the test's own requests.
     */
    private VspClient clientWithToken(String token) throws InterruptedException {
        answer(200, "");
        VspClient client = factory.createVspClient("localhost", token);
        server.takeRequest();
        return client;
    }

    @Test
    void userAccountGetsAPasswordGrantTokenUsedAsBearer() throws Exception {
        answer(200, "{\"access_token\":\"user-token\"}");
        VspClient client = factory.createVspClient("localhost", "admin@local", "VspAdmin-1");

        RecordedRequest tokenRequest = server.takeRequest();
        assertEquals("POST", tokenRequest.getMethod());
        assertEquals("/api/v1/identity/token", tokenRequest.getPath());
        // The body is compared as a set of pairs so field order does not matter; the @ in the user
        // name arrives encoded as %40.
        assertEquals(Set.of("grant_type=password", "username=admin%40local", "password=VspAdmin-1"),
                Set.of(tokenRequest.getBody().readUtf8().split("&")));
        // The password grant sends its credentials in the form body, not in an Authorization
        // header.
        assertNull(tokenRequest.getHeader("Authorization"));
        assertEquals("user-token", client.getBearerToken());

        answer(200, "{\"nodes\":[]}");
        new VspService(client).getNodes();
        // The token from the grant is then sent as a Bearer header on service calls.
        assertEquals("Bearer user-token", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    void serviceAccountGetsAClientCredentialsTokenAfterARetry() throws Exception {
        // The first token request gets 503 and the second succeeds, so the client has to retry;
        // this account name leads to the client-credentials grant instead of the password grant
        // used for admin@local.
        answer(503, "");
        answer(200, "{\"access_token\":\"svc-token\"}");
        VspClient client = factory.createVspClient("localhost", "vsp/backup-agent", "BackupAgent-1");

        // Discards the failed first attempt so that the next request taken is the retry.
        server.takeRequest();
        RecordedRequest tokenRequest = server.takeRequest();
        assertEquals("grant_type=client_credentials", tokenRequest.getBody().readUtf8());
        // For this grant the credentials travel as HTTP Basic, name:password in Base64, rather
        // than as form fields.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("vsp/backup-agent:BackupAgent-1".getBytes(StandardCharsets.UTF_8)),
                tokenRequest.getHeader("Authorization"));
        assertEquals("svc-token", client.getBearerToken());
    }

    @Test
    void tokenIsCheckedWithTheHealthOperation() throws Exception {
        assertEquals("given-token", clientWithToken("given-token").getBearerToken());

        answer(401, "");
        // A 401 from the health check makes client creation fail with a RuntimeException whose
        // cause is the ApiException.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> factory.createVspClient("localhost", "stale"));
        assertEquals(401, assertInstanceOf(ApiException.class, refused.getCause()).getCode());
        RecordedRequest health = server.takeRequest();
        // The health operation is called with an empty service query parameter.
        assertEquals("/api/v1/health?service=", health.getPath());
        assertEquals("Bearer stale", health.getHeader("Authorization"));
    }

    /**
     * Queues the answer, runs the operation, then checks the method and path of the one request it
     * sent; the result is returned so the caller can assert on the parsed model.
     */
    private <T> T call(String answer, Supplier<T> operation, String method, String path) throws InterruptedException {
        answer(200, answer);
        T result = operation.get();
        RecordedRequest request = server.takeRequest();
        assertEquals(method, request.getMethod());
        assertEquals(path, request.getPath());
        return result;
    }

    @Test
    void serviceCallsEachOperation() throws Exception {
        VspService service = new VspService(clientWithToken("t"));
        UUID id = UUID.fromString(COMPONENT_ID);
        OffsetDateTime start = OffsetDateTime.of(2026, 11, 1, 0, 0, 0, 0, ZoneOffset.UTC);
        // The two bounds of one month, written in UTC ISO-8601 form with their colons encoded as
        // %3A, as they are expected in the backup queries below.
        String period = "periodStart=2026-11-01T00%3A00%3A00Z&periodEnd=2026-12-01T00%3A00%3A00Z";

        assertEquals(id, call("{\"components\":[" + VSP_COMPONENT + "]}", () -> service.listComponents("vsp"),
                "GET", "/api/v1/inventory/components?type=vsp").getComponents().getFirst().getId());
        assertEquals("vsp", call(VSP_COMPONENT, () -> service.getComponent(id),
                "GET", "/api/v1/inventory/components/" + id).getType());
        assertEquals(200, call("{\"volumeGroups\":[{\"name\":\"vsp-data\",\"sizeGb\":200}]}", () -> service.listComponentVolumes(id),
                "GET", "/api/v1/inventory/components/" + id + "/volume-groups").getVolumeGroups().getFirst().getSizeGb());
        assertEquals("node-1", call("{\"nodes\":[{\"id\":\"node-1\",\"hostname\":\"n1\"}]}", service::getNodes,
                "GET", "/api/v1/inventory/nodes").getNodes().getFirst().getId());
        // Only the method, the path and the parsed task status are checked; the request body is
        // not inspected.
        assertEquals("COMPLETED", call("{\"id\":\"task-1\",\"status\":\"COMPLETED\"}",
                () -> service.updateComponentConfig(id, new ConfigurationRequest()._configuration(Map.of("nodeCount", 5))),
                "PUT", "/api/v1/configuration/components/" + id).getStatus());
        assertEquals("backup-1", call("{\"backups\":[{\"id\":\"backup-1\",\"componentId\":\"" + id + "\"}]}",
                () -> service.getBackups(start, start.plusMonths(1)),
                "GET", "/api/v1/backups?" + period).getBackups().getFirst().getId());
        assertEquals(id, call("{\"componentId\":\"" + id + "\",\"backups\":[]}",
                () -> service.getComponentBackups(id, start, start.plusMonths(1)),
                "GET", "/api/v1/backups/components/" + id + "?" + period).getComponentId());
    }

    @Test
    void serviceTurnsApiErrorsIntoRuntimeExceptions() throws Exception {
        VspService service = new VspService(clientWithToken("t"));
        OffsetDateTime now = OffsetDateTime.now();

        // The body is plain text without a JSON content type; the test expects it to stay
        // available unparsed through getResponseBody, along with code 406.
        server.enqueue(new MockResponse().setResponseCode(406).setBody("SFTP destination is not configured"));
        ApiException sftp = assertInstanceOf(ApiException.class,
                assertThrows(RuntimeException.class, () -> service.getBackups(now.minusDays(1), now)).getCause());
        assertEquals(406, sftp.getCode());
        assertEquals("SFTP destination is not configured", sftp.getResponseBody());

        // A 404 for a single component also arrives as a RuntimeException wrapping ApiException,
        // not as an empty result.
        answer(404, "");
        assertInstanceOf(ApiException.class,
                assertThrows(RuntimeException.class, () -> service.getComponent(UUID.randomUUID())).getCause());
    }

    @Test
    void retryableCallRetriesUntilTheDeadline() throws Exception {
        VspClient client = clientWithToken("t");
        long deadline = System.currentTimeMillis() + 10_000;
        AtomicInteger attempts = new AtomicInteger();

        // The first attempt throws 503 and the second returns a value, so a 503 is retried and
        // exactly two attempts are made.
        assertEquals("done", client.retryableCall(() -> {
            if (attempts.incrementAndGet() == 1) {
                throw new ApiException(503, "unavailable");
            }
            return "done";
        }, deadline, 0, SHORT_SLEEPS));
        assertEquals(2, attempts.get());

        attempts.set(0);
        ApiException badRequest = new ApiException(400, "bad request");
        // Without a predicate, a 400 is not retried: the same exception object is rethrown after a
        // single attempt.
        assertSame(badRequest, assertThrows(ApiException.class, () -> client.retryableCall(() -> {
            attempts.incrementAndGet();
            throw badRequest;
        }, deadline, 0, SHORT_SLEEPS)));
        assertEquals(1, attempts.get());

        ApiException unavailable = new ApiException(503, "unavailable");
        // With the deadline 50 ms ahead and every attempt failing with 503, the loop gives up with
        // ApiCallTimeoutException, which keeps the last ApiException.
        VspClient.ApiCallTimeoutException timeout = assertThrows(VspClient.ApiCallTimeoutException.class,
                () -> client.retryableCall(() -> {
                    throw unavailable;
                }, System.currentTimeMillis() + 50, 0, SHORT_SLEEPS));
        assertSame(unavailable, timeout.getLastApiException());

        attempts.set(0);
        // The overload that takes a predicate lets it decide about retries; with attempt < 2, even
        // a 400 is retried, and three attempts are expected before it is rethrown.
        assertSame(badRequest, assertThrows(ApiException.class, () -> client.retryableCall(() -> {
            attempts.incrementAndGet();
            throw badRequest;
        }, (attempt, e) -> attempt < 2, deadline, 0, SHORT_SLEEPS)));
        assertEquals(3, attempts.get());

        IllegalStateException other = new IllegalStateException("not an API error");
        // An exception that is not an ApiException comes out as the same object, without being
        // wrapped.
        assertSame(other, assertThrows(IllegalStateException.class, () -> client.retryableCall(() -> {
            throw other;
        }, deadline, 0, SHORT_SLEEPS)));
    }

    @Test
    void findsTheSingleVspClusterComponent() throws Exception {
        VspClient client = clientWithToken("t");

        answer(200, "{\"components\":[" + VSP_COMPONENT + "]}");
        // The lookup lists components filtered by type=vsp and returns the single match.
        ComponentResponse component = client.getVspClusterComponent().orElseThrow();
        assertEquals("/api/v1/inventory/components?type=vsp", server.takeRequest().getPath());
        // The configuration is read from the component's spec.configuration.
        VspConfiguration configuration = client.getVspConfigurationFromComponent(component);
        assertEquals("9.0.1", configuration.getVersion());
        assertEquals("vsp.vcf.test", configuration.getFqdn());
        assertEquals(3, configuration.getNodeCount());

        // An empty list, two matching components, and a component whose spec has no configuration
        // each give an empty Optional rather than an error.
        for (String components : List.of("", VSP_COMPONENT + "," + VSP_COMPONENT,
                "{\"id\":\"" + COMPONENT_ID + "\",\"type\":\"vsp\",\"spec\":{}}")) {
            answer(200, "{\"components\":[" + components + "]}");
            assertTrue(client.getVspClusterComponent().isEmpty(), components);
        }
    }
}
