package com.cysania.colorpicker;

public final class R {
    private R() {}

    public static final class array {
        public static int default_colors = 0x7f030004;

        private array() {}
    }

    public static final class color {
        public static int app_color = 0x7f06001d;
        public static int arrow_color = 0x7f06001e;
        public static int base_background_color = 0x7f060023;
        public static int border_color = 0x7f060026;
        public static int button_border = 0x7f06002d;
        public static int color1 = 0x7f060037;
        public static int color10 = 0x7f060038;
        public static int color11 = 0x7f060039;
        public static int color12 = 0x7f06003a;
        public static int color13 = 0x7f06003b;
        public static int color14 = 0x7f06003c;
        public static int color15 = 0x7f06003d;
        public static int color16 = 0x7f06003e;
        public static int color17 = 0x7f06003f;
        public static int color18 = 0x7f060040;
        public static int color19 = 0x7f060041;
        public static int color2 = 0x7f060042;
        public static int color3 = 0x7f060043;
        public static int color4 = 0x7f060044;
        public static int color5 = 0x7f060045;
        public static int color6 = 0x7f060046;
        public static int color7 = 0x7f060047;
        public static int color8 = 0x7f060048;
        public static int color9 = 0x7f060049;
        public static int cursor_color = 0x7f060056;
        public static int dividerColor = 0x7f060081;
        public static int gray_border = 0x7f060091;
        public static int gray_disabled = 0x7f060092;
        public static int transparent = 0x7f060353;

        private color() {}
    }

    public static final class dimen {
        public static int alpha_view_height = 0x7f070051;
        public static int alpha_view_width = 0x7f070052;
        public static int arrow_padding = 0x7f070054;
        public static int colorpicker_margin_linearlayout = 0x7f070060;
        public static int colorpicker_padding_right_left = 0x7f070061;
        public static int colorpicker_padding_top_bottom = 0x7f070062;
        public static int colorpicker_spacing = 0x7f070063;
        public static int colorpicker_view_height = 0x7f070064;
        public static int colorpicker_view_width = 0x7f070065;
        public static int hue_view_height = 0x7f0700ba;
        public static int hue_view_width = 0x7f0700bb;
        public static int padding_color_palette = 0x7f07033d;
        public static int palette_item_height = 0x7f07033e;
        public static int palette_item_margin = 0x7f07033f;
        public static int palette_item_radius = 0x7f070340;
        public static int palette_item_width = 0x7f070341;

        private dimen() {}
    }

    public static final class drawable {
        public static int ic_alpha_checkboard = 0x7f0800b8;
        public static int ic_alpha_colorpicker = 0x7f0800b9;
        public static int ic_border_background = 0x7f0800bc;
        public static int ic_cursor_colorpicker = 0x7f0800c8;
        public static int ic_cursor_hue_alpha = 0x7f0800c9;
        public static int ic_hue_colorpicker = 0x7f0800cc;
        public static int ic_right_arrow_24 = 0x7f0800d7;
        public static int ic_tick_24 = 0x7f0800da;

        private drawable() {}
    }

    public static final class id {
        public static int alphaImageView = 0x7f090056;
        public static int alpha_overlay = 0x7f090057;
        public static int checkeredNewColor = 0x7f090094;
        public static int checkeredOldColor = 0x7f090095;
        public static int colorPaletteRelLayout = 0x7f09009f;
        public static int colorPickerBaseLayout = 0x7f0900a0;
        public static int colorPickerLinearLayout = 0x7f0900a1;
        public static int colorPickerRelLayout = 0x7f0900a2;
        public static int colorPickerView = 0x7f0900a3;
        public static int cursor_alpha = 0x7f0900b4;
        public static int cursor_colorpicker = 0x7f0900b5;
        public static int cursor_hue = 0x7f0900b6;
        public static int dialogTitleText = 0x7f0900c9;
        public static int dividerView = 0x7f0900d3;
        public static int hueImageView = 0x7f090125;
        public static int itemCardView = 0x7f090139;
        public static int itemCheckImageView = 0x7f09013a;
        public static int negativeButton = 0x7f09019f;
        public static int positiveButton = 0x7f0901df;
        public static int recyclerViewColors = 0x7f0901f1;
        public static int viewNewColor = 0x7f0902a2;
        public static int viewOldColor = 0x7f0902a3;

        private id() {}
    }

    public static final class layout {
        public static int layout_color_item = 0x7f0c0044;
        public static int layout_color_palette_bottomsheet = 0x7f0c0045;
        public static int layout_color_palette_dialog = 0x7f0c0046;
        public static int layout_colorpicker_popup = 0x7f0c0047;

        private layout() {}
    }

    public static final class string {
        public static int dialog_negative_button_text = 0x7f11009a;
        public static int dialog_positive_button_text = 0x7f11009c;
        public static int dialog_title = 0x7f11009d;

        private string() {}
    }
}
