package tr.com.zenvarel.cardplease;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "tr.com.zenvarel.cardplease";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Fields from build type: debug
  /**
   * Base URL of the API server.
   */
  public static final String API_BASE_URL = "${api.base.url}";
  /**
   * Web client ID used for Google sign-in; empty when not configured.
   */
  public static final String GOOGLE_SERVER_CLIENT_ID = "";
}
