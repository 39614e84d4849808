package com.example;

/**
 * Resource IDs for the app.
 */
@SuppressWarnings({"unused", "WeakerAccess", "SpellCheckingInspection"})
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    @androidx.annotation.DrawableRes public static int ic_launcher_background = 2131230928;
    @androidx.annotation.DrawableRes public static int ic_launcher_foreground = 2131230929;
    @androidx.annotation.DrawableRes public static int ic_launcher_monochrome = 2131230930;
    @androidx.annotation.DrawableRes public static int robosol_logo = 2131230985;
  }

  public static final class mipmap {
    private mipmap() {}

    @androidx.annotation.DrawableRes public static int ic_launcher = 2131558400;
    @androidx.annotation.DrawableRes public static int ic_launcher_round = 2131558401;
  }

  public static final class string {
    private string() {}

    @androidx.annotation.StringRes public static int app_name = 2131755036;
  }

  public static final class xml {
    private xml() {}

    @androidx.annotation.XmlRes public static int backup_rules = 2131951616;
    @androidx.annotation.XmlRes public static int data_extraction_rules = 2131951617;
  }

  public static final class color {
    private color() {}

    @androidx.annotation.ColorRes public static int black = 2131099682;
    @androidx.annotation.ColorRes public static int purple_200 = 2131100248;
    @androidx.annotation.ColorRes public static int purple_500 = 2131100249;
    @androidx.annotation.ColorRes public static int purple_700 = 2131100250;
    @androidx.annotation.ColorRes public static int teal_200 = 2131100264;
    @androidx.annotation.ColorRes public static int teal_700 = 2131100265;
    @androidx.annotation.ColorRes public static int tiranga_green = 2131100269;
    @androidx.annotation.ColorRes public static int tiranga_navy = 2131100270;
    @androidx.annotation.ColorRes public static int tiranga_saffron = 2131100271;
    @androidx.annotation.ColorRes public static int tiranga_white = 2131100272;
    @androidx.annotation.ColorRes public static int white = 2131100277;
  }

  public static final class style {
    private style() {}

    @androidx.annotation.StyleRes public static int Theme_MyApplication = 2131821135;
  }
}
