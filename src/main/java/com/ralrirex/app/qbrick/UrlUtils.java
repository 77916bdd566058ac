/*
 * Recognizes app URLs for brick lists, brick forms, brick details and profiles, and extracts their
 * parts by regex. Each pattern accepts an optional http, https or qbrick scheme with a host, or a
 * bare path, allows surrounding whitespace, and must match the whole string. Capture groups share
 * one layout: 1 is the scheme, 2 the host, 3 the path with its query or anchor, and the pattern's
 * own fields start at 4. The is* methods test a URL, while the group getters re-run the match and
 * return null when the URL does not fit.
 */
package com.ralrirex.app.qbrick;

import android.support.annotation.Nullable;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {
    private static Pattern patternBrickListUrl;
    private static Pattern patternBrickListUrlTag;

    private static Pattern patternBrickFormUrl;
    private static Pattern patternBrickDetailUrl;
    private static Pattern patternProfileUrl;

    static {
        patternBrickListUrl = Pattern.compile(
                "\\s*" +
                        "(?:(https?|qbrick):\\/\\/([^\\/]+))?[\\/]?" +
                        "(" +
                        "\\/posts\\?" +
                        "([a-z]+)=(\\S+)" +
                        ")" +
                        "\\s*"
        );

        // Same shape as the list pattern, but the only key accepted is "tag".
        patternBrickListUrlTag = Pattern.compile(
                "\\s*" +
                        "(?:(https?|qbrick):\\/\\/([^\\/]+))?[\\/]?" +
                        "(" +
                        "\\/posts\\?" +
                        "tag=(\\S+)" +
                        ")" +
                        "\\s*"
        );

        // Example: "/posts/new?parent=7" gives group 4 "7"; "/posts/new" alone also matches, with
        // group 4 null.
        patternBrickFormUrl = Pattern.compile(
                "\\s*" +
                        "(?:(https?|qbrick):\\/\\/([^\\/]+))?[\\/]?" +
                        "(" +
                        "\\/posts\\/new" +
                        "(?:\\?parent=(\\d+))?" +
                        ")" +
                        "\\s*"
        );

        patternBrickDetailUrl = Pattern.compile(
                "\\s*" +
                        "(?:(https?|qbrick):\\/\\/([^\\/]+))?[\\/]?" +
                        "(" +
                        "\\/posts\\/(\\d+)" +
                        "(?:#(\\S+))?" +
                        ")" +
                        "\\s*"
        );

        // Group 4 is digits or "me"; the optional type query becomes group 5.
        patternProfileUrl = Pattern.compile(
                "\\s*" +
                        "(?:(https?|qbrick):\\/\\/([^\\/]+))?[\\/]?" +
                        "(" +
                        "\\/profiles\\/(\\d+|me)" +
                        "(?:\\?type=(\\S+))?" +
                        ")" +
                        "\\s*"
        );
    }

    public static boolean isBrickListUrlTag(String url) {
        // Null or empty input returns false instead of reaching the matcher.
        if (Strings.isNullOrEmpty(url)) return false;

        return patternBrickListUrlTag.matcher(url).matches();
    }

    @Nullable
    public static List<String> getGroupsFromBrickListUrl(String url) {
        List<String> groupList = null;
        if (!Strings.isNullOrEmpty(url)) {
            Matcher match = patternBrickListUrl.matcher(url);
            if (match.matches()) {
                groupList = new ArrayList<String>();
                // Collects all five groups in order; groups 1 and 2 are null for a bare path. The
                // result is null, not empty, when the URL is empty or does not match.
                for (int i = 1; i <= 5; i++) {
                    groupList.add(match.group(i));
                }
            }
        }
        return groupList;
    }

    public static boolean isBrickFormUrl(String url) {
        if (Strings.isNullOrEmpty(url)) return false;

        return patternBrickFormUrl.matcher(url).matches();
    }

    public static String getGroupFromBrickFormUrl(String url, int groupIdx) {
        // Unlike isBrickFormUrl there is no null check here, so url must be non-null.
        Matcher match = patternBrickFormUrl.matcher(url);
        return !match.matches() ? null : match.group(groupIdx);
    }

    public static int getParentFromBrickFormUrl(String url) {
        String parent = getGroupFromBrickFormUrl(url, 4);
        return Utils.parseNonNegativeInt(parent);
    }

    public static boolean isBrickDetailUrl(String url) {
        if (Strings.isNullOrEmpty(url)) return false;

        return patternBrickDetailUrl.matcher(url).matches();
    }

    private static String getGroupFromBrickDetailUrl(String url, int groupIdx) {
        Matcher match = patternBrickDetailUrl.matcher(url);
        return !match.matches() ? null : match.group(groupIdx);
    }

    public static String getProtocolFromBrickDetailUrl(String url) {
        return getGroupFromBrickDetailUrl(url, 1);
    }

    public static String getBrickDetailShortUrl(String url) {
        return getGroupFromBrickDetailUrl(url, 3);
    }

    public static int getIdFromBrickDetailUrl(String url) {
        String id = getGroupFromBrickDetailUrl(url, 4);
        return Utils.parseNonNegativeInt(id);
    }

    public static String getAnchorFromBrickDetailUrl(String url) {
        return getGroupFromBrickDetailUrl(url, 5);
    }

    public static String stripAnchor(String url) {
        int idx = url.indexOf('#');
        // Everything from the first '#' is removed: "/posts/12#c3" gives "/posts/12", and a URL
        // without '#' comes back unchanged.
        return (idx < 0) ? url : url.substring(0, idx);
    }

    public static String getGroupFromProfileUrl(String url, int groupIdx) {
        Matcher match = patternProfileUrl.matcher(url);
        return !match.matches() ? null : match.group(groupIdx);
    }

    public static int getUserIdFromProfileUrl(String url) {
        String id = getGroupFromProfileUrl(url, 4);
        // "me" maps to 0; a numeric id goes through Utils.parseNonNegativeInt.
        if ("me".equals(id)) {
            // "me" refers to the current user
            return 0;
        }
        return Utils.parseNonNegativeInt(id);
    }

    public static String replaceHttpsWithHttp(String url) {
        if (url == null) {
            return null;
        }
        if (url.startsWith("https")) {
            // Substitute http for https
            return "http" + url.substring(5);
        }
        return url;
    }
}
