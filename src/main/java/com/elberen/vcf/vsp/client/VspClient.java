package com.elberen.vcf.vsp.client;

import com.elberen.vcf.vsp.api.client.ActionApi;
import com.elberen.vcf.vsp.api.client.BackupAndRestoreApi;
import com.elberen.vcf.vsp.api.client.ConfigurationApi;
import com.elberen.vcf.vsp.api.client.IdentityApi;
import com.elberen.vcf.vsp.api.client.InventoryApi;
import com.elberen.vcf.vsp.api.client.OtherApi;
import com.elberen.vcf.vsp.api.client.TasksApi;
import com.elberen.vcf.vsp.api.client.invoker.ApiClient;
import com.elberen.vcf.vsp.api.client.invoker.ApiException;
import com.elberen.vcf.vsp.api.client.invoker.auth.HttpBearerAuth;
import com.elberen.vcf.vsp.api.client.model.ComponentResponse;
import com.elberen.vcf.vsp.api.client.model.ComponentsResponse;
import com.elberen.vcf.vsp.api.client.model.TokenResponse;
import com.elberen.vcf.vsp.api.client.model.VspConfiguration;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import okhttp3.OkHttpClient;

/**
 * VspClient, a wrapper around the swagger-generated client. Takes care of authentication and updates the base path according to configured
 * domain or IP and port.
 */
@Slf4j
public class VspClient extends ApiClient {
    public static final String GRANT_TYPE_PASSWORD = "password";
    public static final String GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
    public static final int DEFAULT_RETRYABLE_API_CALL_TIMEOUT = 300000;
    public static final int DEFAULT_RETRYABLE_API_CALL_ERROR_LOG_THRESHOLD = 30000;
    public static final int[] DEFAULT_RETRYABLE_API_CALL_SLEEP_INTERVALS = new int[]{500, 3000, 5000, 6250, 7500, 10000};
    private static final String BEARER_AUTH_TYPE = "bearerHttpAuthentication"; //this is the name of the HTTP Bearer auth
    private static final Integer DEFAULT_VSP_TASK_RETRY_INTERVAL_SECONDS = 30;
    private static final Integer DEFAULT_VSP_TASK_RETRY_COUNT = 60;
    private static final List<String> TASK_IN_PROGRESS_STATUSES = List.of("PENDING", "RUNNING", "QUEUED");
    private static final List<String> TASK_SUCCESS_STATUSES = List.of("SUCCEEDED", "COMPLETED");
    private static final List<String> TASK_FAILED_STATUSES = List.of("ERROR", "FAILED");
    private static final Gson GSON = new Gson();
    static int DEFAULT_PORT = 443;
    private final int port;

    /**
     * Constructs an ApiClient without setting up authentication.
     *
     * @param fqdn       domain or IP
     * @param port       port
     * @param httpClient client used for HTTPS calls
     */
    public VspClient(final String fqdn,
                     final int port,
                     final OkHttpClient httpClient) {
        this.port = port;

        setBasePath(buildUrl(fqdn).toString());
        setHttpClient(httpClient);
    }

    public VspClient(final String fqdn,
                     final String username,
                     final String password,
                     final OkHttpClient httpClient,
                     final int port) {

        this.port = port;

        setupClientAuth(fqdn,
                        httpClient,
                        () -> retryableCall(() -> getBearerToken(username,
                                                                 password)));
    }

    VspClient(final String fqdn,
              final String token,
              final OkHttpClient httpClient) {
        this.port = DEFAULT_PORT;

        setupClientAuth(fqdn,
                        httpClient,
                        () -> validateToken(token));
    }

    public TasksApi taskApi() {
        return new TasksApi(this);
    }

    public InventoryApi inventoryApi() {
        return new InventoryApi(this);
    }

    public IdentityApi identityApi() {
        return new IdentityApi(this);
    }

    public ConfigurationApi configurationApi() {
        return new ConfigurationApi(this);
    }

    public BackupAndRestoreApi backupAndRestoreApi() {
        return new BackupAndRestoreApi(this);
    }

    public ActionApi getActionApi() {
        return new ActionApi(this);
    }

    public String getBearerToken() {
        val auth = getAuthentication(BEARER_AUTH_TYPE);
        if (auth instanceof HttpBearerAuth httpBearerAuth) {
            return httpBearerAuth.getBearerToken();
        }
        return null;
    }

    private URL buildUrl(final String fqdn) {
        try {
            val baseUrl = new URL(getBasePath());
            return new URL(baseUrl.getProtocol(),
                           fqdn,
                           port,
                           baseUrl.getPath());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // fail fast
        }
    }

    private static boolean isVspSvcAccount(final String username) {
        return username != null &&
               (username.startsWith("vsp/") || username.startsWith("vcf-fleet-lcm/"));
    }

    private String getBearerToken(final String username,
                                  final String password) {
        final var identityApi = new IdentityApi(this);
        try {
            TokenResponse tokenResponse;
            if (isVspSvcAccount(username)) {
                log.info("Acquiring auth token from: {}, for svc account: {}", getBasePath(), username);
                tokenResponse = identityApi.identityTokenPost(GRANT_TYPE_CLIENT_CREDENTIALS, "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes()), null, null);
            } else {
                log.info("Acquiring auth token from: {}, for user account: {}", getBasePath(), username);
                tokenResponse = identityApi.identityTokenPost(GRANT_TYPE_PASSWORD, null, username, password);
            }
            return tokenResponse.getAccessToken();
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    private String validateToken(final String token) {
        setBearerToken(token);
        // check whether the token is valid
        OtherApi otherApi = new OtherApi(this);
        try {
            log.trace("Calling VSP's health api to validate token");
            otherApi.getHealth("");
            return token;
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
    }

    private void setupClientAuth(final String fqdn,
                                 final OkHttpClient httpClient,
                                 final Supplier<String> supplier) {
        setBasePath(buildUrl(fqdn).toString());
        setHttpClient(httpClient);
        // initialize bearer token
        String token = supplier.get();
        getAuthentications().forEach((key, auth) -> {
            if (auth instanceof HttpBearerAuth bearerAuth) {
                bearerAuth.setBearerToken(token);
            }
        });
    }

    // Util methods

    @FunctionalInterface
    public interface RetryableCall<T> {
        T call() throws ApiException;
    }

    @Getter
    public static class ApiCallTimeoutException extends RuntimeException {
        private final ApiException lastApiException;

        public ApiCallTimeoutException(final long deadline,
                                       final ApiException apiException) {
            super("Deadline (" + deadline + ") reached before successfully invoking the VSP API",
                  apiException);
            this.lastApiException = apiException;
        }
    }


    public <T> T retryableCall(final RetryableCall<T> callable) {
        return retryableCall(callable,
                             null,
                             System.currentTimeMillis() + DEFAULT_RETRYABLE_API_CALL_TIMEOUT,
                             DEFAULT_RETRYABLE_API_CALL_ERROR_LOG_THRESHOLD,
                             DEFAULT_RETRYABLE_API_CALL_SLEEP_INTERVALS);
    }

    public <T> T retryableCall(final RetryableCall<T> callable,
                               final long deadlineMs) {
        return retryableCall(callable,
                             null,
                             deadlineMs,
                             DEFAULT_RETRYABLE_API_CALL_ERROR_LOG_THRESHOLD,
                             DEFAULT_RETRYABLE_API_CALL_SLEEP_INTERVALS);
    }

    public <T> T retryableCall(final RetryableCall<T> callable,
                               final long deadlineMs,
                               final long errorLogThresholdMs,
                               final int[] sleepIntervalsMs) {
        return retryableCall(callable,
                             null,
                             deadlineMs,
                             errorLogThresholdMs,
                             sleepIntervalsMs);
    }

    /**
     * Executes a remote call, retrying {@link ApiException}s with rotating sleep intervals until a deadline.
     *
     * @param callable                 The remote API call to be invoked.
     * @param customExceptionValidator An (optional) {@link BiFunction} deciding, from the attempt number and the {@link ApiException},
     *                                 whether the call is retried. By default network errors (code 0) and http codes of 404 and above
     *                                 are retried. {@link ApiException}s wrapped in a {@link RuntimeException} are unwrapped first.
     * @param deadlineMs               The deadline up to which the API should be retried.
     * @param errorLogThresholdMs      The length of time prior to deadline after which every ignored {@link ApiException} is logged
     *                                 along with its stack trace.
     * @param sleepIntervalsMs         The sleep interval (in MS) in between the API call attempts (uses rotating values starting at 0 index).
     * @throws ApiCallTimeoutException In case of retried {@link ApiException}s but still no success after `deadline`.
     * @throws ApiException            In case of an {@link ApiException} that is not retried.
     * @throws RuntimeException        In case of other {@link RuntimeException}s.
     */
    @SneakyThrows
    public <T> T retryableCall(final RetryableCall<T> callable,
                               final BiFunction<Integer, ApiException, Boolean> customExceptionValidator,
                               final long deadlineMs,
                               final long errorLogThresholdMs,
                               final int[] sleepIntervalsMs) {
        val exceptionValidator = (Objects.nonNull(customExceptionValidator) ? customExceptionValidator :
                                  (BiFunction<Integer, ApiException, Boolean>) (i,
                                                                                e) -> e.getCode() == 0 ||
                                                                                      e.getCode() >= 404);

        final var startTime = System.currentTimeMillis();
        ApiException lastKnownException = null;
        int lastBadHttpCode = -1;

        // Loop repeatedly
        int attempt = 0;
        while (System.currentTimeMillis() < deadlineMs) {
            try {
                // try to perform the actual call
                T result = callable.call();

                // call succeeded
                final var secondsWaited = (System.currentTimeMillis() - startTime) / 1000;
                if (secondsWaited > 60) {
                    log.info("The VSP API responded successfully after waiting {}m and {}s",
                             secondsWaited / 60,
                             secondsWaited % 60);
                } else {
                    log.info("The VSP API responded successfully after waiting {} second(s)",
                             secondsWaited);
                }

                return result;
            } catch (ApiException | RuntimeException e) {
                // Note: exceptions coming from the VSP level may be wrapped in RuntimeException out of which we
                //       need to extract the exceptions properly (along with the actual HTTP status code)
                final ApiException t = (e instanceof ApiException ? (ApiException) e :
                                        (e.getCause() instanceof ApiException ? (ApiException) e.getCause() :
                                         null));
                if (Objects.isNull(t)) {
                    throw e; // RuntimeException in case of other that ApiException
                }

                // retry only the exceptions accepted by the validator
                if (exceptionValidator.apply(attempt, t)) {
                    lastKnownException = t; // keep track of the last ApiException

                    // Log only once every (sleep list size/2 + 1) attempts, or if the http error code changes
                    final var okToLog = (attempt % ((sleepIntervalsMs.length / 2) + 1) == 0);
                    final var httpCodeChanged = (lastBadHttpCode != t.getCode());
                    final var logAtInfo = (deadlineMs - errorLogThresholdMs <= System.currentTimeMillis());

                    // Close to the deadline every error is logged with its stack trace
                    if (logAtInfo) {
                        log.info("Ignoring VSP API error (call attempt {})",
                                 attempt,
                                 t);

                        lastBadHttpCode = t.getCode();
                    } else if (okToLog || httpCodeChanged) {
                        if (t.getCode() == 0) {
                            // case of network errors (e.g. SSLProtocol/ConnectionRefused/UnknownHost, etc.)
                            log.info("Ignoring '{}' error when trying to call VSP (call attempt {})",
                                     t.getCause().getMessage(),
                                     attempt);
                        } else {
                            // case of HTTP errors
                            log.info("Ignoring {} VSP API error (call attempt {})",
                                     t.getCode(),
                                     attempt);
                        }

                        lastBadHttpCode = t.getCode();
                    }

                    // wait before next attempt (use 0-index based rotating index)
                    Thread.sleep(sleepIntervalsMs[attempt++ % sleepIntervalsMs.length]);

                    continue;
                }

                throw t;
            }
        }

        throw new ApiCallTimeoutException(deadlineMs,
                                          lastKnownException);
    }


    public Optional<ComponentResponse> getVspClusterComponent() throws ApiException {
        InventoryApi inventoryApi = inventoryApi();
        ComponentsResponse componentsResponse = inventoryApi.listComponents("vsp");

        // check that we have only one component
        if (componentsResponse.getComponents() != null &&
            !componentsResponse.getComponents().isEmpty() &&
            componentsResponse.getComponents().size() == 1) {
            ComponentResponse componentResponse = componentsResponse.getComponents().getFirst();

            if (componentResponse.getSpec() != null && componentResponse.getSpec().getConfiguration() != null) {
                return Optional.of(componentResponse);
            } else {
                return Optional.empty();
            }

        } else {
            log.error("Expected to have exactly one VSP component, but instead received: {}", componentsResponse);
            return Optional.empty();
        }
    }

    public VspConfiguration getVspConfigurationFromComponent(final ComponentResponse componentResponse) {
        if (componentResponse != null && componentResponse.getSpec() != null && componentResponse.getSpec().getConfiguration() != null) {
            return GSON.fromJson(GSON.toJson(componentResponse.getSpec().getConfiguration()),
                                 VspConfiguration.class);
        }
        return null;
    }

}
