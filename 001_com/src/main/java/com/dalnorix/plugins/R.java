package com.dalnorix.plugins;

public final class R {
    public static final class attr {
    }

    public static final class string {
        public static final int app_name = 0x7f020000;
    }

    public static final class style {
        public static final int dialogNoTitleBase = 0x7f030000;
    }
}
