/*
 * Carries a message id, default and localized text and named arguments; Jackson reads the "id" and
 * "args" keys, and a bare JSON string becomes a detail through the factory below.
 */
package com.elberen.vcf.common.i18n.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@ToString
@EqualsAndHashCode
public class MessageDetail {

	@JsonProperty("id")
	private String messageId;

	private String defaultMessage;

	private String localizedMessage;

	@JsonProperty("args")
	private Map<String, String> arguments;

	/**
	 * Both texts get the same string under a fixed id, and arguments stay null.
	 */
	@JsonCreator
	public static MessageDetail fromString(String message) {
		// A null input gives null, not an empty detail.
		if (message == null) {
			return null;
		}

		return MessageDetail.builder()
				.messageId("conductor.log.message")
				.defaultMessage(message)
				.localizedMessage(message)
				.build();
	}
}
