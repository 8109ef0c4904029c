package zombie.shooter.survival;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "zombie.shooter.survival";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.8.9";
  public static final int VERSION_CODE = 83;
}
