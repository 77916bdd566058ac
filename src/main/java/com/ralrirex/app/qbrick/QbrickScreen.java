package com.ralrirex.app.qbrick;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QbrickScreen {

    /*
     * qbrick URL regex matchers
     */
    private static Pattern patternQbrickUrl = Pattern.compile("\\s*(?:(https?|qbrick):\\/\\/([^\\/]+))(\\/\\S*)?\\s*");
    private Matcher matcherQbrickUrl;

    /**
     * Besides the fixed host list below, a host also counts as internal when it fits this address
     * shape with port 3000.
     */
    private static Pattern patternQbrickDomain = Pattern.compile("192.168.\\d{2}.\\d{3}:3000");
    private Matcher matcherQbrickDomain;

    /**
     * Matches "/" or "/posts", either one optionally followed by a query whose first parameter
     * name becomes group 1, the list kind. For "/posts?tag=a&q=b" the value part swallows the
     * rest, so the kind is "tag". "/posts/new" does not match, because only a query may follow
     * "/posts".
     */
    private static Pattern patternBrickListUrl = Pattern.compile("\\/(?:posts)?(?:\\?(\\w+)=(?:\\S+))?");
    private Matcher matcherBrickListUrl;

    /**
     * Group 1 is the numeric post id and an anchor may follow, so "/posts/42#c3" matches with id
     * 42.
     */
    private static Pattern patternBrickDetailUrl = Pattern.compile("\\/posts\\/(\\d+)(?:\\#[\\S]+)?");
    private Matcher matcherBrickDetailUrl;

    private static Pattern patternBrickFormUrl = Pattern.compile("\\/posts\\/new(?:\\?[\\w|&|=]+)?");
    private Matcher matcherBrickFormUrl;

    private static Pattern patternNotificationUrl = Pattern.compile("\\/messages(?:\\?[\\w|&|=]+)?");
    private Matcher matcherBrickNotificationUrl;

    /**
     * Group 1 is the profile id or "me"; group 2 is an optional sub-page that no method in this
     * class reads.
     */
    private static Pattern patternProfileUrl = Pattern.compile("\\/profiles\\/(\\w+)(?:\\/(\\w+))?(?:\\?[\\w|&|=]+)?");
    private Matcher matcherProfileUrl;

    private static Pattern patternBrickAnchor = Pattern.compile("(?:[^#]+)?#(\\S+)");
    private Matcher matcherBrickAnchor;

    /**
     * Group 1 is the raw query between "?" and any "#", which setQueryValue splits into pairs.
     */
    private static Pattern patternBrickQuery = Pattern.compile("(?:[^\\?#]+)?\\?([^#]+)(?:#\\S+)?");
    private Matcher matcherBrickQuery;

    /**
     * Hosts are compared exactly, port included, so "localhost:3000" matches but "localhost" does
     * not.
     */
    private static String[] internalDomains = {"beta.app.example","www.polls.example", "localhost:3000", "www.qbrick.example"};

    public enum Type{BRICK_LIST_ALL, BRICK_LIST_TAG, BRICK_LIST_SEARCH, BRICK_LIST_CATEGORY, BRICK_LIST_UNKNOWN, BRICK_DETAIL, BRICK_FORM, NOTIFICATION, PROFILE_ME, PROFILE_OTHER, UNKNOWN, EXTERNAL};

    private Type type;

    private String fullUrl;
    /**
     * Path, query and anchor of an internal URL, or "/" when the URL has none.
     */
    private String shortUrl;
    private String urlPrefix;
    private HashMap<String, String> queryMap = new HashMap<String, String>();


    public QbrickScreen(String webUrl) {
        matcherQbrickUrl = patternQbrickUrl.matcher(webUrl);

        /*
         * matcherQbrickUrl matches with any URLs given. In other words,
         * matcherQbrickUrl.matches() always returns true for any URLs!!!
         * It returns false only for incomplete URL such as without scheme.
         *
         * checkExternalUrl:
         * matcherQbrickUrl.group(1) represents "http" or "https" or qbrick protocol "qbrick".
         * matcherQbrickUrl.group(2) represents Qbrick hostname or external hostname.
         * matcherQbrickUrl.group(3) represents the rest of url
         */
        if(this.checkExternalUrl() == false) {
            this.fullUrl   = webUrl;
            this.shortUrl  = Strings.isNullOrEmpty(matcherQbrickUrl.group(3)) ? "/" : matcherQbrickUrl.group(3);
            this.urlPrefix = matcherQbrickUrl.group(1) + "://" + matcherQbrickUrl.group(2);

            // The order matters: setQueryValue reads the query matcher, and setUrlType reads both
            // the matchers and the query map.
            setMatcherValue();
            setQueryValue();
            setUrlType();
        }
    }

    public boolean isBrickListUrl() {
        return type == Type.BRICK_LIST_CATEGORY ||type == Type.BRICK_LIST_SEARCH ||type == Type.BRICK_LIST_ALL ||type == Type.BRICK_LIST_UNKNOWN ||type == Type.BRICK_LIST_TAG;
    }

    public boolean isBrickDetailUrl() {
        return type == Type.BRICK_DETAIL;
    }

    public boolean isBrickFormUrl() {
        return type == Type.BRICK_FORM;
    }

    public boolean isNotification() {
        return type == Type.NOTIFICATION;
    }

    public boolean isProfileUrl() { return type == Type.PROFILE_ME || type == Type.PROFILE_OTHER; }

    public boolean isMyProfileUrl() { return type == Type.PROFILE_ME; }

    public boolean isQbrickUrl() { return type != Type.EXTERNAL; }

    public int getBrickDetailId() {
        return matcherBrickDetailUrl.matches() == false ? -1 : Utils.parseNonNegativeInt(matcherBrickDetailUrl.group(1));
    }

    public int getProfileId() {
        if(matcherProfileUrl.matches() == false) return -1;
        else {
            String id = matcherProfileUrl.group(1);
            // "me" maps to 0, which setUrlType treats as the user's own profile; any id not above
            // 0 is treated the same way.
            return "me".equals(id) ? 0 : Utils.parseNonNegativeInt(id);
        }
    }

    public String getQueryValue(String name) { return queryMap.get(name); }

    public String getTagValue() { return getQueryValue("tag"); }

    public String getAnchor() { return matcherBrickAnchor.group(1); }

    public String getBrickListKind() { return matcherBrickListUrl.group(1); }

    public Type getUrlType() { return type; }

    public boolean isTagBrickListUrl() { return "tag".equals(getBrickListKind()); }

    private boolean checkExternalUrl() {
        if(matcherQbrickUrl.matches() == false) { type = Type.EXTERNAL; return true; }

        String hostname = matcherQbrickUrl.group(2);

        matcherQbrickDomain = patternQbrickDomain.matcher(hostname);

        if(matcherQbrickDomain.matches() == false) {
            for (int i = 0; i < internalDomains.length; i++) {
                if (internalDomains[i].equals(hostname)) return false;
            }
            type = Type.EXTERNAL; return true;
        } else return false;
    }

    private void setMatcherValue() {
        matcherBrickListUrl = patternBrickListUrl.matcher(shortUrl);
        matcherBrickDetailUrl = patternBrickDetailUrl.matcher(shortUrl);
        matcherBrickFormUrl = patternBrickFormUrl.matcher(shortUrl);
        matcherBrickNotificationUrl = patternNotificationUrl.matcher(shortUrl);
        matcherProfileUrl = patternProfileUrl.matcher(shortUrl);
        matcherBrickAnchor = patternBrickAnchor.matcher(shortUrl);
        matcherBrickQuery = patternBrickQuery.matcher(shortUrl);

        /* Run each matcher once so that its groups can be read later */
        matcherBrickListUrl.matches();
        matcherBrickDetailUrl.matches();
        matcherBrickFormUrl.matches();
        matcherBrickNotificationUrl.matches();
        matcherProfileUrl.matches();
        matcherBrickAnchor.matches();
        matcherBrickQuery.matches();
    }

    private void setQueryValue() {
        if(matcherBrickQuery.matches() == false) return;

        // Pairs are split on "&" and then on "=". A name without "=" maps to "", only the text
        // between the first and second "=" is kept, and a repeated name keeps its last value. For
        // example, "?tag=java&x" gives tag→java and x→"".
        String[] pairStrings = matcherBrickQuery.group(1).split("&");
        for(int i=0;i< pairStrings.length; i++) {
            String[] pair = pairStrings[i].split("=");
            queryMap.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
    }

    private void setUrlType() {

        // The list pattern is tried first, then detail, form, notification and profile; the first
        // match wins, so this order decides any overlap.
        if (matcherBrickListUrl.matches()) {
            String kind = getBrickListKind();

            if (Strings.isNullOrEmpty(kind)) { type = Type.BRICK_LIST_ALL; }
            else if ("category".equals(kind)) { type = "all".equals(getQueryValue("category")) ? Type.BRICK_LIST_ALL : Type.BRICK_LIST_CATEGORY; }
            else if ("tag".equals(kind)) { type = Type.BRICK_LIST_TAG; }
            else if ("q".equals(kind)) { type = Type.BRICK_LIST_SEARCH; }
            else { type = Type.BRICK_LIST_UNKNOWN; }
        }

        else if (matcherBrickDetailUrl.matches()) { type = Type.BRICK_DETAIL; }
        else if (matcherBrickFormUrl.matches()) { type = Type.BRICK_FORM; }
        else if (matcherBrickNotificationUrl.matches()) { type = Type.NOTIFICATION; }
        else if (matcherProfileUrl.matches()) { type = getProfileId() > 0 ? Type.PROFILE_OTHER : Type.PROFILE_ME; }
        else type = Type.UNKNOWN;
    }

}
