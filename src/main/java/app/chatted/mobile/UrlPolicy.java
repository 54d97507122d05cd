package app.chatted.mobile;

import android.net.Uri;

import java.util.Locale;

final class UrlPolicy {
    private final Uri baseUri;
    private final String scopePath;

    UrlPolicy(String baseUrl) {
        this.baseUri = Uri.parse(baseUrl);
        String path = baseUri.getPath();
        // The scope always ends in "/", so "/chattedx" cannot pass a prefix test meant for
        // "/chatted".
        this.scopePath = ensureTrailingSlash(path == null || path.trim().isEmpty() ? "/chatted/" : path);
    }

    boolean isInternal(Uri candidate) {
        return isTrustedOrigin(candidate) && candidate != null && pathWithinScope(candidate.getPath());
    }

    boolean isTrustedOrigin(Uri candidate) {
        if (candidate == null) {
            return false;
        }
        String candidateScheme = candidate.getScheme();
        String candidateHost = candidate.getHost();
        if (candidateScheme == null || candidateHost == null) {
            return false;
        }
        return candidateScheme.equalsIgnoreCase(baseUri.getScheme())
                && candidateHost.equalsIgnoreCase(baseUri.getHost())
                && effectivePort(candidate) == effectivePort(baseUri);
    }

    boolean shouldOpenExternally(Uri candidate) {
        if (candidate == null) {
            return false;
        }
        String scheme = candidate.getScheme();
        if (scheme == null) {
            return false;
        }
        String normalized = scheme.toLowerCase(Locale.US);
        // These schemes never go outside the app, even when they are not internal.
        if (normalized.equals("about")
                || normalized.equals("javascript")
                || normalized.equals("data")
                || normalized.equals("blob")) {
            return false;
        }
        return !isInternal(candidate);
    }

    String allowedOriginRule() {
        StringBuilder value = new StringBuilder();
        value.append(baseUri.getScheme()).append("://").append(baseUri.getHost());
        int port = baseUri.getPort();
        // getPort gives -1 when the URL has no port, so the rule omits a default port.
        if (port > 0) {
            value.append(':').append(port);
        }
        return value.toString();
    }

    private boolean pathWithinScope(String path) {
        if (path == null) {
            return false;
        }
        String normalized = ensureTrailingSlash(path);
        String scopeWithoutTrailing = scopePath.substring(0, scopePath.length() - 1);
        // With scope "/chatted/": "/chatted" matches by equality, "/chatted/a" by prefix, and
        // "/chattedx" becomes "/chattedx/" and fails.
        return normalized.startsWith(scopePath) || path.equals(scopeWithoutTrailing);
    }

    private static String ensureTrailingSlash(String value) {
        return value.endsWith("/") ? value : value + "/";
    }

    private static int effectivePort(Uri uri) {
        if (uri.getPort() > 0) {
            return uri.getPort();
        }
        // Any scheme other than https with no port is given 80.
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
