package com.ralvitix.fontawesomecomposelib;

public final class R {
    private R() {
    }

    public static final class color {
        public static int vector_tint_color = 2131035078;
        public static int vector_tint_theme_color = 2131035079;

        private color() {
        }
    }

    public static final class drawable {
        public static int fa_align_center = 2131165504;
        public static int fa_align_left = 2131165505;
        public static int fa_align_right = 2131165506;
        public static int fa_arrow_right = 2131165507;
        public static int fa_bars = 2131165508;
        public static int fa_book = 2131165509;
        public static int fa_check_square_regular = 2131165510;
        public static int fa_cogs = 2131165511;
        public static int fa_columns = 2131165512;
        public static int fa_exclamation_triangle = 2131165513;
        public static int fa_facebook = 2131165514;
        public static int fa_home = 2131165515;
        public static int fa_images = 2131165516;
        public static int fa_instagram = 2131165517;
        public static int fa_star = 2131165518;
        public static int fa_tiktok = 2131165519;
        public static int fa_trash = 2131165520;
        public static int fa_video = 2131165521;
        public static int fa_youtube = 2131165522;

        private drawable() {
        }
    }

    public static final class font {
        public static int fa_brands_400 = 2131230722;
        public static int fa_regular_400 = 2131230723;
        public static int fa_solid_900 = 2131230724;

        private font() {
        }
    }

    public static final class id {
        public static int accessibility_custom_action_0 = 2131296272;
        public static int accessibility_custom_action_1 = 2131296273;
        public static int accessibility_custom_action_10 = 2131296274;
        public static int accessibility_custom_action_11 = 2131296275;
        public static int accessibility_custom_action_12 = 2131296276;
        public static int accessibility_custom_action_13 = 2131296277;
        public static int accessibility_custom_action_14 = 2131296278;
        public static int accessibility_custom_action_15 = 2131296279;
        public static int accessibility_custom_action_16 = 2131296280;
        public static int accessibility_custom_action_17 = 2131296281;
        public static int accessibility_custom_action_18 = 2131296282;
        public static int accessibility_custom_action_19 = 2131296283;
        public static int accessibility_custom_action_2 = 2131296284;
        public static int accessibility_custom_action_20 = 2131296285;
        public static int accessibility_custom_action_21 = 2131296286;
        public static int accessibility_custom_action_22 = 2131296287;
        public static int accessibility_custom_action_23 = 2131296288;
        public static int accessibility_custom_action_24 = 2131296289;
        public static int accessibility_custom_action_25 = 2131296290;
        public static int accessibility_custom_action_26 = 2131296291;
        public static int accessibility_custom_action_27 = 2131296292;
        public static int accessibility_custom_action_28 = 2131296293;
        public static int accessibility_custom_action_29 = 2131296294;
        public static int accessibility_custom_action_3 = 2131296295;
        public static int accessibility_custom_action_30 = 2131296296;
        public static int accessibility_custom_action_31 = 2131296297;
        public static int accessibility_custom_action_4 = 2131296298;
        public static int accessibility_custom_action_5 = 2131296299;
        public static int accessibility_custom_action_6 = 2131296300;
        public static int accessibility_custom_action_7 = 2131296301;
        public static int accessibility_custom_action_8 = 2131296302;
        public static int accessibility_custom_action_9 = 2131296303;
        public static int androidx_compose_ui_view_composition_context = 2131296343;
        public static int compose_view_saveable_id_tag = 2131296412;
        public static int hide_in_inspector_tag = 2131296510;
        public static int inspection_slot_table_set = 2131296530;
        public static int wrapped_composition_tag = 2131296840;

        private id() {
        }
    }

    public static final class string {
        public static int close_drawer = 2131820612;
        public static int close_sheet = 2131820613;
        public static int default_error_message = 2131820640;
        public static int default_popup_window_title = 2131820641;
        public static int dropdown_menu = 2131820650;
        public static int in_progress = 2131820702;
        public static int indeterminate = 2131820703;
        public static int navigation_menu = 2131820889;
        public static int not_selected = 2131820891;
        public static int selected = 2131820947;
        public static int tab = 2131820962;
        public static int template_percent = 2131820963;

        private string() {
        }
    }

    public static final class style {
        public static int DialogWindowTheme = 2131886380;

        private style() {
        }
    }
}
