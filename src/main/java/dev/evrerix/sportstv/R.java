package dev.evrerix.sportstv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int evrerix_sports_logo = 2131034193;
        public static int tv_banner = 2131034206;
        private drawable() {}
    }

    public static final class font {
        public static int cairo = 2131099648;
        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131492864;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131558400;
        private style() {}
    }
}
