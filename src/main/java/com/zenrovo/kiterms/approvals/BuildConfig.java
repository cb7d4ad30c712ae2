package com.zenrovo.kiterms.approvals;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nextdab.kitermsapproval";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 800;
  public static final String VERSION_NAME = "8.0";
  public static final boolean PLAY = false;
}
