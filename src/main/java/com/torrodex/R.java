package com.torrodex;

/**
 * Wrapper class for all of your app's resources. You can refer to specific resources using the syntax: R.resourceType.resourceName.
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_pngme_logo = 0;
  }

  public static final class id {
    private id() {}

    public static int pngme_logo = 0;
  }

  public static final class layout {
    private layout() {}

    public static int activity_sdk_helper = 0;
  }
}
