package dev.melbetia;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f020001;
    public static int ic_launcher_monochrome = 0x7f020002;
    public static int ic_stat_shield = 0x7f020003;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f030000;
    public static int ic_launcher_round = 0x7f030001;
    private mipmap() {}
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f010000;
    private color() {}
  }

  public static final class string {
    public static int app_name = 0x7f040001;
    public static int accessibility_desc = 0x7f040000;
    private string() {}
  }

  public static final class xml {
    public static int device_admin = 0x7f050001;
    public static int accessibility_config = 0x7f050000;
    private xml() {}
  }
}
