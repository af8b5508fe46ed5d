package com.branolio.gain.util;

import android.app.Application;
import android.text.TextUtils;

import com.branolio.gain.vo.ComInfoVo;
import com.branolio.gain.vo.PushStatusVo;
import com.branolio.gain.vo.ReleaseProEntityVo;
import com.branolio.gain.vo.UserVo;
import com.branolio.gain.wxapi.WXEventImpl;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;

/**
 * The application: holds the session and routing state shared by all screens (mostly static),
 * and sets up preferences, local paths, the image loader, the device id and push on start.
 */
public class GCApp extends Application {

    /** Xiaomi push credentials (placeholders, like the other SDK keys of the app). */
    private static final String MI_PUSH_APP_ID = "YOUR_XIAOMI_APP_ID";
    private static final String MI_PUSH_APP_KEY = "YOUR_XIAOMI_APP_KEY";

    // Session
    public static boolean isLogin;
    /** 0 purchaser, 1 supplier. */
    public static int userRole;
    private static UserVo userVo;
    private static ComInfoVo comInfoVo;

    // Server token
    public static String secretToken = "";
    /** Device id sent as uniquestr. */
    public static String uniqueStr = "";
    /** Error text of the last token fetch. */
    public static String tipsStr = "";

    // Push
    public static String pushId = "";
    /** Push target type; -1 when no push is waiting (MainActivity.switchTo sets it back). */
    public static int type = -1;
    public static int tid;
    public static String pushStr = "";

    // Deep link (gcmobile://)
    public static boolean fromWap;
    public static String targetPage = "";
    public static String keyWord = "";
    public static int wtid;
    /** Set once MainActivity has been created. */
    public static boolean isOpen;

    // UI flags
    public static boolean isCardListRefresh;
    public static boolean isContactsListRefresh;
    public static boolean hadDelCard;
    public static boolean isLoadHDImage;
    public static ReleaseProEntityVo releasePro;

    // Request logs
    public static String accessLog = "";
    public static String tempLog = "";

    // Instance state
    public double lat;
    public double lng;
    public PushStatusVo pushStatus;
    public WXEventImpl wxEvent;

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceTool.initialize(this);
        isLoadHDImage = PreferenceTool.getBoolean("key.laod.hd.image", false);

        File dbDir = getDatabasePath("gcgain.db").getParentFile();
        dbDir.mkdirs();
        Constants.SYSTEM_DB_PATH = dbDir.getAbsolutePath();
        Constants.PICASSO_CACHE_PATH = new File(getCacheDir(), "picasso-cache").getAbsolutePath();

        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .discCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build());
        }

        uniqueStr = getDeviceUUIDString();
        MiPushClient.registerPush(this, MI_PUSH_APP_ID, MI_PUSH_APP_KEY);
    }

    /** The device id (32 hex digits), computed once. */
    public String getDeviceUUIDString() {
        if (TextUtils.isEmpty(uniqueStr)) {
            String id = GCGainUUID.getDeviceUUID(this);
            uniqueStr = id == null ? "" : id;
        }
        return uniqueStr;
    }

    /**
     * The push number sent with requests and set as push alias: the saved push id, or the device
     * id until one is known (SplashHandler saves the device id as push id on first start).
     */
    public static String getPushId() {
        return TextUtils.isEmpty(pushId) ? uniqueStr : pushId;
    }

    /** The logged-in user, or null. */
    public static UserVo getUerVo() {
        return userVo;
    }

    public static void setUserVo(UserVo vo) {
        userVo = vo;
    }

    /** The logged-in user's company, or null. */
    public static ComInfoVo getComInfoVo() {
        return comInfoVo;
    }

    public static void setComInfoVo(ComInfoVo vo) {
        comInfoVo = vo;
    }
}
