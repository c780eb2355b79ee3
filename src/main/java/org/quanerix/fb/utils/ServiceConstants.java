/*
 * Service host, the HTTPS device-registration endpoint built from it, and the push data key for a
 * link.
 */
package org.quanerix.fb.utils;

public class ServiceConstants {

    public static final String DOMAIN = "app-host.example";

    public static final String REGISTER_TOKEN_URL = "https://" + DOMAIN + "/api/registerdevice";

    public static final String WEB_URL_KEY = "link";
}
