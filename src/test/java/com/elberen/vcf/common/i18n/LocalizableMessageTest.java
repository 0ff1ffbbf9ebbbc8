/*
 * Checks that enum constants implementing LocalizableMessage take their text from the bundle named
 * by MessageBundleSource, in the locale held by LocaleContextHolder, with positional or named
 * arguments filling the placeholders. All tests share one Spring context that is started once for
 * the class. Each test clears the locale afterwards, so a locale set in one test cannot change
 * what the next one resolves. Beyond plain messages, the tests cover the markers for missing keys
 * and arguments, the exceptions for messages that cannot be resolved, MessageDetail and its JSON
 * form, and placeholder extraction.
 */
package com.elberen.vcf.common.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elberen.vcf.common.i18n.exceptions.MissingBundleSourceAnnotationException;
import com.elberen.vcf.common.i18n.model.MessageDetail;
import com.elberen.vcf.common.i18n.utils.ArgumentFormatter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.i18n.LocaleContextHolder;

class LocalizableMessageTest {

    /**
     * Every constant resolves against the i18n.messages bundle; NOT_IN_BUNDLE is expected to have
     * no key there.
     */
    @MessageBundleSource("i18n.messages")
    enum TestMessage implements LocalizableMessage {
        GREETING, UPGRADE_DONE, READY, NOT_IN_BUNDLE;

        /**
         * Positional arguments follow this order, so withArguments("Ada", 3) fills name and then
         * count, as the French greeting shows.
         */
        @Override
        public String[] getRequiredArguments() {
            return this == GREETING ? new String[]{"name", "count"} : new String[0];
        }
    }

    /**
     * Carries no MessageBundleSource annotation, so building its message must throw
     * MissingBundleSourceAnnotationException.
     */
    enum UnmarkedMessage implements LocalizableMessage {
        ANY
    }

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void startContext() {
        // Scanning the whole com.elberen.vcf package registers beans such as
        // MessageBundleLocalizationProvider, which later tests fetch from this context.
        context = new AnnotationConfigApplicationContext("com.elberen.vcf");
    }

    @AfterAll
    static void stopContext() {
        context.close();
    }

    @AfterEach
    void resetLocale() {
        LocaleContextHolder.resetLocaleContext();
    }

    @Test
    void buildsMessagesInTheCurrentLocale() {
        // Under the French locale, a Map fills placeholders by name; READY has no placeholders, so
        // withoutArguments is enough for it.
        LocaleContextHolder.setLocale(Locale.FRENCH);
        assertEquals("Bonjour Ada, vous avez 3 nouvelles taches",
                TestMessage.GREETING.withArguments("Ada", 3).buildMessage());
        assertEquals("Mise a niveau de vsp vers 9.1 terminee",
                TestMessage.UPGRADE_DONE.withArguments(Map.of("component", "vsp", "version", "9.1")).buildMessage());
        assertEquals("VCF est pret", TestMessage.READY.withoutArguments().buildMessage());

        // Locale.ROOT resolves to the base bundle, which holds the English text.
        LocaleContextHolder.setLocale(Locale.ROOT);
        assertEquals("VCF is ready", TestMessage.READY.withoutArguments().buildMessage());
    }

    @Test
    void marksMissingKeysAndArguments() {
        // A key that is absent from the bundle gives a marker containing the message id rather
        // than an exception.
        assertEquals("[MISSING: NOT_IN_BUNDLE]", TestMessage.NOT_IN_BUNDLE.withoutArguments().buildMessage());
        LocaleContextHolder.setLocale(Locale.ROOT);
        // Only one of the two required arguments is given, so count stays unfilled and appears as
        // the undefined-key marker instead of causing a failure.
        assertEquals("Hello Ada, you have {Undefined key: count} new tasks",
                TestMessage.GREETING.withArguments("Ada").buildMessage());
    }

    @Test
    void refusesMessagesThatCannotBeResolved() {
        assertThrows(MissingBundleSourceAnnotationException.class,
                () -> UnmarkedMessage.ANY.withoutArguments().buildMessage());
        // An anonymous implementation that overrides nothing gets UnsupportedOperationException
        // from getMessageId.
        assertThrows(UnsupportedOperationException.class, () -> new LocalizableMessage() { }.getMessageId());

        // With the facade's provider cleared, building throws IllegalStateException; the finally
        // block relies on init of the context's provider bean to set a provider again, even if the
        // assertion fails.
        LocalizationProviderFacade.setBundleLocalizationProvider(null);
        try {
            assertThrows(IllegalStateException.class, () -> TestMessage.READY.withoutArguments().buildMessage());
        } finally {
            context.getBean(MessageBundleLocalizationProvider.class).init();
        }
    }

    @Test
    void buildsTheMessageDetailAndItsJson() throws Exception {
        LocaleContextHolder.setLocale(Locale.FRENCH);
        // A HashMap is used because Map.of rejects null values; the null version appears as the
        // undefined-key marker in both texts but stays null in getArguments.
        Map<String, Object> arguments = new HashMap<>(Map.of("component", "vsp"));
        arguments.put("version", null);
        MessageDetail detail = TestMessage.UPGRADE_DONE.withArguments(arguments).buildMessageDetail();

        assertEquals("UPGRADE_DONE", detail.getMessageId());
        // The default message comes from the base bundle, while the localized message follows the
        // French locale set above.
        assertEquals("Upgrade of vsp to {Undefined key: version} finished", detail.getDefaultMessage());
        assertEquals("Mise a niveau de vsp vers {Undefined key: version} terminee", detail.getLocalizedMessage());
        Map<String, String> expectedArguments = new HashMap<>(Map.of("component", "vsp"));
        expectedArguments.put("version", null);
        assertEquals(expectedArguments, detail.getArguments());

        ObjectMapper mapper = new ObjectMapper();
        // Jackson writes the detail under the keys id and args, not under the getter names, and
        // the integer argument 3 comes out as the string "3".
        JsonNode json = mapper.valueToTree(TestMessage.GREETING.withArguments("Ada", 3).buildMessageDetail());
        assertEquals("GREETING", json.get("id").asText());
        assertEquals("3", json.get("args").get("count").asText());
        assertFalse(json.has("messageId") || json.has("arguments"));

        // A bare JSON string reads into a detail whose localized message is that string and whose
        // id is the fixed conductor.log.message.
        MessageDetail plain = mapper.readValue("\"Disk is full\"", MessageDetail.class);
        assertEquals("conductor.log.message", plain.getMessageId());
        assertEquals("Disk is full", plain.getLocalizedMessage());
    }

    @Test
    void exposesTemplatesAndTheirPlaceholders() {
        String template = context.getBean(MessageBundleLocalizationProvider.class)
                .getBaseMessageTemplate("i18n.messages", "GREETING");
        assertEquals("Hello {name}, you have {count} new tasks", template);
        // The names inside braces come back as a set, and a null template gives an empty set.
        assertEquals(Set.of("name", "count"), ArgumentFormatter.extractPlaceholders(template));
        assertTrue(ArgumentFormatter.extractPlaceholders(null).isEmpty());
    }
}
