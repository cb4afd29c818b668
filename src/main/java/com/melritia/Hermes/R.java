package com.melritia.Hermes;

public final class R {
    public static final class attr {
        public static final int adSize = 0x7f020022;
        public static final int adSizes = 0x7f020023;
        public static final int adUnitId = 0x7f020024;
        public static final int buttonSize = 0x7f020043;
        public static final int circleCrop = 0x7f02004f;
        public static final int colorScheme = 0x7f02005d;
        public static final int font = 0x7f02008c;
        public static final int fontProviderAuthority = 0x7f02008e;
        public static final int fontProviderCerts = 0x7f02008f;
        public static final int fontProviderFetchStrategy = 0x7f020090;
        public static final int fontProviderFetchTimeout = 0x7f020091;
        public static final int fontProviderPackage = 0x7f020092;
        public static final int fontProviderQuery = 0x7f020093;
        public static final int fontStyle = 0x7f020094;
        public static final int fontWeight = 0x7f020095;
        public static final int imageAspectRatio = 0x7f0200a7;
        public static final int imageAspectRatioAdjust = 0x7f0200a8;
        public static final int scopeUris = 0x7f0200f3;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f030000;
        public static final int hermes_force_com_by_push = 0x7f03000a;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 0x7f040031;
        public static final int common_google_signin_btn_text_dark_default = 0x7f040032;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f040033;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f040034;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f040035;
        public static final int common_google_signin_btn_text_light = 0x7f040036;
        public static final int common_google_signin_btn_text_light_default = 0x7f040037;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f040038;
        public static final int common_google_signin_btn_text_light_focused = 0x7f040039;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f04003a;
        public static final int common_google_signin_btn_tint = 0x7f04003b;
        public static final int notification_action_color_filter = 0x7f040061;
        public static final int notification_icon_bg_color = 0x7f040062;
        public static final int notification_material_background_media_default_color = 0x7f040063;
        public static final int primary_text_default_material_dark = 0x7f04006a;
        public static final int ripple_material_light = 0x7f040070;
        public static final int secondary_text_default_material_dark = 0x7f040071;
        public static final int secondary_text_default_material_light = 0x7f040072;
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f05004f;
        public static final int compat_button_inset_vertical_material = 0x7f050050;
        public static final int compat_button_padding_horizontal_material = 0x7f050051;
        public static final int compat_button_padding_vertical_material = 0x7f050052;
        public static final int compat_control_corner_material = 0x7f050053;
        public static final int notification_action_icon_size = 0x7f050074;
        public static final int notification_action_text_size = 0x7f050075;
        public static final int notification_big_circle_margin = 0x7f050076;
        public static final int notification_content_margin_start = 0x7f050077;
        public static final int notification_large_icon_height = 0x7f050078;
        public static final int notification_large_icon_width = 0x7f050079;
        public static final int notification_main_column_padding_top = 0x7f05007a;
        public static final int notification_media_narrow_margin = 0x7f05007b;
        public static final int notification_right_icon_size = 0x7f05007c;
        public static final int notification_right_side_padding_top = 0x7f05007d;
        public static final int notification_small_icon_background_padding = 0x7f05007e;
        public static final int notification_small_icon_size_as_large = 0x7f05007f;
        public static final int notification_subtext_size = 0x7f050080;
        public static final int notification_top_pad = 0x7f050081;
        public static final int notification_top_pad_large_text = 0x7f050082;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f060056;
        public static final int common_google_signin_btn_icon_dark = 0x7f060057;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f060058;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f060059;
        public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f06005a;
        public static final int common_google_signin_btn_icon_disabled = 0x7f06005b;
        public static final int common_google_signin_btn_icon_light = 0x7f06005c;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f06005d;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f06005e;
        public static final int common_google_signin_btn_icon_light_normal_background = 0x7f06005f;
        public static final int common_google_signin_btn_text_dark = 0x7f060060;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f060061;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f060062;
        public static final int common_google_signin_btn_text_dark_normal_background = 0x7f060063;
        public static final int common_google_signin_btn_text_disabled = 0x7f060064;
        public static final int common_google_signin_btn_text_light = 0x7f060065;
        public static final int common_google_signin_btn_text_light_focused = 0x7f060066;
        public static final int common_google_signin_btn_text_light_normal = 0x7f060067;
        public static final int common_google_signin_btn_text_light_normal_background = 0x7f060068;
        public static final int googleg_disabled_color_18 = 0x7f06006e;
        public static final int googleg_standard_color_18 = 0x7f06006f;
        public static final int ic_launcher = 0x7f0600a8;
        public static final int notification_action_background = 0x7f0600ad;
        public static final int notification_bg = 0x7f0600ae;
        public static final int notification_bg_low = 0x7f0600af;
        public static final int notification_bg_low_normal = 0x7f0600b0;
        public static final int notification_bg_low_pressed = 0x7f0600b1;
        public static final int notification_bg_normal = 0x7f0600b2;
        public static final int notification_bg_normal_pressed = 0x7f0600b3;
        public static final int notification_icon_background = 0x7f0600b4;
        public static final int notification_template_icon_bg = 0x7f0600b5;
        public static final int notification_template_icon_low_bg = 0x7f0600b6;
        public static final int notification_tile_bg = 0x7f0600b7;
        public static final int notify_panel_notification_icon_bg = 0x7f0600b8;
    }
    public static final class id {
        public static final int action0 = 0x7f070019;
        public static final int action_container = 0x7f070026;
        public static final int action_divider = 0x7f070028;
        public static final int action_image = 0x7f070029;
        public static final int action_text = 0x7f07002f;
        public static final int actions = 0x7f070030;
        public static final int adjust_height = 0x7f070034;
        public static final int adjust_width = 0x7f070035;
        public static final int async = 0x7f070041;
        public static final int auto = 0x7f070042;
        public static final int blocking = 0x7f070044;
        public static final int cancel_action = 0x7f070047;
        public static final int center = 0x7f070048;
        public static final int chronometer = 0x7f07004d;
        public static final int dark = 0x7f070059;
        public static final int end_padder = 0x7f070064;
        public static final int forever = 0x7f07006e;
        public static final int icon = 0x7f070073;
        public static final int icon_group = 0x7f070075;
        public static final int icon_only = 0x7f070076;
        public static final int info = 0x7f070079;
        public static final int italic = 0x7f07007c;
        public static final int light = 0x7f070081;
        public static final int line1 = 0x7f070083;
        public static final int line3 = 0x7f070084;
        public static final int media_actions = 0x7f070089;
        public static final int none = 0x7f07009c;
        public static final int normal = 0x7f07009d;
        public static final int notification_background = 0x7f07009e;
        public static final int notification_main_column = 0x7f07009f;
        public static final int notification_main_column_container = 0x7f0700a0;
        public static final int radio = 0x7f0700b5;
        public static final int right_icon = 0x7f0700ba;
        public static final int right_side = 0x7f0700bb;
        public static final int standard = 0x7f0700e2;
        public static final int status_bar_latest_event_content = 0x7f0700eb;
        public static final int text = 0x7f0700f3;
        public static final int text2 = 0x7f0700f4;
        public static final int time = 0x7f0700fc;
        public static final int title = 0x7f0700fd;
        public static final int wide = 0x7f07010e;
        public static final int wrap_content = 0x7f070110;
    }
    public static final class integer {
        public static final int cancel_button_image_alpha = 0x7f080016;
        public static final int google_play_services_version = 0x7f08001d;
        public static final int status_bar_notification_info_maxnum = 0x7f080020;
    }
    public static final class layout {
        public static final int notification_action = 0x7f090032;
        public static final int notification_action_tombstone = 0x7f090033;
        public static final int notification_media_action = 0x7f090034;
        public static final int notification_media_cancel_action = 0x7f090035;
        public static final int notification_template_big_media = 0x7f090036;
        public static final int notification_template_big_media_custom = 0x7f090037;
        public static final int notification_template_big_media_narrow = 0x7f090038;
        public static final int notification_template_big_media_narrow_custom = 0x7f090039;
        public static final int notification_template_custom_big = 0x7f09003a;
        public static final int notification_template_icon_group = 0x7f09003b;
        public static final int notification_template_lines_media = 0x7f09003c;
        public static final int notification_template_media = 0x7f09003d;
        public static final int notification_template_media_custom = 0x7f09003e;
        public static final int notification_template_part_chronometer = 0x7f09003f;
        public static final int notification_template_part_time = 0x7f090040;
    }
    public static final class string {
        public static final int action_gcm_id = 0x7f0c001d;
        public static final int action_gcm_message = 0x7f0c001e;
        public static final int common_google_play_services_enable_button = 0x7f0c0056;
        public static final int common_google_play_services_enable_text = 0x7f0c0057;
        public static final int common_google_play_services_enable_title = 0x7f0c0058;
        public static final int common_google_play_services_install_button = 0x7f0c0059;
        public static final int common_google_play_services_install_text = 0x7f0c005a;
        public static final int common_google_play_services_install_title = 0x7f0c005b;
        public static final int common_google_play_services_notification_channel_name = 0x7f0c005c;
        public static final int common_google_play_services_notification_ticker = 0x7f0c005d;
        public static final int common_google_play_services_unknown_issue = 0x7f0c005e;
        public static final int common_google_play_services_unsupported_text = 0x7f0c005f;
        public static final int common_google_play_services_update_button = 0x7f0c0060;
        public static final int common_google_play_services_update_text = 0x7f0c0061;
        public static final int common_google_play_services_update_title = 0x7f0c0062;
        public static final int common_google_play_services_updating_text = 0x7f0c0063;
        public static final int common_google_play_services_wear_update_text = 0x7f0c0064;
        public static final int common_open_on_phone = 0x7f0c0065;
        public static final int common_signin_button_text = 0x7f0c0066;
        public static final int common_signin_button_text_long = 0x7f0c0067;
        public static final int extra_id = 0x7f0c0098;
        public static final int extra_keyword = 0x7f0c0099;
        public static final int extra_message = 0x7f0c009a;
        public static final int faye_auth_token = 0x7f0c00a3;
        public static final int faye_client_id = 0x7f0c00a4;
        public static final int faye_msg = 0x7f0c00a5;
        public static final int faye_url = 0x7f0c00a6;
        public static final int fcm_fallback_notification_channel_label = 0x7f0c00a7;
        public static final int gcm_fallback_notification_channel_label = 0x7f0c00b4;
        public static final int hermes_started = 0x7f0c00c2;
        public static final int msg_url = 0x7f0c00e9;
        public static final int s1 = 0x7f0c0139;
        public static final int s2 = 0x7f0c013a;
        public static final int s3 = 0x7f0c013b;
        public static final int s4 = 0x7f0c013c;
        public static final int s5 = 0x7f0c013d;
        public static final int s6 = 0x7f0c013e;
        public static final int s7 = 0x7f0c013f;
        public static final int status_bar_notification_info_overflow = 0x7f0c0157;
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f0d00e8;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0d00e9;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0d00ea;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0d00eb;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0d00ec;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f0d00ed;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0d00ee;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0d00ef;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0d00f0;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0d00f1;
        public static final int Theme_IAPTheme = 0x7f0d010b;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0d015f;
        public static final int Widget_Compat_NotificationActionText = 0x7f0d0160;
    }
    public static final class styleable {
        public static final int[] AdsAttrs = { 0x7f020022, 0x7f020023, 0x7f020024 };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] FontFamily = { 0x7f02008e, 0x7f02008f, 0x7f020090, 0x7f020091, 0x7f020092, 0x7f020093 };
        public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x7f02008c, 0x7f020094, 0x7f020095 };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] LoadingImageView = { 0x7f02004f, 0x7f0200a7, 0x7f0200a8 };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = { 0x7f020043, 0x7f02005d, 0x7f0200f3 };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
