package android.support.compat;

/**
 * Groups int ids into nested classes. Every field is static and final, so each keeps one value for
 * the life of the process.
 */
public final class R {
    /**
     * Index fields name positions inside the FontFamily and FontFamilyFont arrays, so each must
     * stay below its array's length.
     */
    public static final class styleable {
        public static final int FontFamilyFont_font;
        public static final int FontFamilyFont_fontStyle;
        public static final int FontFamilyFont_fontWeight;
        public static final int FontFamily_fontProviderAuthority;
        public static final int FontFamily_fontProviderCerts;
        public static final int FontFamily_fontProviderFetchStrategy;
        public static final int FontFamily_fontProviderFetchTimeout;
        public static final int FontFamily_fontProviderPackage;
        public static final int FontFamily_fontProviderQuery;
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;

        static {
            // FontFamilyFont has three entries and these indexes use 0 to 2 once each; fontWeight
            // = 2 selects FontFamilyFont[2], the last entry.
            FontFamilyFont_font = 1;
            FontFamilyFont_fontStyle = 0;
            FontFamilyFont_fontWeight = 2;
            // The six FontFamily indexes cover 0 to 5 exactly once. Reordering the array means
            // renumbering these.
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 3;
            FontFamily_fontProviderFetchStrategy = 4;
            FontFamily_fontProviderFetchTimeout = 5;
            FontFamily_fontProviderPackage = 1;
            FontFamily_fontProviderQuery = 2;
            FontFamily = new int[]{2130772303, 2130772304, 2130772305, 2130772306, 2130772307, 2130772308};
            FontFamilyFont = new int[]{2130772309, 2130772310, 2130772311};
        }
    }

    public static final class dimen {
        /**
         * Fields with a literal initializer are compile-time constants. Callers get the number
         * copied in when they compile, so a change here only takes effect once callers are
         * rebuilt.
         */
        public static final int compat_button_padding_horizontal_material = 2131361901;
        public static final int compat_button_padding_vertical_material = 2131361902;
        public static final int compat_button_inset_horizontal_material = 2131361899;
        public static final int compat_button_inset_vertical_material = 2131361900;
        public static final int compat_control_corner_material = 2131361903;

        /**
         * Fields left blank are assigned in the static block, so they are not constant
         * expressions. Callers read them at run time and cannot use them as switch case labels.
         */
        public static final int notification_large_icon_width;
        public static final int notification_large_icon_height = 2131361971;
        public static final int notification_big_circle_margin;
        public static final int notification_small_icon_size_as_large;
        public static final int notification_small_icon_background_padding;
        public static final int notification_right_icon_size;
        public static final int notification_action_icon_size = 2131361968;

        public static final int notification_top_pad;
        public static final int notification_top_pad_large_text;

        public static final int notification_subtext_size;

        public static final int notification_action_text_size = 2131361969;
        public static final int notification_right_side_padding_top = 2131361818;
        public static final int notification_content_margin_start = 2131361820;
        public static final int notification_main_column_padding_top = 2131361821;
        public static final int notification_media_narrow_margin = 2131361822;

        static {
            // Each blank final must be assigned exactly once here, or the class does not compile.
            notification_big_circle_margin = 2131361970;
            notification_large_icon_width = 2131361972;
            notification_right_icon_size = 2131361973;
            notification_small_icon_background_padding = 2131361974;
            notification_small_icon_size_as_large = 2131361975;
            notification_subtext_size = 2131361976;
            notification_top_pad = 2131361977;
            notification_top_pad_large_text = 2131361978;
        }
    }

    public static final class color {
        public static final int ripple_material_light = 2131624233;
        public static final int secondary_text_default_material_light = 2131624235;
        public static final int notification_icon_bg_color = 2131624164;

        /**
         * Set in the static block, so unlike the three fields above it is read at run time.
         */
        public static final int notification_action_color_filter;

        static {
            notification_action_color_filter = 2131623936;
        }
    }

    public static final class drawable {
        public static final int notify_panel_notification_icon_bg = 2130837663;
        public static final int notification_template_icon_bg;
        public static final int notification_template_icon_low_bg;
        public static final int notification_bg_low;
        public static final int notification_bg;
        public static final int notification_icon_background;

        public static final int notification_tile_bg = 2130837662;

        public static final int notification_bg_normal_pressed = 2130837660;
        public static final int notification_bg_normal = 2130837659;
        public static final int notification_bg_low_normal = 2130837657;
        public static final int notification_bg_low_pressed = 2130837658;

        public static final int notification_action_background = 2130837654;

        static {
            // Only the five fields declared without a value are set here. The rest are already
            // fixed constants.
            notification_bg = 2130837655;
            notification_bg_low = 2130837656;
            notification_icon_background = 2130837661;
            notification_template_icon_bg = 2130837680;
            notification_template_icon_low_bg = 2130837681;
        }
    }

    public static final class id {
        public static final int icon;
        public static final int icon_group = 2131689771;
        public static final int info;
        public static final int italic = 2131689617;
        public static final int forever = 2131689616;
        public static final int line1;
        public static final int line3;
        public static final int normal = 2131689580;
        public static final int right_icon;
        public static final int right_side;
        public static final int actions;
        public static final int action_divider;
        public static final int action_container;
        public static final int action_text;
        public static final int action_image;
        public static final int chronometer;
        public static final int notification_background;
        public static final int text2;
        public static final int text;
        public static final int time;
        public static final int title;
        public static final int notification_main_column;
        public static final int notification_main_column_container;

        public static final int async = 2131689614;
        public static final int blocking = 2131689615;

        static {
            // These nineteen assignments cover every blank field above. async, blocking, forever,
            // italic, normal and icon_group stay compile-time constants.
            action_container = 2131689754;
            action_divider = 2131689761;
            action_image = 2131689755;
            action_text = 2131689756;
            actions = 2131689770;
            chronometer = 2131689766;
            icon = 2131689648;
            info = 2131689767;
            line1 = 2131689504;
            line3 = 2131689505;
            notification_background = 2131689769;
            notification_main_column = 2131689763;
            notification_main_column_container = 2131689762;
            right_icon = 2131689768;
            right_side = 2131689764;
            text = 2131689527;
            text2 = 2131689528;
            time = 2131689765;
            title = 2131689534;
        }
    }

    public static final class string {
        /**
         * Assigned at class initialization, so it is not a constant expression.
         */
        public static final int status_bar_notification_info_overflow;

        static {
            status_bar_notification_info_overflow = 2131230747;
        }
    }

    public static final class layout {
        public static final int notification_template_part_time = 2130903117;
        /**
         * The three blank fields are set in the static block. The other three are inlined
         * constants.
         */
        public static final int notification_action_tombstone;
        public static final int notification_action;
        public static final int notification_template_icon_group = 2130903112;
        public static final int notification_template_part_chronometer = 2130903116;
        public static final int notification_template_custom_big;

        static {
            notification_action = 2130903103;
            notification_action_tombstone = 2130903104;
            notification_template_custom_big = 2130903111;
        }
    }

    public static final class integer {
        /**
         * Set at class initialization, so it cannot be a switch case label.
         */
        public static final int status_bar_notification_info_maxnum;

        static {
            status_bar_notification_info_maxnum = 2131558410;
        }
    }
}
