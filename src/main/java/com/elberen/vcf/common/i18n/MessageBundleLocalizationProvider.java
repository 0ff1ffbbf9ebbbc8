/*
 * Reads a message template from a ResourceBundle for the requested locale and fills in its named
 * arguments with ArgumentFormatter. Spring's initialization of this bean also registers it as the
 * static facade's provider. Lookup failures come back as bracketed placeholder strings instead of
 * exceptions.
 */
package com.elberen.vcf.common.i18n;

import com.elberen.vcf.common.i18n.utils.ArgumentFormatter;

import jakarta.annotation.PostConstruct;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class MessageBundleLocalizationProvider implements LocalizationProvider {

    /**
     * This method is called by Spring after the component is created and all its dependencies are injected.
     * It sets this component instance into the static facade.
     */
    @PostConstruct
    public void init() {
        // Until this runs, the facade throws IllegalStateException, so a static lookup made before
        // Spring initializes this bean fails.
        LocalizationProviderFacade.setBundleLocalizationProvider(this);
        log.info("MessageBundleLocalizationProvider initialized and set in LocalizationProviderFacade.");
    }

    @Override
    public String getLocalizedMessage(Locale locale, String bundle, String messageId, Map<String, Object> arguments) {

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        // The context class loader can be null, so fall back to the loader of this class to still
        // find bundles on its classpath.
        if (classLoader == null) {
            classLoader = this.getClass().getClassLoader();
        }


        try {
            String baseMessage = getLocalizedMessage(classLoader, locale, bundle, messageId);

            return ArgumentFormatter.formatNamedArguments(bundle, messageId, baseMessage, arguments);
        } catch (MissingResourceException missingEx) {
            log.error("Message with Id: {} not found", messageId);
            return "[MISSING: " + messageId + "]";
        } catch (Exception ex) {
            log.error("Error getting message with Id: {}} in locale: {}", messageId, locale, ex);
            return "[ERROR: " + messageId + "]";
        }

    }

    private String getLocalizedMessage(ClassLoader classLoader,
                                       Locale locale,
                                       String bundle,
                                       String messageKey) {

        ResourceBundle messagesBundle =
            ResourceBundle.getBundle(bundle, locale, classLoader);

        return messagesBundle.getString(messageKey);
    }

    /**
     * Unlike the public lookup, this reads the Locale.ROOT template, applies no arguments and lets
     * MissingResourceException reach the caller.
     */
    public String getBaseMessageTemplate(String bundle, String messageKey) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = this.getClass().getClassLoader();
        }
        // Get the base message and return that.
        ResourceBundle messagesBundle =
            ResourceBundle.getBundle(bundle, Locale.ROOT, classLoader);

        return messagesBundle.getString(messageKey);
    }


}
