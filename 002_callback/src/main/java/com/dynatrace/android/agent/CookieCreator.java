package com.dynatrace.android.agent;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Sets the cookie by which the agent names itself to the web pages of the configured domains.
 */
public final class CookieCreator {

    static final String COOKIE_NAME = "dtAdk";

    private CookieCreator() {
    }

    /** Sets the cookie again for each domain of DTXSetCookiesForDomain; none given, nothing is set. */
    public static void restoreCookies(Context context) {
        AdkSettings settings = AdkSettings.getInstance();
        String domains = settings.getProperty("DTXSetCookiesForDomain");
        if (context == null || domains == null) {
            return;
        }
        String value = COOKIE_NAME + "=" + settings.getProperty("DTXApplicationID") + "_" + Global.VERSION;
        CookieManager cookieManager = CookieManager.getInstance();
        for (String domain : domains.split(",")) {
            domain = domain.trim();
            if (domain.length() > 0) {
                // a leading dot of a domain is ignored (RFC 6265), the cookie holds for subdomains
                String host = domain.startsWith(".") ? domain.substring(1) : domain;
                cookieManager.setCookie("https://" + host, value + "; Domain=" + host + "; Path=/");
            }
        }
    }
}
