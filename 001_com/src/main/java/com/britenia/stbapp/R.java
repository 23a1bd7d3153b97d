package com.britenia.stbapp;

/** Automatically generated file. DO NOT MODIFY
 *
 */
public final class R {

    public static final class anim {
        public static final int anim_fade_out=0x7f040000;
        public static final int anim_slide_in=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int btn_selector=0x7f020000;
        public static final int error_image=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int text_color=0x7f020003;
    }
    public static final class id {
        public static final int error_activity_image=0x7f070000;
        public static final int error_activity_restart_button=0x7f070001;
        public static final int error_activity_more_info_button=0x7f070002;
    }
    public static final class layout {
        public static final int default_error_activity=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class style {
        public static final int dialogNoTitle=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int ActivityAnim=0x7f060002;
    }
}
