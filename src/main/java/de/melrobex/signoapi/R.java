package de.melrobex.signoapi;

/**
 * Compile-time configuration class.
 * 
 * Internal access only.
 */
public final class R {

    private R() {
    }

    public static final class anim {

        private anim() {
        }

        public static int signoapi_slide_down = 0x7f010031;
        public static int signoapi_slide_up = 0x7f010032;
    }

    public static final class color {

        private color() {
        }

        public static int signoapi_black = 0x7f060335;
        public static int signoapi_blau = 0x7f060336;
        public static int signoapi_colorAccent = 0x7f060337;
        public static int signoapi_colorPrimary = 0x7f060338;
        public static int signoapi_colorPrimaryDark = 0x7f060339;
        public static int signoapi_company = 0x7f06033a;
        public static int signoapi_company_light = 0x7f06033b;
        public static int signoapi_dashedborder = 0x7f06033c;
        public static int signoapi_formField = 0x7f06033d;
        public static int signoapi_formFieldBorder = 0x7f06033e;
        public static int signoapi_gray = 0x7f06033f;
        public static int signoapi_gray2 = 0x7f060340;
        public static int signoapi_main_background = 0x7f060341;
        public static int signoapi_page_number = 0x7f060342;
        public static int signoapi_page_number_background = 0x7f060343;
        public static int signoapi_red = 0x7f060344;
        public static int signoapi_sigField = 0x7f060345;
        public static int signoapi_sigField_dotted = 0x7f060346;
        public static int signoapi_transparent = 0x7f060347;
        public static int signoapi_white = 0x7f060348;
        public static int transparent_green = 0x7f060358;
    }

    public static final class dimen {

        private dimen() {
        }

        public static int signoapi_text_small = 0x7f070349;
        public static int signoapi_text_xxxlarge = 0x7f07034a;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int rounded_page_nr_background = 0x7f08012b;
        public static int signoapi_arrow = 0x7f08012e;
        public static int signoapi_arrow_cross = 0x7f08012f;
        public static int signoapi_arrow_down = 0x7f080130;
        public static int signoapi_arrow_right = 0x7f080131;
        public static int signoapi_buttondot = 0x7f080132;
        public static int signoapi_capture_border = 0x7f080133;
        public static int signoapi_capture_cancel = 0x7f080134;
        public static int signoapi_capture_confirm = 0x7f080135;
        public static int signoapi_capture_retry = 0x7f080136;
        public static int signoapi_cbox_checked = 0x7f080137;
        public static int signoapi_cbox_checked_readonly = 0x7f080138;
        public static int signoapi_cbox_dot = 0x7f080139;
        public static int signoapi_cbox_dot_checked = 0x7f08013a;
        public static int signoapi_cbox_tick = 0x7f08013b;
        public static int signoapi_cbox_unchecked = 0x7f08013c;
        public static int signoapi_cbox_unchecked_readonly = 0x7f08013d;
        public static int signoapi_cross = 0x7f08013e;
        public static int signoapi_cross_checked = 0x7f08013f;
        public static int signoapi_dialog_bg = 0x7f080140;
        public static int signoapi_dialog_bg1 = 0x7f080141;
        public static int signoapi_diamond = 0x7f080142;
        public static int signoapi_diamond_checked = 0x7f080143;
        public static int signoapi_dot = 0x7f080144;
        public static int signoapi_drawable_size = 0x7f080145;
        public static int signoapi_radio_button = 0x7f080146;
        public static int signoapi_radio_dot = 0x7f080147;
        public static int signoapi_radio_dot_checked = 0x7f080148;
        public static int signoapi_radio_dot_checked_readonly = 0x7f080149;
        public static int signoapi_rbutton_checked = 0x7f08014a;
        public static int signoapi_rbutton_checked_readonly = 0x7f08014b;
        public static int signoapi_rbutton_unchecked = 0x7f08014c;
        public static int signoapi_rbutton_unchecked_readonly = 0x7f08014d;
        public static int signoapi_rect_cancel = 0x7f08014e;
        public static int signoapi_rect_confirm = 0x7f08014f;
        public static int signoapi_rect_move = 0x7f080150;
        public static int signoapi_sign_dialog = 0x7f080151;
        public static int signoapi_sign_info_borderlayout = 0x7f080152;
        public static int signoapi_sign_info_borderlayout_main = 0x7f080153;
        public static int signoapi_sign_item_image_border = 0x7f080154;
        public static int signoapi_sign_item_rounded_text = 0x7f080155;
        public static int signoapi_sign_item_rounded_text_deactive = 0x7f080156;
        public static int signoapi_signfield_border = 0x7f080157;
        public static int signoapi_signfield_dotted = 0x7f080158;
        public static int signoapi_signinfo_cancel = 0x7f080159;
        public static int signoapi_spinner_color = 0x7f08015a;
        public static int signoapi_spinner_transparent_color = 0x7f08015b;
        public static int signoapi_square = 0x7f08015c;
        public static int signoapi_square_checked = 0x7f08015d;
        public static int signoapi_star = 0x7f08015e;
        public static int signoapi_star_checked = 0x7f08015f;
        public static int signoapi_toolbar_back = 0x7f080160;
        public static int signoapi_toolbar_back_pressed = 0x7f080161;
        public static int signoapi_toolbar_logo = 0x7f080162;
        public static int signoapi_toolbar_save = 0x7f080163;
        public static int signoapi_toolbar_sign = 0x7f080164;
        public static int signoapi_toolbar_sign_summary = 0x7f080165;
    }

    public static final class id {

        private id() {
        }

        public static int cancelBtn = 0x7f09007d;
        public static int changeBothBtn = 0x7f09008f;
        public static int changeHeightBtn = 0x7f090090;
        public static int changeWidthBtn = 0x7f090091;
        public static int confirmBtn = 0x7f0900a7;
        public static int customScrollView = 0x7f0900b9;
        public static int firstMainLayout = 0x7f090103;
        public static int main_container = 0x7f090158;
        public static int pageViewsContainer = 0x7f0901c9;
        public static int page_image_view_id = 0x7f0901ca;
        public static int page_note_canvas_view_id = 0x7f0901cc;
        public static int page_number_view_id = 0x7f0901cd;
        public static int page_view_id = 0x7f0901cf;
        public static int rect_view_area = 0x7f0901ed;
        public static int rectview_main_container = 0x7f0901ef;
        public static int retryBtn = 0x7f0901f6;
        public static int save_button = 0x7f090202;
        public static int shape_id = 0x7f090222;
        public static int signFields = 0x7f09022b;
        public static int sign_area = 0x7f09022c;
        public static int sign_button = 0x7f09022d;
        public static int sign_capture = 0x7f09022e;
        public static int sign_dialog_main = 0x7f09022f;
        public static int sign_info_cancelbtn = 0x7f090230;
        public static int sign_info_header_rel = 0x7f090231;
        public static int sign_info_main = 0x7f090232;
        public static int sign_info_scrollview = 0x7f090233;
        public static int sign_info_siglist_rel = 0x7f090234;
        public static int sign_info_signatures_ll = 0x7f090235;
        public static int sign_item_image = 0x7f090236;
        public static int sign_item_page = 0x7f090237;
        public static int sign_item_rel = 0x7f090238;
        public static int sign_item_signamelist = 0x7f090239;
        public static int sign_summary_button = 0x7f09023a;
        public static int spinner_id = 0x7f090248;
        public static int tToolbar = 0x7f090262;
    }

    public static final class layout {

        private layout() {
        }

        public static int signo_viewer_fragment = 0x7f0b00a6;
        public static int signoapi_capture_dialog = 0x7f0b00a7;
        public static int signoapi_fullscreen_capture_dialog = 0x7f0b00a8;
        public static int signoapi_main_layout = 0x7f0b00a9;
        public static int signoapi_menu_toolbar = 0x7f0b00aa;
        public static int signoapi_page_view = 0x7f0b00ab;
        public static int signoapi_rectview = 0x7f0b00ac;
        public static int signoapi_sign_item = 0x7f0b00ad;
        public static int signoapi_sign_summary_info = 0x7f0b00ae;
        public static int signoapi_signoviewer = 0x7f0b00af;
    }

    public static final class menu {

        private menu() {
        }

        public static int signoapi_viewer_menu = 0x7f0d0009;
    }

    public static final class string {

        private string() {
        }

        public static int page_thumbnail = 0x7f1001c9;
        public static int resolution = 0x7f1001e2;
        public static int signature_capture = 0x7f10020e;
        public static int signoapi_app_name = 0x7f10021a;
        public static int signoapi_back_button = 0x7f10021b;
        public static int signoapi_licence_error_500 = 0x7f10021c;
        public static int signoapi_licence_error_501 = 0x7f10021d;
        public static int signoapi_licence_error_502 = 0x7f10021e;
        public static int signoapi_licence_error_503 = 0x7f10021f;
        public static int signoapi_licence_error_504 = 0x7f100220;
        public static int signoapi_licence_error_505 = 0x7f100221;
        public static int signoapi_logo = 0x7f100222;
        public static int signoapi_no_image = 0x7f100223;
        public static int signoapi_page = 0x7f100224;
        public static int signoapi_page_loading = 0x7f100225;
        public static int signoapi_resize_height = 0x7f100226;
        public static int signoapi_resize_width = 0x7f100227;
        public static int signoapi_resize_width_height = 0x7f100228;
        public static int signoapi_save_button = 0x7f100229;
        public static int signoapi_sign_button = 0x7f10022a;
        public static int signoapi_sign_dialog_close_button = 0x7f10022b;
        public static int signoapi_sign_dialog_confirm_button = 0x7f10022c;
        public static int signoapi_sign_dialog_retry_button = 0x7f10022d;
        public static int signoapi_sign_summary_button = 0x7f10022e;
        public static int signoapi_signature_info_summary_cancel_button = 0x7f10022f;
        public static int signoapi_signaturefields = 0x7f100230;
    }

    public static final class style {

        private style() {
        }

        public static int fullScreenDialogStyle = 0x7f110497;
        public static int fullSignInfoScreenDialogStyle = 0x7f110498;
        public static int signo_default_capture_animation = 0x7f110499;
        public static int signoapi_AppActionButtonStyle = 0x7f11049a;
        public static int signoapi_AppBarOverlay = 0x7f11049b;
        public static int signoapi_AppTheme = 0x7f11049c;
        public static int signoapi_PopupOverlay = 0x7f11049d;
        public static int signoapi_ToolbarTheme = 0x7f11049e;
        public static int signoapi_toolbarActionButtonStyle = 0x7f11049f;
    }
}
