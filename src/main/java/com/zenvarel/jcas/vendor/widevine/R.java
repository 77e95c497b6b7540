package com.zenvarel.jcas.vendor.widevine;

public final class R {
    public static final class attr {
        public static int alpha;
        public static int font;
        public static int fontProviderAuthority;
        public static int fontProviderCerts;
        public static int fontProviderFetchStrategy;
        public static int fontProviderFetchTimeout;
        public static int fontProviderPackage;
        public static int fontProviderQuery;
        public static int fontProviderSystemFontFamily;
        public static int fontStyle;
        public static int fontVariationSettings;
        public static int fontWeight;
        public static int lStar;
        public static int nestedScrollViewStyle;
        public static int queryPatterns;
        public static int shortcutMatchRequired;
        public static int ttcIndex;
    }

    public static final class color {
        public static int androidx_core_ripple_material_light;
        public static int androidx_core_secondary_text_default_material_light;
        public static int call_notification_answer_color;
        public static int call_notification_decline_color;
        public static int notification_action_color_filter;
        public static int notification_icon_bg_color;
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
    }

    public static final class drawable {
        public static int ic_call_answer;
        public static int ic_call_answer_low;
        public static int ic_call_answer_video;
        public static int ic_call_answer_video_low;
        public static int ic_call_decline;
        public static int ic_call_decline_low;
        public static int notification_action_background;
        public static int notification_bg;
        public static int notification_bg_low;
        public static int notification_bg_low_normal;
        public static int notification_bg_low_pressed;
        public static int notification_bg_normal;
        public static int notification_bg_normal_pressed;
        public static int notification_icon_background;
        public static int notification_oversize_large_icon_bg;
        public static int notification_template_icon_bg;
        public static int notification_template_icon_low_bg;
        public static int notification_tile_bg;
        public static int notify_panel_notification_icon_bg;
    }

    public static final class id {
        public static int accessibility_action_clickable_span;
        public static int accessibility_custom_action_0;
        public static int accessibility_custom_action_1;
        public static int accessibility_custom_action_10;
        public static int accessibility_custom_action_11;
        public static int accessibility_custom_action_12;
        public static int accessibility_custom_action_13;
        public static int accessibility_custom_action_14;
        public static int accessibility_custom_action_15;
        public static int accessibility_custom_action_16;
        public static int accessibility_custom_action_17;
        public static int accessibility_custom_action_18;
        public static int accessibility_custom_action_19;
        public static int accessibility_custom_action_2;
        public static int accessibility_custom_action_20;
        public static int accessibility_custom_action_21;
        public static int accessibility_custom_action_22;
        public static int accessibility_custom_action_23;
        public static int accessibility_custom_action_24;
        public static int accessibility_custom_action_25;
        public static int accessibility_custom_action_26;
        public static int accessibility_custom_action_27;
        public static int accessibility_custom_action_28;
        public static int accessibility_custom_action_29;
        public static int accessibility_custom_action_3;
        public static int accessibility_custom_action_30;
        public static int accessibility_custom_action_31;
        public static int accessibility_custom_action_4;
        public static int accessibility_custom_action_5;
        public static int accessibility_custom_action_6;
        public static int accessibility_custom_action_7;
        public static int accessibility_custom_action_8;
        public static int accessibility_custom_action_9;
        public static int action_container;
        public static int action_divider;
        public static int action_image;
        public static int action_text;
        public static int actions;
        public static int async;
        public static int blocking;
        public static int chronometer;
        public static int dialog_button;
        public static int edit_text_id;
        public static int forever;
        public static int hide_ime_id;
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
        public static int tag_accessibility_actions;
        public static int tag_accessibility_clickable_spans;
        public static int tag_accessibility_heading;
        public static int tag_accessibility_pane_title;
        public static int tag_on_apply_window_listener;
        public static int tag_on_receive_content_listener;
        public static int tag_on_receive_content_mime_types;
        public static int tag_screen_reader_focusable;
        public static int tag_state_description;
        public static int tag_transition_group;
        public static int tag_unhandled_key_event_manager;
        public static int tag_unhandled_key_listeners;
        public static int tag_window_insets_animation_callback;
        public static int text;
        public static int text2;
        public static int time;
        public static int title;
        public static int view_tree_lifecycle_owner;
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum;
    }

    public static final class layout {
        public static int custom_dialog;
        public static int ime_base_split_test_activity;
        public static int ime_secondary_split_test_activity;
        public static int notification_action;
        public static int notification_action_tombstone;
        public static int notification_template_custom_big;
        public static int notification_template_icon_group;
        public static int notification_template_part_chronometer;
        public static int notification_template_part_time;
    }

    public static final class string {
        public static int call_notification_answer_action;
        public static int call_notification_answer_video_action;
        public static int call_notification_decline_action;
        public static int call_notification_hang_up_action;
        public static int call_notification_incoming_text;
        public static int call_notification_ongoing_text;
        public static int call_notification_screening_text;
        public static int status_bar_notification_info_overflow;
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification;
        public static int TextAppearance_Compat_Notification_Info;
        public static int TextAppearance_Compat_Notification_Line2;
        public static int TextAppearance_Compat_Notification_Time;
        public static int TextAppearance_Compat_Notification_Title;
        public static int Widget_Compat_NotificationActionContainer;
        public static int Widget_Compat_NotificationActionText;
    }

    public static final class styleable {
        public static final int[] Capability = new int[]{0, 0};
        public static int Capability_queryPatterns = 0;
        public static int Capability_shortcutMatchRequired = 1;
        public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 0, 0};
        public static int ColorStateListItem_alpha = 0;
        public static int ColorStateListItem_android_alpha = 0;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 0;
        public static int ColorStateListItem_lStar = 0;
        public static final int[] FontFamily = new int[]{0, 0, 0, 0, 0, 0, 0};
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 0;
        public static int FontFamily_fontProviderFetchStrategy = 0;
        public static int FontFamily_fontProviderFetchTimeout = 0;
        public static int FontFamily_fontProviderPackage = 0;
        public static int FontFamily_fontProviderQuery = 0;
        public static int FontFamily_fontProviderSystemFontFamily = 0;
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143,
                16844144, 0, 0, 0, 0, 0};
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 0;
        public static int FontFamilyFont_android_fontVariationSettings = 0;
        public static int FontFamilyFont_android_fontWeight = 0;
        public static int FontFamilyFont_android_ttcIndex = 0;
        public static int FontFamilyFont_font = 0;
        public static int FontFamilyFont_fontStyle = 0;
        public static int FontFamilyFont_fontVariationSettings = 0;
        public static int FontFamilyFont_fontWeight = 0;
        public static int FontFamilyFont_ttcIndex = 0;
        public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170,
                16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int GradientColor_android_centerColor = 0;
        public static int GradientColor_android_centerX = 0;
        public static int GradientColor_android_centerY = 0;
        public static int GradientColor_android_endColor = 0;
        public static int GradientColor_android_endX = 0;
        public static int GradientColor_android_endY = 0;
        public static int GradientColor_android_gradientRadius = 0;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 0;
        public static int GradientColor_android_startY = 0;
        public static int GradientColor_android_tileMode = 0;
        public static int GradientColor_android_type = 0;
        public static final int[] GradientColorItem = new int[]{16843173, 16844052};
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 0;

        static {
            Capability_queryPatterns = 0;
            Capability_shortcutMatchRequired = 1;
            ColorStateListItem_android_color = 0;
            ColorStateListItem_android_alpha = 1;
            ColorStateListItem_android_lStar = 2;
            ColorStateListItem_alpha = 3;
            ColorStateListItem_lStar = 4;
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 1;
            FontFamily_fontProviderFetchStrategy = 2;
            FontFamily_fontProviderFetchTimeout = 3;
            FontFamily_fontProviderPackage = 4;
            FontFamily_fontProviderQuery = 5;
            FontFamily_fontProviderSystemFontFamily = 6;
            FontFamilyFont_android_font = 0;
            FontFamilyFont_android_fontWeight = 1;
            FontFamilyFont_android_fontStyle = 2;
            FontFamilyFont_android_ttcIndex = 3;
            FontFamilyFont_android_fontVariationSettings = 4;
            FontFamilyFont_font = 5;
            FontFamilyFont_fontStyle = 6;
            FontFamilyFont_fontVariationSettings = 7;
            FontFamilyFont_fontWeight = 8;
            FontFamilyFont_ttcIndex = 9;
            GradientColor_android_startColor = 0;
            GradientColor_android_endColor = 1;
            GradientColor_android_type = 2;
            GradientColor_android_centerX = 3;
            GradientColor_android_centerY = 4;
            GradientColor_android_gradientRadius = 5;
            GradientColor_android_tileMode = 6;
            GradientColor_android_centerColor = 7;
            GradientColor_android_startX = 8;
            GradientColor_android_startY = 9;
            GradientColor_android_endX = 10;
            GradientColor_android_endY = 11;
            GradientColorItem_android_color = 0;
            GradientColorItem_android_offset = 1;
        }
    }
}
