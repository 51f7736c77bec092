package com.lormebex;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int font = 2130968913;
        public static final int fontProviderAuthority = 2130968915;
        public static final int fontProviderCerts = 2130968916;
        public static final int fontProviderFetchStrategy = 2130968917;
        public static final int fontProviderFetchTimeout = 2130968918;
        public static final int fontProviderPackage = 2130968919;
        public static final int fontProviderQuery = 2130968920;
        public static final int fontStyle = 2130968921;
        public static final int fontWeight = 2130968923;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099845;
        public static final int notification_icon_bg_color = 2131099846;
        public static final int ripple_material_light = 2131100218;
        public static final int secondary_text_default_material_light = 2131100220;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165268;
        public static final int compat_button_inset_vertical_material = 2131165269;
        public static final int compat_button_padding_horizontal_material = 2131165270;
        public static final int compat_button_padding_vertical_material = 2131165271;
        public static final int compat_control_corner_material = 2131165272;
        public static final int notification_action_icon_size = 2131165434;
        public static final int notification_action_text_size = 2131165435;
        public static final int notification_big_circle_margin = 2131165436;
        public static final int notification_content_margin_start = 2131165437;
        public static final int notification_large_icon_height = 2131165438;
        public static final int notification_large_icon_width = 2131165439;
        public static final int notification_main_column_padding_top = 2131165440;
        public static final int notification_media_narrow_margin = 2131165441;
        public static final int notification_right_icon_size = 2131165442;
        public static final int notification_right_side_padding_top = 2131165443;
        public static final int notification_small_icon_background_padding = 2131165444;
        public static final int notification_small_icon_size_as_large = 2131165445;
        public static final int notification_subtext_size = 2131165446;
        public static final int notification_top_pad = 2131165447;
        public static final int notification_top_pad_large_text = 2131165448;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231245;
        public static final int notification_bg = 2131231246;
        public static final int notification_bg_low = 2131231247;
        public static final int notification_bg_low_normal = 2131231248;
        public static final int notification_bg_low_pressed = 2131231249;
        public static final int notification_bg_normal = 2131231250;
        public static final int notification_bg_normal_pressed = 2131231251;
        public static final int notification_icon_background = 2131231252;
        public static final int notification_template_icon_bg = 2131231253;
        public static final int notification_template_icon_low_bg = 2131231254;
        public static final int notification_tile_bg = 2131231255;
        public static final int notify_panel_notification_icon_bg = 2131231256;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131361912;
        public static final int action_divider = 2131361914;
        public static final int action_image = 2131361915;
        public static final int action_text = 2131361921;
        public static final int actions = 2131361922;
        public static final int async = 2131361938;
        public static final int blocking = 2131361943;
        public static final int chronometer = 2131362008;
        public static final int forever = 2131362172;
        public static final int icon = 2131362198;
        public static final int icon_group = 2131362199;
        public static final int info = 2131362209;
        public static final int italic = 2131362211;
        public static final int line1 = 2131362267;
        public static final int line3 = 2131362268;
        public static final int normal = 2131362424;
        public static final int notification_background = 2131362425;
        public static final int notification_main_column = 2131362426;
        public static final int notification_main_column_container = 2131362427;
        public static final int right_icon = 2131362505;
        public static final int right_side = 2131362506;
        public static final int text = 2131362652;
        public static final int text2 = 2131362654;
        public static final int time = 2131362670;
        public static final int title = 2131362680;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131427344;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131558617;
        public static final int notification_action_tombstone = 2131558618;
        public static final int notification_template_custom_big = 2131558625;
        public static final int notification_template_icon_group = 2131558626;
        public static final int notification_template_part_chronometer = 2131558630;
        public static final int notification_template_part_time = 2131558631;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820571;
        public static final int status_bar_notification_info_overflow = 2131820674;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131886374;
        public static final int TextAppearance_Compat_Notification_Info = 2131886375;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886377;
        public static final int TextAppearance_Compat_Notification_Time = 2131886380;
        public static final int TextAppearance_Compat_Notification_Title = 2131886382;
        public static final int Widget_Compat_NotificationActionContainer = 2131886555;
        public static final int Widget_Compat_NotificationActionText = 2131886556;

        private style() {
        }
    }

    public static final class styleable {
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = {2130968915, 2130968916, 2130968917, 2130968918, 2130968919, 2130968920};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968913, 2130968921, 2130968922, 2130968923, 2130969253};

        private styleable() {
        }
    }
}
