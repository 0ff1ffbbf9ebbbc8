package com.elberen.vcf.common.k8s.impl;

import com.elberen.vcf.common.k8s.K8sClient;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Secret;
import io.kubernetes.client.openapi.models.V1SecretList;
import io.kubernetes.client.util.ClientBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Kubernetes client implementation for in-cluster operations.
 *
 * <p>This client runs inside Kubernetes clusters and uses service account
 * credentials mounted in the pod. It provides a simplified interface for
 * managing secrets and config maps within the current namespace.
 *
 * <p><b>Testing Support:</b> For unit and integration tests, set the
 * {@code KUBERNETES_API_BASE_PATH} environment variable to the mock server URL.
 * This allows tests to use a mock K8s API server while maintaining
 * the same in-cluster client configuration.
 */
@Slf4j
@NoArgsConstructor
public class InClusterK8sClientImpl implements K8sClient {

    private static final String KUBERNETES_NAMESPACE_PATH =
            "/var/run/secrets/kubernetes.io/serviceaccount/namespace";
    private static final String KUBERNETES_API_BASE_PATH_ENV_VAR = "KUBERNETES_API_BASE_PATH";

    // Volatile for lazy initialization with double-checked locking
    private volatile CoreV1Api coreV1Api;
    private volatile String cachedCurrentPodNamespace;

    /**
     * Double-checked locking, so the client is built at most once per instance. The volatile field
     * lets other threads see a fully built API. If creation throws, the field stays null and the
     * next call tries again.
     */
    protected CoreV1Api getCoreV1Api() throws IOException {
        if (coreV1Api == null) {
            synchronized (this) {
                if (coreV1Api == null) {
                    ApiClient client = createInClusterApiClient();
                    // This also replaces the process-wide default client, so other code that reads
                    // Configuration's default gets this one. The last instance to initialize wins.
                    Configuration.setDefaultApiClient(client);
                    coreV1Api = new CoreV1Api(client);
                }
            }
        }
        return coreV1Api;
    }

    /**
     * Creates an API client configured for in-cluster communication.
     *
     * <p>Detects custom API base path for testing, otherwise uses service account credentials.
     * Use the {@code KUBERNETES_API_BASE_PATH} environment variable to override the
     * K8s API base path for testing purposes.
     *
     * @throws IOException if credentials cannot be loaded
     */
    protected ApiClient createInClusterApiClient() throws IOException {
        log.info("Initializing in-cluster Kubernetes API client");

        // Read only while the client is first built, so changing the variable later has no effect
        // on this instance.
        String customBasePath = System.getenv(KUBERNETES_API_BASE_PATH_ENV_VAR);

        if (isCustomBasePathConfigured(customBasePath)) {
            return createMockServiceClient(customBasePath);
        }

        return createStandardInClusterClient();
    }

    /**
     * Checks if a custom K8s API base path is configured for testing.
     *
     * @param basePath The configured base path from environment variable
     * @return true if custom base path is present and non-empty
     */
    protected boolean isCustomBasePathConfigured(String basePath) {
        // Whitespace-only values count as unset. For example, "  " falls back to the service
        // account client.
        return basePath != null && !basePath.trim().isEmpty();
    }

    /**
     * Creates a test client configured to use a custom API base path.
     * Disables SSL verification for tests.
     *
     * @param basePath The custom API base path for testing
     * @return Configured ApiClient for test environment
     */
    protected ApiClient createMockServiceClient(String basePath) {
        log.info("Using custom Kubernetes API base path for testing: {}", basePath);
        ApiClient client = new ApiClient();
        client.setBasePath(basePath);
        client.setVerifyingSsl(false); // Disable SSL for unit tests only
        return client;
    }

    /**
     * Creates a client using actual in-cluster service account credentials.
     * Despite the name, this doesn't directly read tokens - it uses the API
     * client builder which automatically handles service account authentication.
     *
     * @throws IOException if credentials cannot be loaded
     */
    protected ApiClient createStandardInClusterClient() throws IOException {
        // Uses the token and CA certificate mounted in the pod. Throws IOException when they can't
        // be loaded outside a cluster.
        ApiClient client = ClientBuilder.cluster().build();
        log.info("Kubernetes API client initialized with SSL verification enabled using service account CA certificate");
        return client;
    }

    @Override
    public V1Secret createSecretInCurrentNamespace(V1Secret secret) throws ApiException, IOException {
        String namespace = getCurrentNamespace();

        // Metadata must already be set on the secret. Unlike replace, nothing fills it in here,
        // and the namespace comes from the pod, not the body.
        log.debug("Creating Secret: {} in namespace: {}",
                secret.getMetadata().getName(), namespace);

        return getCoreV1Api().createNamespacedSecret(namespace, secret).execute();
    }

    @Override
    public List<V1Secret> listSecretsInCurrentNamespaceByLabels(String labelSelector)
            throws ApiException, IOException {
        String namespace = getCurrentNamespace();

        log.debug("Listing Secrets in namespace: {} with label selector: {}", namespace, labelSelector);
        try {
            V1SecretList secretList = getCoreV1Api()
                    .listNamespacedSecret(namespace)
                    .labelSelector(labelSelector)
                    .execute();

            List<V1Secret> secrets = secretList.getItems();
            // A null item list becomes an empty list for callers.
            List<V1Secret> result = secrets != null ? secrets : Collections.emptyList();

            log.debug("Found {} secrets matching label selector: {}", result.size(), labelSelector);
            return result;

        } catch (ApiException e) {
            log.error("Failed to list secrets with label selector '{}': HTTP {} - {}",
                    labelSelector, e.getCode(), e.getMessage(), e);
            // Rethrown unchanged after logging, so callers can still branch on the HTTP code.
            throw e;
        }
    }

    @Override
    public V1Secret replaceSecretInCurrentNamespace(String secretName, V1Secret secret) throws ApiException, IOException{
        String namespace = getCurrentNamespace();

        log.debug("Replacing Secret: {} in namespace: {}",secretName, namespace);

        // Name and namespace are overwritten from the arguments, so the body always matches the
        // request path. This changes the caller's object.
        if (secret.getMetadata() == null) {
            secret.setMetadata(new V1ObjectMeta());
        }
        secret.getMetadata().setName(secretName);
        secret.getMetadata().setNamespace(namespace);

        return getCoreV1Api().replaceNamespacedSecret(secretName, namespace, secret).execute();
    }

    @Override
    public void deleteSecretInCurrentNamespace(String secretName) throws ApiException, IOException {
        String namespace = getCurrentNamespace();

        log.debug("Deleting Secret: {} in namespace: {}", secretName, namespace);

        getCoreV1Api().deleteNamespacedSecret(secretName, namespace).execute();
    }

    /**
     * Not synchronized: two threads calling this first may both read the file, and each stores
     * what it read. The "default" fallback is cached too, so the file is never read again for this
     * instance.
     */
    protected String getCurrentNamespace() {
        if (cachedCurrentPodNamespace == null) {
            cachedCurrentPodNamespace = readNamespaceFromFileSystem();
        }
        return cachedCurrentPodNamespace;
    }

    /**
     * Returns the trimmed file content. An existing but empty file gives an empty string, not
     * "default". A missing file or a read failure gives "default".
     */
    private String readNamespaceFromFileSystem() {
        try {
            Path namespacePath = Paths.get(KUBERNETES_NAMESPACE_PATH);
            if (Files.exists(namespacePath)) {
                String namespace = Files.readString(namespacePath).trim();
                log.debug("Detected current namespace: {}", namespace);
                return namespace;
            }
        } catch (IOException e) {
            log.warn("Failed to read namespace from service account mount: {}, defaulting to 'default'", e.getMessage());
            return "default";
        }

        log.warn("Namespace file not found at service account mount, defaulting to 'default'");
        return "default";
    }

    @Override
    public V1ConfigMap createConfigMapInCurrentNamespace(V1ConfigMap configMap) throws ApiException, IOException {
        String namespace = getCurrentNamespace();

        log.debug("Creating ConfigMap: {} in namespace: {}",
                configMap.getMetadata().getName(), namespace);

        return getCoreV1Api().createNamespacedConfigMap(namespace, configMap).execute();
    }

    @Override
    public V1ConfigMap getConfigMapInCurrentNamespace(String name) throws ApiException, IOException {
        String namespace = getCurrentNamespace();

        log.trace("Retrieving ConfigMap: {} from namespace: {}", name, namespace);

        return getCoreV1Api().readNamespacedConfigMap(name, namespace).execute();
    }

    @Override
    public V1ConfigMap updateConfigMapInCurrentNamespace(V1ConfigMap configMap) throws ApiException, IOException {
        String namespace = getCurrentNamespace();
        // The target name comes from the body's metadata, which must be present. The body's
        // namespace is left as given.
        String name = configMap.getMetadata().getName();

        log.trace("Updating ConfigMap: {} in namespace: {}", name, namespace);

        return getCoreV1Api().replaceNamespacedConfigMap(name, namespace, configMap).execute();
    }

    @Override
    public void deleteConfigMapInCurrentNamespace(String name) throws ApiException, IOException {
        String namespace = getCurrentNamespace();

        log.debug("Deleting ConfigMap: {} from namespace: {}", name, namespace);

        getCoreV1Api().deleteNamespacedConfigMap(name, namespace).execute();
    }
}
