package com.dratedor.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int surveil_logo = 0x7f060071;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_foreground = 0x7f0b0001;
        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0f0000;
        private xml() {}
    }
}
