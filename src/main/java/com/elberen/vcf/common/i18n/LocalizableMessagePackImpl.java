/*
 * Implements message packs as Lombok-built values: rendering reads the calling thread's Spring
 * locale and passes the bundle, id and arguments to the localization facade, while withArguments
 * derives new packs through toBuilder.
 */
package com.elberen.vcf.common.i18n;

import com.elberen.vcf.common.i18n.model.MessageDetail;
import com.elberen.vcf.common.util.ObjectFormatter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Equality and hash code come from the source message and the argument map.
 */
@Builder(toBuilder = true)
@EqualsAndHashCode
public class LocalizableMessagePackImpl implements LocalizableMessagePack {

    /**
     * Must be set before any getter or build call, since they dereference it.
     */
    private LocalizableMessage sourceMessage;

    @Builder.Default
    private Map<String, Object> arguments = Map.of();

    @Override
    public LocalizableMessage getSourceMessage() {
        return sourceMessage;
    }

    @Override
    public String getMessageId() {
        return sourceMessage.getMessageId();
    }

    @Override
    public String getMessageBundleName() {
        return sourceMessage.getMessageBundleName();
    }

    @Override
    public String buildMessage() {
        // Depends on the calling thread's locale context, so the same pack can render differently
        // per request.
        Locale currentLocale = LocaleContextHolder.getLocale();
        return LocalizationProviderFacade.getLocalizedMessage(
            currentLocale, sourceMessage.getMessageBundleName(), sourceMessage.getMessageId(), arguments);
    }

    @Override
    public MessageDetail buildMessageDetail() {
        String localizedMessage = buildMessage();
        // The default message is the same message resolved in the root locale
        String defaultMessage = LocalizationProviderFacade.getLocalizedMessage(
            Locale.ROOT, sourceMessage.getMessageBundleName(), sourceMessage.getMessageId(), arguments);
        // The detail carries the formatted arguments, while the resolution above used the raw map.
        return MessageDetail.builder()
            .messageId(sourceMessage.getMessageId())
            .defaultMessage(defaultMessage)
            .localizedMessage(localizedMessage)
            .arguments(ObjectFormatter.formatMap(arguments))
            .build();
    }

    @Override
    public Map<String, Object> getArguments() {
        return Collections.unmodifiableMap(arguments);
    }

    @Override
    public LocalizableMessagePack withArguments(Map<String, Object> arguments) {
        // toBuilder keeps the same source message, only the arguments are replaced by a read-only
        // copy, and this pack is left unchanged.
        return this.toBuilder()
            .arguments(Collections.unmodifiableMap(new HashMap<>(arguments)))
            .build();
    }
}
