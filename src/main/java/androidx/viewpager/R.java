package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    public static int alpha;

    public static int font;

    public static int fontProviderAuthority;

    public static int fontProviderCerts;

    public static int fontProviderFetchStrategy;

    public static int fontProviderFetchTimeout;

    public static int fontProviderPackage;

    public static int fontProviderQuery;

    public static int fontStyle;

    public static int fontVariationSettings;

    public static int fontWeight;

    public static int ttcIndex;

    static {
      font = 2130969146;
      fontProviderAuthority = 2130969148;
      fontProviderCerts = 2130969149;
      fontProviderFetchStrategy = 2130969151;
      fontProviderFetchTimeout = 2130969152;
      fontProviderPackage = 2130969153;
      fontProviderQuery = 2130969154;
      fontStyle = 2130969156;
      fontVariationSettings = 2130969157;
      fontWeight = 2130969158;
      ttcIndex = 2130969986;
      alpha = 2130968624;
    }

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter;

    public static int notification_icon_bg_color;

    public static int ripple_material_light;

    public static int secondary_text_default_material_light;

    static {
      notification_icon_bg_color = 2131100589;
      ripple_material_light = 2131100600;
      secondary_text_default_material_light = 2131100602;
      notification_action_color_filter = 2131100588;
    }

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material;

    public static int compat_button_inset_vertical_material;

    public static int compat_button_padding_horizontal_material;

    public static int compat_button_padding_vertical_material;

    public static int compat_control_corner_material;

    public static int compat_notification_large_icon_max_height;

    public static int compat_notification_large_icon_max_width;

    public static int notification_action_icon_size;

    public static int notification_action_text_size;

    public static int notification_big_circle_margin;

    public static int notification_content_margin_start;

    public static int notification_large_icon_height;

    public static int notification_large_icon_width;

    public static int notification_main_column_padding_top;

    public static int notification_media_narrow_margin;

    public static int notification_right_icon_size;

    public static int notification_right_side_padding_top;

    public static int notification_small_icon_background_padding;

    public static int notification_small_icon_size_as_large;

    public static int notification_subtext_size;

    public static int notification_top_pad;

    public static int notification_top_pad_large_text;

    static {
      compat_button_inset_horizontal_material = 2131165270;
      compat_button_inset_vertical_material = 2131165271;
      compat_button_padding_horizontal_material = 2131165272;
      compat_button_padding_vertical_material = 2131165273;
      compat_control_corner_material = 2131165274;
      compat_notification_large_icon_max_height = 2131165275;
      compat_notification_large_icon_max_width = 2131165276;
      notification_action_icon_size = 2131166227;
      notification_action_text_size = 2131166228;
      notification_big_circle_margin = 2131166229;
      notification_content_margin_start = 2131166230;
      notification_large_icon_height = 2131166231;
      notification_large_icon_width = 2131166232;
      notification_main_column_padding_top = 2131166233;
      notification_media_narrow_margin = 2131166234;
      notification_right_icon_size = 2131166235;
      notification_right_side_padding_top = 2131166236;
      notification_small_icon_background_padding = 2131166237;
      notification_small_icon_size_as_large = 2131166238;
      notification_subtext_size = 2131166239;
      notification_top_pad = 2131166240;
      notification_top_pad_large_text = 2131166241;
    }

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background;

    public static int notification_bg;

    public static int notification_bg_low;

    public static int notification_bg_low_normal;

    public static int notification_bg_low_pressed;

    public static int notification_bg_normal;

    public static int notification_bg_normal_pressed;

    public static int notification_icon_background;

    public static int notification_template_icon_bg;

    public static int notification_template_icon_low_bg;

    public static int notification_tile_bg;

    public static int notify_panel_notification_icon_bg;

    static {
      notification_action_background = 2131231054;
      notification_bg = 2131231055;
      notification_bg_low = 2131231056;
      notification_bg_low_normal = 2131231057;
      notification_bg_low_pressed = 2131231058;
      notification_bg_normal = 2131231059;
      notification_bg_normal_pressed = 2131231060;
      notification_icon_background = 2131231061;
      notification_template_icon_bg = 2131231063;
      notification_template_icon_low_bg = 2131231064;
      notification_tile_bg = 2131231065;
      notify_panel_notification_icon_bg = 2131231066;
    }

    private drawable() {}
  }

  public static final class id {
    public static int action_container;

    public static int action_divider;

    public static int action_image;

    public static int action_text;

    public static int actions;

    public static int async;

    public static int blocking;

    public static int chronometer;

    public static int forever;

    public static int icon;

    public static int icon_group;

    public static int info;

    public static int italic;

    public static int line1;

    public static int line3;

    public static int normal;

    public static int notification_background;

    public static int notification_main_column;

    public static int notification_main_column_container;

    public static int right_icon;

    public static int right_side;

    public static int tag_transition_group;

    public static int tag_unhandled_key_event_manager;

    public static int tag_unhandled_key_listeners;

    public static int text;

    public static int text2;

    public static int time;

    public static int title;

    static {
      action_container = 2131361861;
      action_divider = 2131361863;
      action_image = 2131361864;
      action_text = 2131361870;
      actions = 2131361871;
      async = 2131361886;
      blocking = 2131361909;
      chronometer = 2131361931;
      forever = 2131362078;
      icon = 2131362111;
      icon_group = 2131362112;
      info = 2131362120;
      italic = 2131362125;
      line1 = 2131362136;
      line3 = 2131362137;
      normal = 2131362230;
      notification_background = 2131362232;
      notification_main_column = 2131362233;
      notification_main_column_container = 2131362234;
      right_icon = 2131362301;
      right_side = 2131362302;
      tag_transition_group = 2131362389;
      tag_unhandled_key_event_manager = 2131362390;
      tag_unhandled_key_listeners = 2131362391;
      text = 2131362394;
      text2 = 2131362395;
      time = 2131362411;
      title = 2131362413;
    }

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum;

    static {
      status_bar_notification_info_maxnum = 2131427400;
    }

    private integer() {}
  }

  public static final class layout {
    public static int notification_action;

    public static int notification_action_tombstone;

    public static int notification_template_custom_big;

    public static int notification_template_icon_group;

    public static int notification_template_part_chronometer;

    public static int notification_template_part_time;

    static {
      notification_action = 2131558520;
      notification_action_tombstone = 2131558521;
      notification_template_custom_big = 2131558522;
      notification_template_icon_group = 2131558523;
      notification_template_part_chronometer = 2131558524;
      notification_template_part_time = 2131558525;
    }

    private layout() {}
  }

  public static final class string {
    public static int status_bar_notification_info_overflow;

    static {
      status_bar_notification_info_overflow = 2131886307;
    }

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification;

    public static int TextAppearance_Compat_Notification_Info;

    public static int TextAppearance_Compat_Notification_Line2;

    public static int TextAppearance_Compat_Notification_Time;

    public static int TextAppearance_Compat_Notification_Title;

    public static int Widget_Compat_NotificationActionContainer;

    public static int Widget_Compat_NotificationActionText;

    static {
      Widget_Compat_NotificationActionContainer = 2131952545;
      Widget_Compat_NotificationActionText = 2131952546;
      TextAppearance_Compat_Notification = 2131952144;
      TextAppearance_Compat_Notification_Info = 2131952145;
      TextAppearance_Compat_Notification_Line2 = 2131952146;
      TextAppearance_Compat_Notification_Time = 2131952147;
      TextAppearance_Compat_Notification_Title = 2131952148;
    }

    private style() {}
  }

  public static final class styleable {
    public static int[] ColorStateListItem;

    public static int ColorStateListItem_alpha;

    public static int ColorStateListItem_android_alpha;

    public static int ColorStateListItem_android_color;

    public static int ColorStateListItem_android_lStar;

    public static int ColorStateListItem_lStar;

    public static int[] FontFamily;

    public static int[] FontFamilyFont;

    public static int FontFamilyFont_android_font;

    public static int FontFamilyFont_android_fontStyle;

    public static int FontFamilyFont_android_fontVariationSettings;

    public static int FontFamilyFont_android_fontWeight;

    public static int FontFamilyFont_android_ttcIndex;

    public static int FontFamilyFont_font;

    public static int FontFamilyFont_fontStyle;

    public static int FontFamilyFont_fontVariationSettings;

    public static int FontFamilyFont_fontWeight;

    public static int FontFamilyFont_ttcIndex;

    public static int FontFamily_fontProviderAuthority;

    public static int FontFamily_fontProviderCerts;

    public static int FontFamily_fontProviderFallbackQuery;

    public static int FontFamily_fontProviderFetchStrategy;

    public static int FontFamily_fontProviderFetchTimeout;

    public static int FontFamily_fontProviderPackage;

    public static int FontFamily_fontProviderQuery;

    public static int FontFamily_fontProviderSystemFontFamily;

    public static int[] GradientColor;

    public static int[] GradientColorItem;

    public static int GradientColorItem_android_color;

    public static int GradientColorItem_android_offset;

    public static int GradientColor_android_centerColor;

    public static int GradientColor_android_centerX;

    public static int GradientColor_android_centerY;

    public static int GradientColor_android_endColor;

    public static int GradientColor_android_endX;

    public static int GradientColor_android_endY;

    public static int GradientColor_android_gradientRadius;

    public static int GradientColor_android_startColor;

    public static int GradientColor_android_startX;

    public static int GradientColor_android_startY;

    public static int GradientColor_android_tileMode;

    public static int GradientColor_android_type;

    static {
      int[] colorStateListItemAttrs = new int[5];
      colorStateListItemAttrs[0] = 16843173;
      colorStateListItemAttrs[1] = 16843551;
      colorStateListItemAttrs[2] = 16844359;
      colorStateListItemAttrs[3] = 2130968624;
      colorStateListItemAttrs[4] = 2130969281;
      ColorStateListItem = colorStateListItemAttrs;
      ColorStateListItem_alpha = 3;
      ColorStateListItem_android_alpha = 1;
      ColorStateListItem_android_color = 0;
      ColorStateListItem_android_lStar = 2;
      ColorStateListItem_lStar = 4;
      int[] fontFamilyAttrs = new int[8];
      fontFamilyAttrs[0] = 2130969148;
      fontFamilyAttrs[1] = 2130969149;
      fontFamilyAttrs[2] = 2130969150;
      fontFamilyAttrs[3] = 2130969151;
      fontFamilyAttrs[4] = 2130969152;
      fontFamilyAttrs[5] = 2130969153;
      fontFamilyAttrs[6] = 2130969154;
      fontFamilyAttrs[7] = 2130969155;
      FontFamily = fontFamilyAttrs;
      FontFamily_fontProviderAuthority = 0;
      FontFamily_fontProviderCerts = 1;
      FontFamily_fontProviderFallbackQuery = 2;
      FontFamily_fontProviderFetchStrategy = 3;
      FontFamily_fontProviderFetchTimeout = 4;
      FontFamily_fontProviderPackage = 5;
      FontFamily_fontProviderQuery = 6;
      FontFamily_fontProviderSystemFontFamily = 7;
      int[] fontFamilyFontAttrs = new int[10];
      fontFamilyFontAttrs[0] = 16844082;
      fontFamilyFontAttrs[1] = 16844083;
      fontFamilyFontAttrs[2] = 16844095;
      fontFamilyFontAttrs[3] = 16844143;
      fontFamilyFontAttrs[4] = 16844144;
      fontFamilyFontAttrs[5] = 2130969146;
      fontFamilyFontAttrs[6] = 2130969156;
      fontFamilyFontAttrs[7] = 2130969157;
      fontFamilyFontAttrs[8] = 2130969158;
      fontFamilyFontAttrs[9] = 2130969986;
      FontFamilyFont = fontFamilyFontAttrs;
      FontFamilyFont_android_font = 0;
      FontFamilyFont_android_fontStyle = 2;
      FontFamilyFont_android_fontVariationSettings = 4;
      FontFamilyFont_android_fontWeight = 1;
      FontFamilyFont_android_ttcIndex = 3;
      FontFamilyFont_font = 5;
      FontFamilyFont_fontStyle = 6;
      FontFamilyFont_fontVariationSettings = 7;
      FontFamilyFont_fontWeight = 8;
      FontFamilyFont_ttcIndex = 9;
      int[] gradientColorAttrs = new int[12];
      gradientColorAttrs[0] = 16843165;
      gradientColorAttrs[1] = 16843166;
      gradientColorAttrs[2] = 16843169;
      gradientColorAttrs[3] = 16843170;
      gradientColorAttrs[4] = 16843171;
      gradientColorAttrs[5] = 16843172;
      gradientColorAttrs[6] = 16843265;
      gradientColorAttrs[7] = 16843275;
      gradientColorAttrs[8] = 16844048;
      gradientColorAttrs[9] = 16844049;
      gradientColorAttrs[10] = 16844050;
      gradientColorAttrs[11] = 16844051;
      GradientColor = gradientColorAttrs;
      GradientColor_android_centerColor = 7;
      GradientColor_android_centerX = 3;
      GradientColor_android_centerY = 4;
      GradientColor_android_endColor = 1;
      GradientColor_android_endX = 10;
      GradientColor_android_endY = 11;
      GradientColor_android_gradientRadius = 5;
      GradientColor_android_startColor = 0;
      GradientColor_android_startX = 8;
      GradientColor_android_startY = 9;
      GradientColor_android_tileMode = 6;
      GradientColor_android_type = 2;
      int[] gradientColorItemAttrs = new int[2];
      gradientColorItemAttrs[0] = 16843173;
      gradientColorItemAttrs[1] = 16844052;
      GradientColorItem = gradientColorItemAttrs;
      GradientColorItem_android_color = 0;
      GradientColorItem_android_offset = 1;
    }

    private styleable() {}
  }
}
