package com.google.android.play.corecommon;

/**
 * Resource IDs for {@code com.google.android.play.corecommon.R.style.Theme_PlayCore_Transparent}.
 */
@SuppressWarnings({"unused", "WeakerAccess", "SpellCheckingInspection"})
public final class R {
  private R() {}

  public static final class style {
    private style() {}

    @androidx.annotation.StyleRes public static int Theme_PlayCore_Transparent = 2131821136;
  }
}
