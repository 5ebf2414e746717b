package com.syleza.qg;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.syleza.qg";
  public static final String BUILD_TYPE = "debug";
  public static final String AIQ_ROLLBAR_TOKEN = "YOUR_ROLLBAR_TOKEN";
  public static final String MINEVEL_FCM_API_KEY = "cb+PUIfN6uv5uXaPeo+nBg6xnsCTigPeNUxvNuiidV16IrTGEagKgx5TeYn7Cw572EKdftNQHA==:B2I/66lepUGyVe/X";
  public static final String MINEVEL_FCM_APP_ID = "FKj/Rj0eKioD+zthgdYSlfoQS+LPxzNGgncBUqJgYuCILLiEQpyxdA5ZeX8hM20qXYQWygJuTg==:2Sr1GlrWSTTwwY9+";
  public static final String MINEVEL_FCM_PROJECT_ID = "vkZnoRRO/crvRhtIRow29riH38wfmeLhbiY/BgqI3IWLdXGKUFzz7w==:4j/T6aa3hpPsJpEB";
  public static final String libraryVersion  = "0.0.2-release.2-SNAPSHOT";
}
