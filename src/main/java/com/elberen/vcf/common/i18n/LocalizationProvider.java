package com.elberen.vcf.common.i18n;

import java.util.Locale;
import java.util.Map;

public interface LocalizationProvider {
    /**
     * Retrieves a localized message.
     *
     * @param locale The locale to use.
     * @param bundle The name of the message bundle.
     * @param messageId The ID of the message.
     * @param arguments The arguments to format the message with.
     * @return The formatted, localized message.
     */
    String getLocalizedMessage(Locale locale, String bundle, String messageId, Map<String, Object> arguments);
}
