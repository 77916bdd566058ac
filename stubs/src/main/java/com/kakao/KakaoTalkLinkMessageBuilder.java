/*
 * Stand-in for the Kakao SDK's KakaoTalkLinkMessageBuilder, which no registry serves: collects the
 * parts of a KakaoTalk link message and builds them into a URL-encoded query string with the keys
 * text, image_url, image_width, image_height, button_text and button_url (only the parts added).
 */
package com.kakao;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects message parts in a LinkedHashMap, so build() emits them in the order they were first
 * added, and adding the same part again replaces its value. build() joins them as key=value pairs
 * separated by '&', URL-encodes each value as UTF-8, and throws if no text was added.
 */
public class KakaoTalkLinkMessageBuilder {

    private final Map<String, String> parts = new LinkedHashMap<>();

    KakaoTalkLinkMessageBuilder() {
    }

    public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
        checkNotEmpty(text, "text");
        parts.put("text", text);
        return this;
    }

    public KakaoTalkLinkMessageBuilder addImage(String url, int width, int height)
            throws KakaoParameterException {
        checkNotEmpty(url, "image url");
        if (width < 1 || height < 1) {
            throw new KakaoParameterException("image size must be positive: " + width + "x" + height);
        }
        parts.put("image_url", url);
        parts.put("image_width", String.valueOf(width));
        parts.put("image_height", String.valueOf(height));
        return this;
    }

    public KakaoTalkLinkMessageBuilder addWebButton(String text, String url)
            throws KakaoParameterException {
        checkNotEmpty(text, "button text");
        checkNotEmpty(url, "button url");
        parts.put("button_text", text);
        parts.put("button_url", url);
        return this;
    }

    public String build() throws KakaoParameterException {
        if (!parts.containsKey("text")) {
            throw new KakaoParameterException("a message needs text");
        }
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> part : parts.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(part.getKey()).append('=')
                        .append(URLEncoder.encode(part.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new KakaoParameterException("cannot encode message: " + e.getMessage());
        }
        return query.toString();
    }

    private static void checkNotEmpty(String value, String name) throws KakaoParameterException {
        if (value == null || value.isEmpty()) {
            throw new KakaoParameterException(name + " is missing");
        }
    }
}
