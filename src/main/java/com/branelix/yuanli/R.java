package com.branelix.yuanli;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static final int app_name = 0x7f060000;
    public static final int umeng_p_btn_detail = 0x7f060001;
  }

  public static final class color {
    private color() {}
    public static final int bar_bg     = 0x7f010000;
    public static final int web_bg     = 0x7f010005;
    public static final int page_bg    = 0x7f010002;
    public static final int ic_launcher_background = 0x7f010001;
    public static final int upush_notification_title_color   = 0x7f010004;
    public static final int upush_notification_content_color = 0x7f010003;
  }

  public static final class drawable {
    private drawable() {}
    public static final int splash = 0x7f020000;
    public static final int umeng_p_btn_blue = 0x7f020001;
    public static final int umeng_p_fb_close = 0x7f020002;
    public static final int umeng_p_fb_mark = 0x7f020003;
    public static final int umeng_p_fi_close = 0x7f020004;
    public static final int umeng_p_fi_mark = 0x7f020005;
    public static final int umeng_p_interstitial_mark = 0x7f020006;
    public static final int umeng_p_sound_off = 0x7f020007;
    public static final int umeng_p_sound_on = 0x7f020008;
  }

  public static final class mipmap {
    private mipmap() {}
    public static final int ic_launcher            = 0x7f050000;
    public static final int ic_launcher_round      = 0x7f050002;
    public static final int ic_launcher_foreground = 0x7f050001;
  }

  public static final class layout {
    private layout() {}
    public static final int upush_notification_banner_layout = 0x7f040003;
    public static final int upush_notification_shade_layout  = 0x7f040004;
    public static final int umeng_p_interstitial_layout     = 0x7f040002;
    public static final int umeng_p_interstitial_btm_layout = 0x7f040001;
    public static final int umeng_p_fi_layout               = 0x7f040000;
  }

  public static final class id {
    private id() {}
    public static final int upush_notification_banner      = 0x7f03000D;
    public static final int upush_notification_top_layout  = 0x7f030015;
    public static final int upush_notification_app_name    = 0x7f03000C;
    public static final int upush_notification_date        = 0x7f030010;
    public static final int upush_notification_content_layout = 0x7f03000F;
    public static final int upush_notification_small_icon   = 0x7f030013;
    public static final int upush_notification_title   = 0x7f030014;
    public static final int upush_notification_content = 0x7f03000E;
    public static final int upush_notification_large_iv = 0x7f030011;
    public static final int upush_notification_shade_iv = 0x7f030012;

    public static final int um_interstitial_frame       = 0x7f030003;
    public static final int um_interstitial_content     = 0x7f030002;
    public static final int um_interstitial_bottom      = 0x7f030000;
    public static final int um_interstitial_mark        = 0x7f030006;
    public static final int um_interstitial_iv_logo     = 0x7f030005;
    public static final int um_interstitial_tv_title    = 0x7f030008;
    public static final int um_interstitial_tv_content  = 0x7f030007;
    public static final int um_interstitial_btn_detail  = 0x7f030001;
    public static final int um_interstitial_iv_close    = 0x7f030004;
    public static final int umeng_fi_img                = 0x7f03000A;
    public static final int umeng_fi_mark               = 0x7f03000B;
    public static final int umeng_fi_close              = 0x7f030009;
  }

  public static final class style {
    private style() {}
    public static final int Theme_YuanLi = 0x7f070000;
  }

  public static final class xml {
    private xml() {}
    public static final int network_security_config = 0x7f080000;
  }
}
