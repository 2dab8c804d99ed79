package uk.co.valbeto.paxtonkey;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.co.valbeto.paxtonkey";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10800;
  public static final String VERSION_NAME = "2.0.1";
  public static final String sendgrid_key_api_salt = "YOUR+SENDGRID+KEY+API+SALT==";
}
