package com.branolio.gain.util;

/**
 * App-wide constants: the preferences file, the token thread's message codes, local paths, the
 * main tabs and the company business types of the search filter.
 */
public class Constants {

    /** Message.what codes posted by GetTokenThread. */
    public static final int HANDLER_STATUS_NORMAL = 0x1001;
    public static final int HANDLER_STATUS_NONET = 0x1002;
    public static final int HANDLER_TOKEN_AUTO_NEXT = 0x1003;
    public static final int HANDLER_TOKEN_AUTO_REFRESH = 0x1004;

    /**
     * Folder into which DBHelper copies the read-only asset databases. This is the app's
     * databases folder; GCApp.onCreate sets it from Context.getDatabasePath (and creates it), so
     * the value below only holds until then.
     */
    public static String SYSTEM_DB_PATH = "/data/data/com.branolio.gain/databases";

    /**
     * Picasso's disk cache folder ("picasso-cache" in the app's cache dir), emptied by "clear
     * cache". GCApp.onCreate sets it from Context.getCacheDir.
     */
    public static String PICASSO_CACHE_PATH = "/data/data/com.branolio.gain/cache/picasso-cache";

    /** Positions of the four main tabs: home, search, cards, me. */
    public static final int[] TAB_ITEMS = { 0, 1, 2, 3 };

    /**
     * Company business types of the search filter. The server id of a type is its 1-based index,
     * so the order must not change.
     */
    public static final String[] BUSINESS_MODE = { "生产加工", "经销批发", "招商代理", "商业服务", "其他" };

    private static final String SHARED_PREFERENCES_NAME = "gcgain_prefs";

    /** Name of the app's one SharedPreferences file. */
    public static String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }
}
