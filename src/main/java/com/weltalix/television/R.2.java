package com.weltalix.television;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int weltalix_logo = 2131165667;

        private drawable() {
        }
    }

    public static final class font {
        public static int audiowide = 2131230720;

        private font() {
        }
    }

    public static final class id {
        public static int external_dialog = 2131296435;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int startup_intro = 2131689472;

        private raw() {
        }
    }

    public static final class style {
        public static int WeltaLixTheme = 2131820741;

        private style() {
        }
    }
}
