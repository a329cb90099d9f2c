package com.zenrodex;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int zy_bg = 0x7f05005c;
        public static int zy_red = 0x7f05005d;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f07005d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_Zenrodex = 0x7f0e0114;
    }
}
