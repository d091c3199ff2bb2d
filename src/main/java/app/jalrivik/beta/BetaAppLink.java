/*
 * Accepts an incoming link only if its raw path is exactly /user and it has no userinfo, and its
 * scheme and authority match one of three forms: the given native scheme with authority open,
 * https to planner.example with no port or port 443, or http to planner.example with no port or
 * port 80. Any accepted link is rewritten to the https URL on planner.example; anything else gives
 * null.
 */
package app.jalrivik.beta;

import java.net.URI;
import java.net.URISyntaxException;

final class BetaAppLink {
    private static final String HOST = "planner.example";

    private BetaAppLink() {}

    static String normalize(String raw, String nativeScheme) {
        // Null inputs and strings over 8192 characters are rejected before parsing, and a string
        // that does not parse as a URI also yields null.
        if (raw == null || nativeScheme == null || raw.length() > 8192) return null;
        final URI uri;
        try {
            uri = new URI(raw);
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
        final String scheme = uri.getScheme();
        final String authority = uri.getRawAuthority();
        if (scheme == null || authority == null || uri.getRawUserInfo() != null
                || !"/user".equals(uri.getRawPath())) return null;
        final boolean valid;
        if (nativeScheme.equalsIgnoreCase(scheme)) {
            valid = "open".equalsIgnoreCase(authority);
        } else if ("https".equalsIgnoreCase(scheme)) {
            valid = HOST.equalsIgnoreCase(authority) || (HOST + ":443").equalsIgnoreCase(authority);
        } else if ("http".equalsIgnoreCase(scheme)) {
            valid = HOST.equalsIgnoreCase(authority) || (HOST + ":80").equalsIgnoreCase(authority);
        } else {
            return null;
        }
        if (!valid) return null;
        return "https://" + HOST + "/user"
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
    }
}
