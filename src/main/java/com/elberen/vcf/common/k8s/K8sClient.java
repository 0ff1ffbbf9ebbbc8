/*
 * Declares the calls the rest of the program uses to create, read, replace and delete Kubernetes
 * Secrets and ConfigMaps without naming a namespace; every method can throw the client's
 * ApiException or an IOException.
 */
package com.elberen.vcf.common.k8s;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1Secret;

import java.io.IOException;
import java.util.List;

public interface K8sClient {
    // Secret operations
    V1Secret createSecretInCurrentNamespace(V1Secret secret) throws ApiException, IOException;

    /**
     * The label selector is passed as one string, so callers build the selector text themselves.
     */
    List<V1Secret> listSecretsInCurrentNamespaceByLabels(String labelSelector) throws ApiException, IOException;

    /**
     * Takes the target name separately from the Secret body.
     */
    V1Secret replaceSecretInCurrentNamespace(String name, V1Secret secret) throws ApiException, IOException;

    void deleteSecretInCurrentNamespace(String name) throws ApiException, IOException;

    // ConfigMap operations
    V1ConfigMap createConfigMapInCurrentNamespace(V1ConfigMap configMap) throws ApiException, IOException;

    V1ConfigMap getConfigMapInCurrentNamespace(String name) throws ApiException, IOException;

    /**
     * Unlike the Secret replace, no separate name is passed.
     */
    V1ConfigMap updateConfigMapInCurrentNamespace(V1ConfigMap configMap) throws ApiException, IOException;

    void deleteConfigMapInCurrentNamespace(String name) throws ApiException, IOException;
}
