/*
 * An example caller of vcf-common, as a Spring application of the platform would use it. example/run.sh runs it
 * against the stand-ins of stubs/.
 */

import com.elberen.vcf.common.i18n.LocalizableMessage;
import com.elberen.vcf.common.i18n.LocalizableMessagePack;
import com.elberen.vcf.common.i18n.MessageBundleSource;
import com.elberen.vcf.common.k8s.K8sClient;
import com.elberen.vcf.common.k8s.K8sClientFactory;
import com.elberen.vcf.vsp.api.client.invoker.ApiException;
import com.elberen.vcf.vsp.api.client.model.Backup;
import com.elberen.vcf.vsp.api.client.model.ConfigurationRequest;
import com.elberen.vcf.vsp.api.client.model.Node;
import com.elberen.vcf.vsp.client.VspClient;
import com.elberen.vcf.vsp.client.VspClientFactory;
import com.elberen.vcf.vsp.service.VspService;

import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Secret;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Walks through the library's three areas in turn: localized messages, Kubernetes secrets and
 * config maps in the current namespace, then the vsp REST service. The context opened in main
 * provides the vsp client factory as a bean.
 */
public class VcfCommonExample {

    /**
     * The annotation names the bundle the enum's messages are read from, and each constant takes
     * the arguments named by getRequiredArguments.
     */
    @MessageBundleSource("example-messages")
    enum ExampleMessage implements LocalizableMessage {
        COMPONENTS_FOUND;

        @Override
        public String[] getRequiredArguments() {
            // main supplies two values for these names, 2 and "vsp", in this same order.
            return new String[]{"count", "type"};
        }
    }

    public static void main(String[] args) throws Exception {
        // Scanning com.elberen.vcf registers the library's components so that VspClientFactory can
        // be fetched below; try-with-resources closes the context when main ends.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.elberen.vcf")) {
            // The pack is built once, and only its rendering changes with the locale.
            LocalizableMessagePack message = ExampleMessage.COMPONENTS_FOUND.withArguments(2, "vsp");
            for (Locale locale : List.of(Locale.ENGLISH, Locale.FRENCH)) {
                // buildMessage is called after the locale is set, so each pass of the loop prints
                // the message in that locale; French stays set after the loop.
                LocaleContextHolder.setLocale(locale);
                System.out.println("i18n [" + locale + "]: " + message.buildMessage());
            }
            // Called with French still set from the loop.
            System.out.println("i18n detail: " + message.buildMessageDetail());

            K8sClient k8s = K8sClientFactory.createInClusterClient();
            // Secret data holds raw bytes, so the username is encoded as UTF-8 here and decoded as
            // UTF-8 when it is listed below.
            k8s.createSecretInCurrentNamespace(new V1Secret().apiVersion("v1").kind("Secret")
                    .metadata(new V1ObjectMeta().name("vsp-credentials").labels(Map.of("app", "vsp")))
                    .putDataItem("username", "admin@local".getBytes(StandardCharsets.UTF_8)));
            // The selector app=vsp matches the label given to the secret just created.
            for (V1Secret secret : k8s.listSecretsInCurrentNamespaceByLabels("app=vsp")) {
                System.out.println("k8s secret " + secret.getMetadata().getNamespace() + "/" + secret.getMetadata().getName()
                        + ": username=" + new String(secret.getData().get("username"), StandardCharsets.UTF_8));
            }
            k8s.createConfigMapInCurrentNamespace(new V1ConfigMap().apiVersion("v1").kind("ConfigMap")
                    .metadata(new V1ObjectMeta().name("upgrade-plan")).data(Map.of("target", "9.0.1")));
            // The fetched map is changed with data(...) and sent back whole, so the later read
            // shows target as 9.1.0 instead of 9.0.1.
            V1ConfigMap plan = k8s.getConfigMapInCurrentNamespace("upgrade-plan");
            k8s.updateConfigMapInCurrentNamespace(plan.data(Map.of("target", "9.1.0")));
            System.out.println("k8s config map upgrade-plan: " + k8s.getConfigMapInCurrentNamespace("upgrade-plan").getData());
            // Both objects are removed so they do not remain in the namespace after the run.
            k8s.deleteSecretInCurrentNamespace("vsp-credentials");
            k8s.deleteConfigMapInCurrentNamespace("upgrade-plan");

            VspClientFactory factory = context.getBean(VspClientFactory.class);
            VspClient client = factory.createVspClient("localhost", "admin@local", "VspAdmin-1");
            VspService vsp = new VspService(client);
            // getFirst throws NoSuchElementException if the service returns no component of type
            // vsp.
            UUID id = vsp.listComponents("vsp").getComponents().getFirst().getId();
            System.out.println("vsp components of type vsp: " + id);
            System.out.println("vsp component " + id + ": " + vsp.getComponent(id).getSpec().getConfiguration());
            System.out.println("vsp volume groups: " + vsp.listComponentVolumes(id).getVolumeGroups().stream()
                    .map(group -> group.getName() + " " + group.getSizeGb() + " GB").toList());
            System.out.println("vsp nodes: " + vsp.getNodes().getNodes().stream().map(Node::getHostname).toList());
            // The configuration map mixes strings and an integer node count; the printed value is
            // the status of the returned task.
            System.out.println("vsp configuration applied, task " + vsp.updateComponentConfig(id, new ConfigurationRequest()
                    ._configuration(Map.of("version", "9.1.0", "fqdn", "vsp.vcf.test", "nodeCount", 5))).getStatus());
            OffsetDateTime start = OffsetDateTime.parse("2026-11-01T00:00:00Z");
            // The window runs one month from start, computed with plusMonths.
            System.out.println("vsp backups in November 2026: " + vsp.getBackups(start, start.plusMonths(1)).getBackups()
                    .stream().map(Backup::getId).toList());
            System.out.println("vsp cluster configuration: "
                    + client.getVspConfigurationFromComponent(client.getVspClusterComponent().orElseThrow()));

            // A client with a wrong password should fail to be created: an ApiException is
            // reported by its HTTP code, any other exception in full.
            try {
                factory.createVspClient("localhost", "admin@local", "wrong-password");
            } catch (Exception e) {
                System.out.println("vsp with a wrong password: "
                        + (e instanceof ApiException refused ? "HTTP " + refused.getCode() : e));
            }
        }
    }
}
