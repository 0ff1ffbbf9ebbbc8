package com.elberen.vcf.common.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageBundleSource {
    /**
     * The name of the message bundle resource.
     *
     * @return The name of the message bundle resource.
     */
    String value();
}
