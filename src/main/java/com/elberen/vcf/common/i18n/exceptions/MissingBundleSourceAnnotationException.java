/*
 * Unchecked exception whose message names the class that lacks the @MessageBundleSource
 * annotation.
 */
package com.elberen.vcf.common.i18n.exceptions;

public class MissingBundleSourceAnnotationException extends RuntimeException {
    public MissingBundleSourceAnnotationException(Class<?> clazz) {
        super("Class: " + clazz.getName() + " is missing the @MessageBundleSource annotation.");
    }
}
