package com.elberen.vcf.common.i18n;

import com.elberen.vcf.common.i18n.exceptions.MissingBundleSourceAnnotationException;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface LocalizableMessage extends Serializable {

    /**
     * Gets the unique identifier for this message within its bundle.
     * If the implementing class is an enum, this will default to {@code name()}.
     * Otherwise, this method must be overridden.
     */
    default String getMessageId() {
        if (this instanceof Enum) {
            return ((Enum<?>) this).name();
        }
        throw new UnsupportedOperationException(
            "The class: " + this.getClass().getName() + " must either be an enum or override the getMessageId() method.");
    }

    /**
     * Gets the name of the message bundle resource.
     * The default implementation finds the @MessageBundleSource annotation on the class.
     */
    default String getMessageBundleName() {
        MessageBundleSource annotation = this.getClass().getAnnotation(MessageBundleSource.class);
        if (annotation != null) {
            return annotation.value();
        }
        throw new MissingBundleSourceAnnotationException(this.getClass());
    }

    /**
     * Creates a pack with the given named arguments.
     *
     * @param namedArguments A map of named arguments.
     *
     * @return A {@link LocalizableMessagePack} holding the source message and the arguments.
     */
    default LocalizableMessagePack withArguments(Map<String, Object> namedArguments) {
        return LocalizableMessagePack.of(
            this,
            namedArguments == null ? Map.of() : Collections.unmodifiableMap(new HashMap<>(namedArguments))
        );
    }

    /**
     * Creates a pack with arguments mapped in order from the provided value list.
     *
     * @param arguments An array of values to be used for message formatting.
     *                  Values are mapped to keys based on the order defined in {@link #getRequiredArguments()}.
     * @return A {@link LocalizableMessagePack} holding the constructed named arguments map.
     */
    default LocalizableMessagePack withArguments(Object... arguments) {
        Map<String, Object> argMap = new HashMap<>();
        if (arguments != null && arguments.length > 0) {
            String[] requiredArgs = getRequiredArguments();
            if (requiredArgs != null) {
                for (int i = 0; i < requiredArgs.length; i++) {
                    Object resolvedValue = (i < arguments.length) ? arguments[i] : null;
                    argMap.put(requiredArgs[i], resolvedValue);
                }
            }
        }
        return withArguments(argMap);
    }

    /**
     * Creates a pack with no arguments.
     *
     * @return A {@link LocalizableMessagePack} holding the source message and an empty arguments map.
     */
    default LocalizableMessagePack withoutArguments() {
        return LocalizableMessagePack.of(this, Map.of());
    }

    /**
     * Gets the ordered list of argument keys required by this message.
     * This must be overridden by implementers to support varargs conversion.
     *
     * @return An array of argument keys.
     */
    default String[] getRequiredArguments() {
        return new String[0];
    }
}
