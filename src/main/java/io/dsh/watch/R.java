package io.dsh.watch;

public final class R {
    public static final class color {
        public static final int app_accent = 0x7f010000;
        public static final int app_bg = 0x7f010001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class string {
        public static final int acc_description = 0x7f030000;
        public static final int acc_label = 0x7f030001;
    }

    public static final class style {
        public static final int AppTheme = 0x7f040000;
        public static final int QuietWindowAnimation = 0x7f040001;
    }

    public static final class xml {
        public static final int accessibility_service_config = 0x7f050000;
    }
}
