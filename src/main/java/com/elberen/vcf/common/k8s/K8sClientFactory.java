package com.elberen.vcf.common.k8s;

import com.elberen.vcf.common.k8s.impl.InClusterK8sClientImpl;

import lombok.extern.slf4j.Slf4j;

/**
 * Factory for creating K8s client instances.
 *
 * <p>Currently only in-cluster clients backed by
 * {@link com.elberen.vcf.common.k8s.impl.InClusterK8sClientImpl} are supported.
 */
@Slf4j
public final class K8sClientFactory {
    private K8sClientFactory() {
    }

    /**
     * Creates an in-cluster K8s client using default service account credentials.
     *
     * <p>Use this when your client is already running inside Kubernetes and
     * needs to access the local API server. The client automatically discovers
     * the cluster credentials and namespace.
     */
    public static K8sClient createInClusterClient() {
        return new InClusterK8sClientImpl();
    }
}
