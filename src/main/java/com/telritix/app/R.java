package com.telritix.app;

public final class R {

    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int card_shadow = 0x7f05002c;
        public static int nav_icon = 0x7f05039a;
        public static int night_primary = 0x7f05039b;
        public static int tool_bar_colors = 0x7f0503b2;
        public static int white = 0x7f0503b5;
        public static int your_button_color = 0x7f0503b6;
        public static int your_custom_color = 0x7f0503b7;

        private color() {}
    }

    public static final class drawable {
        public static int baseline_add_24 = 0x7f07007a;
        public static int baseline_arrow_back_24 = 0x7f07007b;
        public static int baseline_auto_awesome_mosaic_24 = 0x7f07007c;
        public static int baseline_file_download_24 = 0x7f07007d;
        public static int baseline_flood_24 = 0x7f07007e;
        public static int ic_launcher_background = 0x7f070098;
        public static int ic_launcher_foreground = 0x7f070099;

        private drawable() {}
    }

    public static final class id {
        public static int add = 0x7f080046;
        public static int backButton = 0x7f08005b;
        public static int bottom_navigation = 0x7f080063;
        public static int course = 0x7f08008a;
        public static int descriptionTextView = 0x7f080097;
        public static int downloadListView = 0x7f0800a5;
        public static int editText = 0x7f0800b4;
        public static int fragment_container = 0x7f0800d0;
        public static int img = 0x7f0800eb;
        public static int inputLayout = 0x7f0800f0;
        public static int item_1 = 0x7f0800f5;
        public static int item_2 = 0x7f0800f6;
        public static int item_3 = 0x7f0800f7;
        public static int layout_import = 0x7f0800fd;
        public static int linear = 0x7f080103;
        public static int recyclerView = 0x7f080183;
        public static int size = 0x7f0801ab;
        public static int time = 0x7f0801ea;
        public static int title = 0x7f0801eb;
        public static int titleTextView = 0x7f0801ed;
        public static int toolBar = 0x7f0801f0;
        public static int topAppBar = 0x7f0801f2;
        public static int webView = 0x7f08020f;

        private id() {}
    }

    public static final class layout {
        public static int activity_download_manager = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int activity_webview = 0x7f0b001e;
        public static int dialog_edit = 0x7f0b002f;
        public static int dialog_sou = 0x7f0b0030;
        public static int item_download = 0x7f0b0033;
        public static int item_import = 0x7f0b0034;
        public static int item_resource = 0x7f0b0035;
        public static int item_wall = 0x7f0b0036;
        public static int layout_import = 0x7f0b0037;

        private layout() {}
    }

    public static final class menu {
        public static int main_nav = 0x7f0d0000;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
        public static int icc = 0x7f0e0002;
        public static int ixc = 0x7f0e0003;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int back = 0x7f10001e;
        public static int back_button = 0x7f10001f;
        public static int download_manager_button = 0x7f100030;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Krbzapp = 0x7f110058;
        public static int CardStyle = 0x7f11012c;
        public static int Theme_Krbzapp = 0x7f1102a3;
        public static int Theme_Krbzapp_NoActionBar = 0x7f1102a4;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;

        private xml() {}
    }
}
