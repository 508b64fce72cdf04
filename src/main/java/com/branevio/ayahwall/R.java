package com.branevio.ayahwall;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_bg = 0x7f050000;
        public static int ic_fg = 0x7f050007;
        public static int splash_bg = 0x7f050015;
        public static int wbg_light = 0x7f050016;
        public static int wbg_night = 0x7f050017;
        public static int wbg_olive = 0x7f050018;
        public static int wbg_sand = 0x7f050019;
        public static int widget_bg = 0x7f05001a;
    }

    public static final class id {
        private id() {}

        public static int l_row = 0x7f060031;
        public static int n_box = 0x7f060034;
        public static int n_name = 0x7f060035;
        public static int n_time = 0x7f060036;
        public static int p0 = 0x7f06003b;
        public static int p1 = 0x7f06003c;
        public static int p2 = 0x7f06003d;
        public static int p3 = 0x7f06003e;
        public static int p4 = 0x7f06003f;
        public static int p_head = 0x7f060040;
        public static int p_loc = 0x7f060041;
        public static int p_root = 0x7f060042;
        public static int t0 = 0x7f060045;
        public static int t1 = 0x7f060046;
        public static int t2 = 0x7f060047;
        public static int t3 = 0x7f060048;
        public static int t4 = 0x7f060049;
        public static int w_ref = 0x7f06005c;
        public static int w_root = 0x7f06005d;
        public static int w_text = 0x7f06005e;
        public static int w_title = 0x7f06005f;
    }

    public static final class layout {
        private layout() {}

        public static int widget_ayah = 0x7f080009;
        public static int widget_large = 0x7f08000a;
        public static int widget_medium = 0x7f08000b;
        public static int widget_prayer = 0x7f08000c;
        public static int widget_small = 0x7f08000d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
    }

    public static final class raw {
        private raw() {}

        public static int adhan1 = 0x7f0a0000;
        public static int adhan2 = 0x7f0a0001;
        public static int adhan3 = 0x7f0a0002;
        public static int adhan4 = 0x7f0a0003;
        public static int adhan5 = 0x7f0a0004;
        public static int adhan6 = 0x7f0a0005;
        public static int adhan7 = 0x7f0a0006;
        public static int bas_1 = 0x7f0a0007;
        public static int bas_2 = 0x7f0a0008;
        public static int bas_3 = 0x7f0a0009;
        public static int bas_4 = 0x7f0a000a;
        public static int bas_5 = 0x7f0a000b;
        public static int sal_1 = 0x7f0a000c;
        public static int sal_2 = 0x7f0a000d;
        public static int soft_alert = 0x7f0a000e;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0c0000;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0e0000;
        public static int nur_large_info = 0x7f0e0001;
        public static int nur_medium_info = 0x7f0e0002;
        public static int nur_small_info = 0x7f0e0003;
        public static int prayer_widget_info = 0x7f0e0004;
        public static int widget_info = 0x7f0e0005;
    }
}
