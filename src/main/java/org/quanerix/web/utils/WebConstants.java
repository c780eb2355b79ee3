/*
 * Shared web settings: the site host and URLs built from it, request codes, and cookie and
 * preference keys. SHARE_URL and EXTERNAL_REDIRECT hold a host and path with no scheme.
 */
package org.quanerix.web.utils;

public class WebConstants {

    public static final String WEB_ADDRESS_SITE = "app-host.example";

    public static final String BASE_URL = "https://" + WEB_ADDRESS_SITE + "/";

    public static final String DONATE = "donate.app-host.example";

    public static final String WEBINAR = "webinar.app-host.example";

    public static final String SHARE_URL = WEB_ADDRESS_SITE + "/api/appshare";

    public static final String USER_AGENT = "WebApp/1.0.8 ";

    public static final String EXTERNAL_REDIRECT = WEB_ADDRESS_SITE + "/api/gourl";

    static final String MEDINA_SCHOOL_FOLDER = "AppPictures";

    /**
     * WebViewImageLoader compares activity results against this code to recognise its own chooser.
     */
    static final int FILE_CHOOSER_REQUEST_CODE = 2888;

    public static final String COOKIE_USER = "user";

    public static final String PUSH_TOKEN = "token";

    public static final String COOKIE_TOKEN = "token";

    /**
     * These two codes are case labels in the same switch in PermissionUtil, so they must stay
     * distinct.
     */
    public static final int CHECK_PERMISSION_AVATAR_REQUEST_CODE = 1;

    public static final int CHECK_PERMISSION_WEBINAR_REQUEST_CODE = 2;

    public static final String APP_PREFERENCES_REGISTRATION = "settings_registration";
}
