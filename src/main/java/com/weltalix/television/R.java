package com.weltalix.television;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int weltalix_logo = 0x7f0701e3;
    }

    public static final class font {
        private font() {}
        public static int audiowide = 0x7f080000;
    }

    public static final class id {
        private id() {}
        public static int external_dialog = 0x7f0900b3;
    }

    public static final class raw {
        private raw() {}
        public static int startup_intro = 0x7f0f0000;
    }

    public static final class style {
        private style() {}
        public static int WeltaLixTheme = 0x7f1100c5;
    }

    public static final class array {
        private array() {}
        public static int xtream_server_names = 0x7f020003;
        public static int xtream_server_urls = 0x7f020004;
    }
}
