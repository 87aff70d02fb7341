package dormedor.com.amr_adapter_inmobi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "dormedor.com.amr_adapter_inmobi";
  public static final String BUILD_TYPE = "release";
  public static final String ADAPTER_FULL_VERSION = "11.3.0.a49";
  public static final String VERSION_NAME = ".a49";
  public static final String MIN_SDK_VERSION = "3.2.0";
}
