package com.zenrovo.kiterms.approvals;

public final class R {
  private R() {}
  public static final class drawable { private drawable() {}
    public static int ic_stat = 0x7f04001b; }
  public static final class mipmap { private mipmap() {}
    public static int ic_launcher = 0x7f080000; }
  public static final class string { private string() {}
    public static int app_name = 0x7f0a0001, project_id = 0x7f0a0021,
        google_app_id = 0x7f0a001e, google_api_key = 0x7f0a001d,
        google_crash_reporting_api_key = 0x7f0a001f,
        gcm_defaultSenderId = 0x7f0a001c, google_storage_bucket = 0x7f0a0020; }
}
