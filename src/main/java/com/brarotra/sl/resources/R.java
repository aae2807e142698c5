package com.brarotra.sl.resources;

public final class R {
    public static final class drawable {
        public static final int wao_notify_s = 0x7f02009e;
    }
    public static final class id {
        public static final int count = 0x7f0a008a;
        public static final int grid_view = 0x7f0a0088;
        public static final int leftBtn = 0x7f0a0089;
        public static final int rightBtn = 0x7f0a008b;
        public static final int title = 0x7f0a000c;
    }
    public static final class integer {
        public static final int google_play_services_version = 0x7f0b0004;
    }
    public static final class layout {
        public static final int image_chooser = 0x7f030020;
    }
    public static final class string {
        public static final int app_name = 0x7f05004a;
        public static final int google_app_id = 0x7f05005b;
        public static final int need_save_perm = 0x7f050046;
        public static final int no_perm = 0x7f050047;
        public static final int no_perm_img = 0x7f050048;
        public static final int perm_tip = 0x7f050049;
    }
}
