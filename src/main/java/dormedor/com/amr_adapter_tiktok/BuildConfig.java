package dormedor.com.amr_adapter_tiktok;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "dormedor.com.amr_adapter_tiktok";
  public static final String BUILD_TYPE = "release";
  public static final String ADAPTER_FULL_VERSION = "8.1.0.4.a49";
  public static final String VERSION_NAME = ".a49";
  public static final String MIN_SDK_VERSION = "3.2.0";
}
