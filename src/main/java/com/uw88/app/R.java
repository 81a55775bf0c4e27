package com.uw88.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand_red = 0x7f010001;
        public static int brand_paper = 0x7f010000;
        public static int brand_table = 0x7f010002;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash = 0x7f020002;
        public static int splash_logo = 0x7f020003;
        public static int ic_launcher_background = 0x7f020000;
        public static int ic_launcher_bg = 0x7f020001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_foreground = 0x7f030001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f040000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f050000;
    }
}
