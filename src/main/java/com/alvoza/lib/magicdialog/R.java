package com.alvoza.lib.magicdialog;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int magic_dialog_darker = 2130968621;
        public static final int magic_dialog_gray = 2130968622;
        public static final int magic_dialog_line = 2130968623;
        public static final int primary = 2130968625;
        public static final int red = 2130968626;
        public static final int transparent = 2130968634;
        public static final int white = 2130968636;
        public static final int darker = 2130968609;
    }


    public static final class dimen {
        private dimen() {
        }

        public static final int common_size_radius = 2131034129;
        public static final int common_size_stroke = 2131034130;
        public static final int common_size_stroke_shrink = 2131034131;
        public static final int layout_dialog_bottom_height = 2131034151;
        public static final int layout_dialog_margin = 2131034152;
        public static final int line_dialog_weight = 2131034155;
        public static final int line_list_divider_height = 2131034156;
        public static final int text_size_big = 2131034173;
        public static final int text_size_max = 2131034174;
        public static final int text_size_mid = 2131034175;
        public static final int text_size_min = 2131034176;
        public static final int text_size_sm = 2131034178;
        public static final int text_size_title = 2131034179;
    }


    public static final class drawable {
        private drawable() {
        }

        public static final int bg_square_bottom_radius_gray = 2131099768;
        public static final int bg_square_bottom_radius_white = 2131099769;
        public static final int bg_square_full_radius_white = 2131099771;
        public static final int bg_square_left_bottom_radius_gray = 2131099772;
        public static final int bg_square_left_bottom_radius_white = 2131099773;
        public static final int bg_square_right_bottom_radius_gray = 2131099774;
        public static final int bg_square_right_bottom_radius_white = 2131099775;
        public static final int bg_stroke_bottom_radius_gray = 2131099783;
        public static final int bg_stroke_full_radius_gray = 2131099784;
        public static final int bg_stroke_top_radius_gray = 2131099785;
        public static final int icon_check = 2131099843;
        public static final int icon_check_pressed = 2131099845;
        public static final int selector_check_box = 2131099937;
        public static final int selector_square_bottom_radius_white_to_gray = 2131099940;
        public static final int selector_square_left_bottom_radius_white_to_gray = 2131099941;
        public static final int selector_square_right_bottom_radius_white_to_gray = 2131099942;
        public static final int selector_white_to_gray = 2131099945;
    }

    public static final class id {
        private id() {
        }

        public static final int btn_dialog_left = 2131165242;
        public static final int btn_dialog_mid = 2131165243;
        public static final int btn_dialog_negative = 2131165244;
        public static final int btn_dialog_positive = 2131165245;
        public static final int btn_dialog_right = 2131165246;
        public static final int btn_dialog_top = 2131165247;
        public static final int cb_dialog_check = 2131165272;
        public static final int et_dialog_input = 2131165303;
        public static final int et_dialog_verify = 2131165304;
        public static final int iv_line = 2131165401;
        public static final int layout_bottom = 2131165415;
        public static final int layout_dialog_check = 2131165421;
        public static final int layout_dialog_input = 2131165422;
        public static final int layout_dialog_mid = 2131165423;
        public static final int layout_dialog_top = 2131165424;
        public static final int line_btn = 2131165448;
        public static final int listview_dialog = 2131165455;
        public static final int txt_content = 2131165599;
        public static final int txt_dialog_check = 2131165604;
        public static final int txt_dialog_content = 2131165605;
        public static final int txt_dialog_title = 2131165606;
        public static final int txt_dialog_unit = 2131165607;
        public static final int txt_title = 2131165635;
    }


    public static final class layout {
        private layout() {
        }

        public static final int item_listview_dialog = 2131296331;
        public static final int magic_dialog_confirm = 2131296350;
        public static final int magic_dialog_edit = 2131296351;
        public static final int magic_dialog_list = 2131296352;
        public static final int magic_dialog_notice = 2131296353;
        public static final int magic_dialog_verify = 2131296354;
    }


    public static final class string {
        private string() {
        }

        public static final int app_name = 2131558424;
        public static final int ok = 2131558533;
        public static final int tips = 2131558627;

    }


    public static final class style {
        private style() {
        }

        public static final int AppTheme = 2131623938;
        public static final int DialogTheme = 2131623940;
        public static final int FullScreenTheme = 2131623942;
    }
}
