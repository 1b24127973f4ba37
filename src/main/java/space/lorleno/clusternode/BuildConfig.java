package space.lorleno.clusternode;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "space.lorleno.clusternode";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sideload";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "1.18.0";
}
