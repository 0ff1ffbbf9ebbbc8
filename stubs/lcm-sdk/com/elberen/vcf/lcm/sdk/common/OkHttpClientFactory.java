/*
 * Stand-in for the LCM SDK's OkHttpClientFactory, which belongs to another SDK of the platform that no registry
 * serves. It hands out a plain OkHttpClient that trusts what the JVM trusts (javax.net.ssl.trustStore).
 */
package com.elberen.vcf.lcm.sdk.common;

import okhttp3.OkHttpClient;

import org.springframework.stereotype.Component;

@Component
public class OkHttpClientFactory {

    public OkHttpClient createOkHttpClient() {
        return new OkHttpClient();
    }
}
