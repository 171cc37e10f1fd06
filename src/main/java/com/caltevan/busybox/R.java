package com.caltevan.busybox;

public final class R {
    public static final class anim {
        public static final int loading_dialog_progressbar=0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int loading=0x7f020002;
    }
    public static final class id {
        public static final int btn_install=0x7f090000;
        public static final int home_loading_layout=0x7f090001;
        public static final int progress_dialog_img=0x7f090002;
        public static final int progress_dialog_txt=0x7f090003;
        public static final int menu_settings=0x7f090004;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int progress_dialog=0x7f030001;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class raw {
        public static final int version=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int hello_world=0x7f060001;
        public static final int menu_settings=0x7f060002;
        public static final int title_activity_main=0x7f060003;
        public static final int progressbar_dialog_txt=0x7f060004;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
        public static final int progress_dialog=0x7f070001;
    }
}
