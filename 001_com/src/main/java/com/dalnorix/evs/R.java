package com.dalnorix.evs;

public final class R {

    public static final class anim {
        public static final int anim_fade_out = 2130968576;
        public static final int anim_slide_in = 2130968577;
    }

    public static final class attr {
    }

    public static final class drawable {
        public static final int btn_selector = 2130837504;
        public static final int error_image = 2130837505;
        public static final int icon = 2130837506;
        public static final int text_color = 2130837507;
    }

    public static final class id {
        public static final int error_activity_image = 2131165184;
        public static final int error_activity_restart_button = 2131165185;
        public static final int error_activity_more_info_button = 2131165186;
    }

    public static final class layout {
        public static final int default_error_activity = 2130903040;
    }

    public static final class string {
        public static final int app_name = 2131034112;
    }

    public static final class style {
        public static final int AppTheme = 2131099649;
        public static final int ActivityAnim = 2131099650;
        public static final int dialogNoTitle = 2131099648;
    }
}
