/*
 * Finds named placeholders of the form {name} in message text and fills them from an argument map.
 * Both methods share one compiled pattern, and formatting rebuilds the text match by match, so "Hi
 * {user}" with user "Ann" becomes "Hi Ann".
 */
package com.elberen.vcf.common.i18n.utils;

import com.elberen.vcf.common.util.ObjectFormatter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ArgumentFormatter {

	/**
	 * Captures letters, digits, underscores or hyphens between braces, so "{a b}" is left
	 * unmatched.
	 */
	private static final String PLACEHOLDER_PATTERN = "\\{([\\w-]+)}";

	private static final Pattern PATTERN = Pattern.compile(PLACEHOLDER_PATTERN);

	private static final String UNDEFINED_PLACEHOLDER_VALUE = "{Undefined key: %s}";

	/**
	 * Repeated names collapse into one set entry.
	 */
	public static Set<String> extractPlaceholders(String message) {
		if (message == null || message.isEmpty()) {
			return new HashSet<>();
		}

		Set<String> placeholders = new HashSet<>();

		Matcher matcher = PATTERN.matcher(message);

		while (matcher.find()) {
			placeholders.add(matcher.group(1));
		}

		return placeholders;
	}

	public static String formatNamedArguments(String bundle, String messageKey, String baseMessage, Map<String, Object> arguments) {
		Matcher matcher = PATTERN.matcher(baseMessage);
		StringBuilder result = new StringBuilder();

		while (matcher.find()) {
			String key = matcher.group(1);

			Object replacementObject = arguments.get(key);

			String replacement;

			if (replacementObject == null) {
				// A key mapped to null gets the same marker as an absent key.
				replacement = Matcher.quoteReplacement(String.format(UNDEFINED_PLACEHOLDER_VALUE, key));
				log.warn("Undefined argument: {} in message id: {} in bundle: {}", key, messageKey, bundle);
			} else {
				// quoteReplacement keeps "$" and "\" in values literal rather than group
				// references.
				replacement = Matcher.quoteReplacement(ObjectFormatter.formatObject(replacementObject));
			}

			matcher.appendReplacement(result, replacement);
		}

		// Adds any text after the last placeholder.
		matcher.appendTail(result);
		return result.toString();
	}
}
