package com.belnolor.comicmaker;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int FIREBASE_ANALYTICS_DEACTIVATED = 2130968576;

        private bool() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131035059;
        public static int purple_500 = 2131035060;
        public static int purple_700 = 2131035061;
        public static int teal_200 = 2131035074;
        public static int teal_700 = 2131035075;
        public static int white = 2131035080;

        private color() {
        }
    }

    public static final class drawable {
        public static int adjust_arrow = 2131165304;
        public static int adjust_position = 2131165305;
        public static int adjust_scale = 2131165306;
        public static int callout = 2131165321;
        public static int cartoonize_art = 2131165322;
        public static int close = 2131165323;
        public static int cut = 2131165346;
        public static int delete = 2131165347;
        public static int dot_art = 2131165353;
        public static int edit_2 = 2131165354;
        public static int effect = 2131165355;
        public static int effect_2 = 2131165356;
        public static int export = 2131165357;
        public static int flip_h = 2131165358;
        public static int flip_v = 2131165359;
        public static int ic_back_arrow = 2131165363;
        public static int ic_launcher_background = 2131165375;
        public static int ic_launcher_foreground = 2131165376;
        public static int ic_launcher_playstore = 2131165377;
        public static int ic_layers = 2131165378;
        public static int ic_page_config = 2131165387;
        public static int icon_cartonify = 2131165390;
        public static int image = 2131165391;
        public static int image_swap = 2131165393;
        public static int intersect_ = 2131165394;
        public static int line_art = 2131165395;
        public static int more = 2131165418;
        public static int new_project = 2131165457;
        public static int oil_painting = 2131165473;
        public static int ray = 2131165474;
        public static int ray_loading = 2131165475;
        public static int rotate = 2131165476;
        public static int rotate_tag = 2131165477;
        public static int save = 2131165479;
        public static int save_icon = 2131165480;
        public static int scale = 2131165481;
        public static int speech_bubble = 2131165482;
        public static int splash = 2131165483;
        public static int switch_font = 2131165484;
        public static int text_icon = 2131165486;
        public static int white_bg_rounded_corner = 2131165489;

        private drawable() {
        }
    }

    public static final class font {
        public static int comic_sans = 2131230720;
        public static int comic_sans_b = 2131230721;

        private font() {
        }
    }

    public static final class id {
        public static int ad_body = 2131296327;
        public static int ad_call_to_action = 2131296328;
        public static int ad_headline = 2131296329;
        public static int ad_media = 2131296330;
        public static int native_ad_view = 2131296616;

        private id() {
        }
    }

    public static final class layout {
        public static int native_ad_layout = 2131492973;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static int add_text = 2131820571;
        public static int adjust_aspect_ratio = 2131820572;
        public static int adjust_centre = 2131820573;
        public static int adjust_effect = 2131820574;
        public static int adjust_horizontal_position_x = 2131820575;
        public static int adjust_size = 2131820576;
        public static int adjust_vetical_position_y = 2131820577;
        public static int app_desc = 2131820581;
        public static int app_name = 2131820582;
        public static int apply = 2131820584;
        public static int art_transfer_title = 2131820585;
        public static int aspect_1_1_description = 2131820586;
        public static int aspect_4_5_description = 2131820587;
        public static int aspect_9_16_description = 2131820588;
        public static int back = 2131820589;
        public static int cancel = 2131820602;
        public static int cartoonize = 2131820604;
        public static int choose_a_style = 2131820608;
        public static int clip_to_panel = 2131820610;
        public static int close = 2131820611;
        public static int color = 2131820614;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820615;
        public static int com_google_firebase_crashlytics_version_control_info = 2131820616;
        public static int create_new_manga = 2131820636;
        public static int create_new_page = 2131820637;
        public static int create_new_project = 2131820638;
        public static int create_reels = 2131820639;
        public static int delete = 2131820642;
        public static int delete_page = 2131820643;
        public static int delete_page_confirmation = 2131820644;
        public static int delete_project = 2131820645;
        public static int delete_project_confirmation = 2131820646;
        public static int delete_speech_bubble = 2131820647;
        public static int depth_config = 2131820648;
        public static int distance = 2131820649;
        public static int edit_text = 2131820651;
        public static int editor_menu_bg_color = 2131820652;
        public static int editor_menu_text = 2131820653;
        public static int effect_cartonize = 2131820654;
        public static int effect_halftone = 2131820655;
        public static int effect_line_art = 2131820656;
        public static int effect_oil_painting = 2131820657;
        public static int effects = 2131820658;
        public static int elements = 2131820659;
        public static int exort_succes_desc = 2131820671;
        public static int export_all_pages = 2131820672;
        public static int export_desc = 2131820673;
        public static int export_success = 2131820674;
        public static int export_title = 2131820675;
        public static int export_to_pdf = 2131820676;
        public static int export_to_pdf_desc = 2131820677;
        public static int export_to_pdf_title = 2131820678;
        public static int export_to_video = 2131820679;
        public static int finish = 2131820687;
        public static int flip_horizontal = 2131820688;
        public static int flip_vertical = 2131820689;
        public static int gcm_defaultSenderId = 2131820690;
        public static int google_api_key = 2131820691;
        public static int google_app_id = 2131820692;
        public static int google_crash_reporting_api_key = 2131820693;
        public static int google_storage_bucket = 2131820694;
        public static int gravity = 2131820695;
        public static int home = 2131820697;
        public static int image = 2131820699;
        public static int image_config = 2131820700;
        public static int image_effect = 2131820701;
        public static int inactivity_channel_name = 2131820981;
        public static int inactivity_text = 2131820982;
        public static int inactivity_title = 2131820983;
        public static int intensity = 2131820704;
        public static int layouts = 2131820706;
        public static int line_effect = 2131820707;
        public static int menu = 2131820814;
        public static int more_options = 2131820817;
        public static int next = 2131820890;
        public static int ok = 2131820903;
        public static int open_help = 2131820904;
        public static int outline = 2131820905;
        public static int page_color = 2131820906;
        public static int page_config = 2131820907;
        public static int pop_image = 2131820913;
        public static int position = 2131820914;
        public static int project = 2131820915;
        public static int project_id = 2131820916;
        public static int project_note = 2131820917;
        public static int project_settings = 2131820918;
        public static int project_title = 2131820919;
        public static int recommended_layouts = 2131820922;
        public static int remove = 2131820923;
        public static int remove_background = 2131820924;
        public static int remove_image = 2131820925;
        public static int remove_image_desc = 2131820926;
        public static int render_page_number = 2131820927;
        public static int replace_image = 2131820928;
        public static int rotate = 2131820929;
        public static int save = 2131820937;
        public static int save_and_close = 2131820938;
        public static int see_all = 2131820943;
        public static int see_all_size = 2131820944;
        public static int select = 2131820945;
        public static int select_all = 2131820946;
        public static int settings = 2131820948;
        public static int share = 2131820949;
        public static int size = 2131820952;
        public static int skip = 2131820953;
        public static int speech_bubble = 2131820955;
        public static int start_export = 2131820956;
        public static int templates = 2131820964;
        public static int thickness = 2131820965;
        public static int unsaved_changes = 2131820968;
        public static int unsaved_changes_desc = 2131820969;
        public static int unselect_text = 2131820970;
        public static int wh_step_0 = 2131820972;
        public static int wh_step_1 = 2131820973;
        public static int wh_step_2 = 2131820974;
        public static int wh_step_3 = 2131820975;
        public static int wo_step_0 = 2131820976;
        public static int wo_step_1 = 2131820977;
        public static int wo_step_2 = 2131820978;
        public static int yes = 2131820979;
        public static int your_projects = 2131820980;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ComicMaker = 2131886724;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int locale_config = 2132017156;

        private xml() {
        }
    }
}
