package kr.co.peltaren.chartpass;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int cp_ground = 0x7f020004;
        public static int cp_icon_bg = 0x7f020005;
        public static int cp_ink = 0x7f020006;
        public static int cp_ink3 = 0x7f020007;
        public static int cp_primary = 0x7f020008;
        public static int cp_rim = 0x7f020009;
        public static int cp_surface = 0x7f02000a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}

        public static int Theme_ChartPass = 0x7f0a0005;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0c0000;
        public static int file_paths = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0002;
    }
}
