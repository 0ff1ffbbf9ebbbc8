/*
 * Builds VspClient instances for a host, either from a username and password or from a token, each
 * given an OkHttpClient requested from the injected factory at creation time.
 */
package com.elberen.vcf.vsp.client;

import com.elberen.vcf.lcm.sdk.common.OkHttpClientFactory;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@Slf4j
public class VspClientFactory {
    private final OkHttpClientFactory okHttpClientFactory;

    /**
     * The credential variant always connects on VspClient.DEFAULT_PORT; no port argument is
     * accepted here.
     */
    public VspClient createVspClient(final String fqdn,
                                    final String username,
                                    final String password) {
        return new VspClient(fqdn,
                             username,
                             password,
                             okHttpClient(),
                             VspClient.DEFAULT_PORT);
    }

    /**
     * The token variant passes no port, so the port is whatever that VspClient constructor
     * chooses.
     */
    public VspClient createVspClient(final String fqdn,
                                    final String token) {
        return new VspClient(fqdn,
                             token,
                             okHttpClient());
    }

    /**
     * Called once per created VspClient, so whether clients share an OkHttpClient depends entirely
     * on the factory.
     */
    public OkHttpClient okHttpClient() {
        return okHttpClientFactory.createOkHttpClient();
    }
}
