package app.chatted.mobile;

public final class R {

    private R() {
    }

    public static final class id {
        public static int app_pin_decoy =
            2131296317;
        public static int app_pin_decoy_eyebrow =
            2131296318;
        public static int app_pin_decoy_feature_card =
            2131296319;
        public static int app_pin_decoy_feature_detail =
            2131296320;
        public static int app_pin_decoy_feature_icon =
            2131296321;
        public static int app_pin_decoy_feature_label =
            2131296322;
        public static int app_pin_decoy_logo =
            2131296323;
        public static int app_pin_decoy_progress =
            2131296324;
        public static int app_pin_decoy_progress_label =
            2131296325;
        public static int app_pin_decoy_stage_body =
            2131296326;
        public static int app_pin_decoy_stage_title =
            2131296327;
        public static int app_pin_decoy_visual =
            2131296328;
        public static int app_pin_input =
            2131296329;
        public static int app_pin_overlay =
            2131296330;
        public static int app_pin_prompt =
            2131296331;
        public static int app_pin_status =
            2131296332;
        public static int app_pin_unlock_button =
            2131296333;

        public static int change_server_button =
            2131296340;

        public static int content_container =
            2131296347;

        public static int custom_view_container =
            2131296350;

        public static int offline_message =
            2131296386;
        public static int offline_panel =
            2131296387;
        public static int offline_title =
            2131296388;

        public static int page_progress =
            2131296390;

        public static int reset_button =
            2131296396;
        public static int retry_button =
            2131296397;
        public static int root =
            2131296400;

        public static int save_button =
            2131296401;
        public static int server_url_input =
            2131296417;
        public static int settings_root =
            2131296418;

        public static int startup_overlay =
            2131296429;

        public static int version_text =
            2131296462;

        public static int web_view =
            2131296469;

        private id() {
        }

    }

    public static final class layout {
        public static int activity_main =
            2131492892;
        public static int activity_settings =
            2131492893;

        private layout() {
        }

    }


    public static final class string {
        public static int access_hub =
            2131689499;

        public static int app_name =
            2131689501;
        public static int background_channel_description =
            2131689502;
        public static int background_channel_name =
            2131689503;

        public static int cancel =
            2131689511;
        public static int change_server =
            2131689512;
        public static int chat_notification_intensity =
            2131689513;
        public static int close_app_message =
            2131689514;
        public static int close_app_title =
            2131689515;
        public static int connection_settings_help =
            2131689516;
        public static int connection_settings_title =
            2131689517;
        public static int copy_complete =
            2131689518;

        public static int download_failed =
            2131689519;
        public static int download_started =
            2131689520;
        public static int exit =
            2131689521;

        public static int invalid_server_url =
            2131689522;

        public static int loading =
            2131689523;

        public static int notification_channel_description =
            2131689524;
        public static int notification_channel_name =
            2131689525;
        public static int notification_normal =
            2131689526;
        public static int notification_off =
            2131689527;
        public static int notification_preferences_help =
            2131689528;
        public static int notification_preferences_title =
            2131689529;
        public static int notification_prominent =
            2131689530;
        public static int notification_quiet =
            2131689531;

        public static int offline_message =
            2131689532;
        public static int offline_title =
            2131689533;
        public static int open_chatted =
            2131689534;
        public static int open_chatted_long =
            2131689535;

        public static int permission_required =
            2131689536;

        public static int reload =
            2131689537;
        public static int reset_default =
            2131689538;
        public static int retry =
            2131689539;

        public static int save =
            2131689540;
        public static int server_settings =
            2131689542;
        public static int server_settings_long =
            2131689543;
        public static int server_url_help =
            2131689544;
        public static int server_url_hint =
            2131689545;
        public static int server_url_label =
            2131689546;
        public static int settings_tagline =
            2131689547;
        public static int startup_tagline =
            2131689548;
        public static int stay =
            2131689550;
        public static int support_notification_intensity =
            2131689551;

        private string() {
        }

    }

    public static final class style {
        public static int Theme_CHATTED =
            2131755274;
        public static int Theme_CHATTED_Settings =
            2131755275;

        private style() {
        }

    }


    public static final class color {

        public static int chatted_background =
            2131099691;
        public static int chatted_blue =
            2131099692;
        public static int chatted_blue_dark =
            2131099693;
        public static int chatted_cyan =
            2131099694;
        public static int chatted_cyan_hot =
            2131099695;
        public static int chatted_cyan_soft =
            2131099696;
        public static int chatted_error =
            2131099697;
        public static int chatted_gold =
            2131099698;
        public static int chatted_ink =
            2131099699;
        public static int chatted_muted =
            2131099700;
        public static int chatted_panel =
            2131099701;
        public static int chatted_panel_lift =
            2131099702;
        public static int chatted_text =
            2131099703;
        public static int chatted_violet =
            2131099704;
        public static int transparent =
            2131099751;

        private color() {
        }
    }

    public static final class drawable {


        public static int access_hub_button =
            2131230799;

        public static int app_background =
            2131230800;
        public static int button_primary =
            2131230809;
        public static int button_secondary =
            2131230810;
        public static int chatted_icon_512 =
            2131230811;
        public static int decoy_chip_background =
            2131230812;
        public static int decoy_glass_panel =
            2131230813;
        public static int decoy_orb_background =
            2131230814;
        public static int edit_text_background =
            2131230815;

        public static int ic_notification =
            2131230822;
        public static int ic_settings =
            2131230823;

        public static int offline_panel_background =
            2131230837;

        public static int settings_card_background =
            2131230838;

        public static int startup_background =
            2131230839;

        private drawable() {
        }

    }

    public static final class mipmap {
        public static int ic_launcher =
            2131558400;
        public static int ic_launcher_round =
            2131558401;

        private mipmap() {
        }

    }

    public static final class xml {
        public static int backup_rules =
            2131886080;
        public static int data_extraction_rules =
            2131886081;
        public static int file_paths =
            2131886082;
        public static int network_security_config =
            2131886083;
        public static int shortcuts =
            2131886084;

        private xml() {
        }

    }

    public static final class array {
        public static int notification_intensity_labels =
            2130903040;

        private array() {
        }

    }

    public static final class raw {
        public static int chatted_alert =
            2131623936;
        public static int chatted_android_visual =
            2131623937;
        public static int chatted_support_alert =
            2131623938;
        private raw() {
        }

    }
}
