package org.cocos2dx.letterwords;

public final class R {
    public static final class anim {
        public static final int slip_from_bottom_in=0x7f040000;
        public static final int slip_from_bottom_out=0x7f040001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int alert_bg_gray=0x7f070000;
    }
    public static final class drawable {
        public static final int close=0x7f020000;
        public static final int dialog_bg=0x7f020001;
        public static final int how_to_play=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int icon_small=0x7f020004;
        public static final int launcher_icon=0x7f020005;
        public static final int loading=0x7f020006;
        public static final int ok_btn=0x7f020007;
    }
    public static final class id {
        public static final int alertView=0x7f080001;
        public static final int btn_layout=0x7f080005;
        public static final int cancel=0x7f080006;
        public static final int center_layout=0x7f080002;
        public static final int how_bottom=0x7f080008;
        public static final int how_top=0x7f080007;
        public static final int loading=0x7f080000;
        public static final int message=0x7f080004;
        public static final int title=0x7f080003;
    }
    public static final class layout {
        public static final int applaucher=0x7f030000;
        public static final int layout_dialog=0x7f030001;
        public static final int layout_how_to_play=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int cancel=0x7f050002;
        public static final int flinishapp=0x7f050001;
        public static final int how_to_play=0x7f05000a;
        public static final int how_to_play_bottom=0x7f05000b;
        public static final int invertrateme=0x7f050009;
        public static final int invite_match=0x7f050005;
        public static final int join_match=0x7f050006;
        public static final int leave_match=0x7f050007;
        public static final int no_market=0x7f050008;
        public static final int ok=0x7f050003;
        public static final int update_match=0x7f050004;
    }
    public static final class style {
        public static final int AlertBaseTheme=0x7f060000;
        public static final int AlertTheme=0x7f060001;
        public static final int AnimationActivity=0x7f060002;
    }
}
