package com.galdetia.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131230945;
        public static int ic_launcher_foreground = 2131230946;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int developer_name = 2131820595;
        public static int developer_url = 2131820596;
        private string() {}
    }

    public static final class style {
        public static int Theme_GaldeTia = 2131886673;
        private style() {}
    }
}
