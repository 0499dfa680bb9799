package org.syravex.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int syravex_accent = 0x7f040042;

    public static int syravex_bg = 0x7f040043;

    public static int syravex_icon_bg = 0x7f040044;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f060064;

    public static int ic_launcher_mono = 0x7f060065;

    public static int ic_stat_syravex = 0x7f060066;
  }

  public static final class font {
    private font() {}

    public static int inter_medium = 0x7f070000;

    public static int inter_regular = 0x7f070001;

    public static int inter_semibold = 0x7f070002;

    public static int plex_mono_medium = 0x7f070003;

    public static int plex_mono_regular = 0x7f070004;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;
  }

  public static final class style {
    private style() {}

    public static int Syravex = 0x7f0e00a4;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f100000;

    public static int updates = 0x7f100001;
  }
}
