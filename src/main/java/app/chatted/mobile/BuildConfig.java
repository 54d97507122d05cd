package app.chatted.mobile;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.chatted.mobile";
    public static final String BUILD_TYPE = "debug";
    public static final String COMPATIBLE_SERVER_VERSION = "C!HATTED! server 9.22.38 R38+";
    public static final String DEFAULT_CHATTED_URL = "https://chatted.example/chatted/";
    public static final int VERSION_CODE = 66;
    public static final String VERSION_NAME = "1.1.38.4";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
