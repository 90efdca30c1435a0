package com.pelnevex.common;

public final class R {

    public static final class attr {
        public static final int buttonSize = 2130772015;
        public static final int circleCrop = 2130771981;
        public static final int colorScheme = 2130772016;
        public static final int dividerColor = 2130771990;
        public static final int dividerPadding_ = 2130771993;
        public static final int imageAspectRatio = 2130771980;
        public static final int imageAspectRatioAdjust = 2130771979;
        public static final int indicatorColor = 2130771988;
        public static final int indicatorHeight = 2130771991;
        public static final int scopeUris = 2130772017;
        public static final int scrollOffset = 2130771995;
        public static final int shouldExpand = 2130771997;
        public static final int tabBackground = 2130771996;
        public static final int tabPaddingTopBottom = 2130771994;
        public static final int textAllCaps_ = 2130771998;
        public static final int underlineColor = 2130771989;
        public static final int underlineHeight = 2130771992;
    }

    public static final class bool {
        public static final int screen_small = 2131361792;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131623957;
        public static final int common_google_signin_btn_text_dark_default = 2131623936;
        public static final int common_google_signin_btn_text_dark_disabled = 2131623937;
        public static final int common_google_signin_btn_text_dark_focused = 2131623938;
        public static final int common_google_signin_btn_text_dark_pressed = 2131623939;
        public static final int common_google_signin_btn_text_light = 2131623958;
        public static final int common_google_signin_btn_text_light_default = 2131623940;
        public static final int common_google_signin_btn_text_light_disabled = 2131623941;
        public static final int common_google_signin_btn_text_light_focused = 2131623942;
        public static final int common_google_signin_btn_text_light_pressed = 2131623943;
        public static final int common_google_signin_btn_tint = 2131623959;
        public static final int tab_background_pressed = 2131623956;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837511;
        public static final int common_google_signin_btn_icon_dark = 2130837512;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837513;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837514;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837515;
        public static final int common_google_signin_btn_icon_disabled = 2130837516;
        public static final int common_google_signin_btn_icon_light = 2130837517;
        public static final int common_google_signin_btn_icon_light_focused = 2130837518;
        public static final int common_google_signin_btn_icon_light_normal = 2130837519;
        public static final int common_google_signin_btn_icon_light_normal_background = 2130837520;
        public static final int common_google_signin_btn_text_dark = 2130837521;
        public static final int common_google_signin_btn_text_dark_focused = 2130837522;
        public static final int common_google_signin_btn_text_dark_normal = 2130837523;
        public static final int common_google_signin_btn_text_dark_normal_background = 2130837524;
        public static final int common_google_signin_btn_text_disabled = 2130837525;
        public static final int common_google_signin_btn_text_light = 2130837526;
        public static final int common_google_signin_btn_text_light_focused = 2130837527;
        public static final int common_google_signin_btn_text_light_normal = 2130837528;
        public static final int common_google_signin_btn_text_light_normal_background = 2130837529;
        public static final int googleg_disabled_color_18 = 2130837531;
        public static final int googleg_standard_color_18 = 2130837532;
        public static final int tab_background = 2130837625;
    }

    public static final class id {
        public static final int adjust_height = 2131689484;
        public static final int adjust_width = 2131689485;
        public static final int auto = 2131689494;
        public static final int dark = 2131689495;
        public static final int icon_only = 2131689491;
        public static final int light = 2131689496;
        public static final int none = 2131689486;
        public static final int standard = 2131689492;
        public static final int wide = 2131689493;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492865;
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131165184;
        public static final int common_google_play_services_enable_text = 2131165185;
        public static final int common_google_play_services_enable_title = 2131165186;
        public static final int common_google_play_services_install_button = 2131165187;
        public static final int common_google_play_services_install_text = 2131165188;
        public static final int common_google_play_services_install_title = 2131165189;
        public static final int common_google_play_services_notification_ticker = 2131165190;
        public static final int common_google_play_services_unknown_issue = 2131165191;
        public static final int common_google_play_services_unsupported_text = 2131165192;
        public static final int common_google_play_services_update_button = 2131165193;
        public static final int common_google_play_services_update_text = 2131165194;
        public static final int common_google_play_services_update_title = 2131165195;
        public static final int common_google_play_services_updating_text = 2131165196;
        public static final int common_google_play_services_wear_update_text = 2131165197;
        public static final int common_open_on_phone = 2131165198;
        public static final int common_signin_button_text = 2131165199;
        public static final int common_signin_button_text_long = 2131165200;
        public static final int connection_failed = 2131165262;
        public static final int connection_failed_message = 2131165263;
        public static final int current_month = 2131165278;
        public static final int last_8_weeks = 2131165333;
        public static final int lease = 2131165339;
        public static final int no_information_found = 2131165366;
        public static final int no_payments = 2131165368;
        public static final int previous_month = 2131165384;
        public static final int quote_permission_invalid = 2131165397;
        public static final int quote_request_timeout = 2131165398;
        public static final int quote_unauthorized = 2131165399;
        public static final int retail = 2131165416;
        public static final int select_a_state = 2131165428;
        public static final int year_to_date = 2131165485;
    }

    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int PagerSlidingTabStrip_dividerColor = 2;
        public static final int PagerSlidingTabStrip_dividerPadding_ = 5;
        public static final int PagerSlidingTabStrip_indicatorColor = 0;
        public static final int PagerSlidingTabStrip_indicatorHeight = 3;
        public static final int PagerSlidingTabStrip_scrollOffset = 7;
        public static final int PagerSlidingTabStrip_shouldExpand = 9;
        public static final int PagerSlidingTabStrip_tabBackground = 8;
        public static final int PagerSlidingTabStrip_tabPaddingTopBottom = 6;
        public static final int PagerSlidingTabStrip_textAllCaps_ = 10;
        public static final int PagerSlidingTabStrip_underlineColor = 1;
        public static final int PagerSlidingTabStrip_underlineHeight = 4;
        public static final int[] LoadingImageView = {2130771979, 2130771980, 2130771981};
        public static final int[] PagerSlidingTabStrip = {2130771988, 2130771989, 2130771990, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996, 2130771997, 2130771998};
        public static final int[] SignInButton = {2130772015, 2130772016, 2130772017};
    }
}
