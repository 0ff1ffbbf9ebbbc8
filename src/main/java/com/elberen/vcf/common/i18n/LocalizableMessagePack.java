/*
 * Pairs a localizable message with named arguments and renders it as localized text or a message
 * detail; the static factories hide the builder-made implementation.
 */
package com.elberen.vcf.common.i18n;

import com.elberen.vcf.common.i18n.model.MessageDetail;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface LocalizableMessagePack extends Serializable {

    LocalizableMessage getSourceMessage();

    String getMessageId();

    String getMessageBundleName();

    Map<String, Object> getArguments();

    LocalizableMessagePack withArguments(Map<String, Object> namedArguments);

    String buildMessage();

    MessageDetail buildMessageDetail();

    static LocalizableMessagePack of(LocalizableMessage message) {
        // Without arguments, the builder's default empty map is kept.
        return LocalizableMessagePackImpl.builder()
            .sourceMessage(message)
            .build();
    }

    static LocalizableMessagePack of(LocalizableMessage message, Map<String, Object> namedArguments) {
        // Copies the map before making it read-only, so later changes to the caller's map leave
        // the pack unchanged.
        return LocalizableMessagePackImpl.builder()
            .sourceMessage(message)
            .arguments(Collections.unmodifiableMap(new HashMap<>(namedArguments)))
            .build();
    }
}
