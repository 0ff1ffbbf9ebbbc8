package com.elberen.vcf.common.i18n;

import java.util.Locale;
import java.util.Map;

import lombok.Setter;

public class LocalizationProviderFacade {

    @Setter
    private static LocalizationProvider bundleLocalizationProvider;

    public static String getLocalizedMessage(Locale locale, String bundle, String messageId, Map<String, Object> arguments) {
        if (bundleLocalizationProvider == null) {
            // This indicates a critical configuration error where a consumer app
            // failed to provide a LocalizationProvider bean.
            throw new IllegalStateException("LocalizationProvider has not been set in LocalizationProviderFacade. " +
                "Ensure a Spring-managed LocalizationProvider component is active.");
        }
        return bundleLocalizationProvider.getLocalizedMessage(locale, bundle, messageId, arguments);
    }
}
