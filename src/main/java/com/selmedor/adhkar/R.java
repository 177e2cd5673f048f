package com.selmedor.adhkar;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f040000;
    }
    public static final class raw {
        public static final int adhan = 0x7f030000;
        public static final int adhan_short = 0x7f030001;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }
    public static final class drawable {
        public static final int ic_stat = 0x7f010000;
    }
}
