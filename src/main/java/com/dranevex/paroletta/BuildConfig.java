package com.dranevex.paroletta;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dranevex.paroletta";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3.0";
  public static final String POSTHOG_PROJECT_TOKEN = "YOUR_POSTHOG_PROJECT_TOKEN";
  public static final String POSTHOG_HOST = "https://us.i.posthog.com";
}
