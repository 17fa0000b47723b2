package com.minelor.spartanwar.utils.network;

import com.minelor.spartanwar.utils.system.DebugUtil;

import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies that replies set, per host, and sends the ones that still apply with the
 * next requests.
 */
public class MyCookieManager {

    private static final String TAG = "MyCookieManager";

    /** host that set the cookies -> cookies (path always filled in) */
    private final Map<String, List<HttpCookie>> store = new HashMap<String, List<HttpCookie>>();

    /**
     * Keeps every cookie of the reply's Set-Cookie headers. A cookie that is already expired
     * removes the kept one of the same name, domain and path.
     */
    public synchronized void storeCookies(HttpURLConnection conn) {
        URL url = conn.getURL();
        // Lowercased so the map key and domainMatches compare without regard to case. The list is
        // created even when the reply sets no cookies.
        String host = url.getHost().toLowerCase();
        List<HttpCookie> cookies = store.get(host);
        if (cookies == null) {
            cookies = new ArrayList<HttpCookie>();
            store.put(host, cookies);
        }
        // header fields by index, so the cookies are kept in the order the reply sent them
        for (int i = 0; conn.getHeaderField(i) != null; i++) {
            String key = conn.getHeaderFieldKey(i);
            if (key == null || !key.equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            List<HttpCookie> parsed;
            try {
                parsed = HttpCookie.parse(conn.getHeaderField(i));
            } catch (IllegalArgumentException e) {
                DebugUtil.LogException(TAG, e);
                continue;
            }
            for (HttpCookie cookie : parsed) {
                // A cookie naming a domain the request host does not fall under is dropped; one
                // with no domain stays tied to the host that set it.
                if (cookie.getDomain() != null && !domainMatches(cookie.getDomain(), host)) {
                    continue;
                }
                if (cookie.getPath() == null) {
                    // A reply to /shop/items/list without a Path gets "/shop/items".
                    cookie.setPath(defaultPath(url.getPath()));
                }
                // HttpCookie equality covers name, domain and path, so removing first makes a new
                // value replace the old one instead of adding a duplicate.
                cookies.remove(cookie);
                if (!cookie.hasExpired()) {
                    cookies.add(cookie);
                }
            }
        }
    }

    /**
     * Puts the kept cookies that still apply to the connection's host and path into one Cookie
     * request header. Must be called before the connection connects.
     */
    public synchronized void setCookies(HttpURLConnection conn) {
        URL url = conn.getURL();
        String host = url.getHost().toLowerCase();
        // An empty URL path counts as "/".
        String path = url.getPath().length() == 0 ? "/" : url.getPath();
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, List<HttpCookie>> entry : store.entrySet()) {
            Iterator<HttpCookie> iter = entry.getValue().iterator();
            while (iter.hasNext()) {
                HttpCookie cookie = iter.next();
                // Expired cookies are pruned from the store while the header is built.
                if (cookie.hasExpired()) {
                    iter.remove();
                    continue;
                }
                // Without Domain a cookie goes only to the exact host that stored it; with Domain,
                // to that domain and its subdomains whichever host stored it.
                boolean hostApplies = cookie.getDomain() == null
                        ? entry.getKey().equals(host) : domainMatches(cookie.getDomain(), host);
                if (hostApplies && pathMatches(cookie.getPath(), path)) {
                    if (header.length() > 0) {
                        header.append("; ");
                    }
                    // Only name=value is sent, never the attributes. Cookies of different hosts
                    // follow HashMap order.
                    header.append(cookie.getName()).append('=').append(cookie.getValue());
                }
            }
        }
        if (header.length() > 0) {
            conn.setRequestProperty("Cookie", header.toString());
        }
    }

    private static boolean domainMatches(String domain, String host) {
        String d = domain.toLowerCase();
        if (d.startsWith(".")) {
            d = d.substring(1);
        }
        // ".b.c" matches "b.c" and "a.b.c" but not "ab.c".
        return host.equals(d) || host.endsWith("." + d);
    }

    private static boolean pathMatches(String cookiePath, String path) {
        if (!path.startsWith(cookiePath)) {
            return false;
        }
        // "/shop" matches "/shop" and "/shop/x" but not "/shopping"; "/shop/" matches "/shop/x".
        return path.length() == cookiePath.length() || cookiePath.endsWith("/")
                || path.charAt(cookiePath.length()) == '/';
    }

    /** The request path up to, not including, its last '/' ("/" when there is none). */
    private static String defaultPath(String path) {
        int last = path.lastIndexOf('/');
        // "/a" and "" both give "/"; "/a/b" gives "/a".
        return last <= 0 ? "/" : path.substring(0, last);
    }
}
