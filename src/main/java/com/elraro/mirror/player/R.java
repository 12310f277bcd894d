package com.elraro.mirror.player;

public final class R {

    public static final class drawable {
        public static final int bg_blue = 0x7f020000;
        public static final int ic_launcher = 0x7f020001;
        public static final int image_blue = 0x7f020002;
        public static final int music_bg = 0x7f020003;
        public static final int music_loading_bg = 0x7f020004;
        public static final int ui_sdk_app_bg = 0x7f020005;
        public static final int ui_sdk_app_new_bg = 0x7f020006;
        public static final int ui_sdk_arrow_left = 0x7f020007;
        public static final int ui_sdk_arrow_right = 0x7f020008;
        public static final int ui_sdk_btn_focuse = 0x7f020009;
        public static final int ui_sdk_btn_focuse_no_bg = 0x7f02000a;
        public static final int ui_sdk_btn_unfocuse = 0x7f02000b;
        public static final int ui_sdk_dialog_bg = 0x7f02000c;
        public static final int ui_sdk_ellipse_item_focus = 0x7f02000d;
        public static final int ui_sdk_ellipse_item_focus_no_bg = 0x7f02000e;
        public static final int ui_sdk_loading_bg = 0x7f02000f;
        public static final int ui_sdk_menu_bg = 0x7f020010;
        public static final int ui_sdk_menu_title_line = 0x7f020011;
        public static final int ui_sdk_minitoast_bg = 0x7f020012;
        public static final int ui_sdk_second_focus = 0x7f020013;
        public static final int ui_sdk_second_unfocus = 0x7f020014;
        public static final int video_loading_bg = 0x7f020015;
    }

    public static final class layout {
        public static final int activity_main = 0x7f030000;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f040000;
        public static final int activity_vertical_margin = 0x7f040001;
        public static final int ten_dp = 0x7f040002;
    }

    public static final class string {
        public static final int airmirror = 0x7f050004;
        public static final int airplay = 0x7f050005;
        public static final int album_info = 0x7f050008;
        public static final int app_name = 0x7f050003;
        public static final int dialog_btn_1 = 0x7f050001;
        public static final int dialog_btn_2 = 0x7f050002;
        public static final int lyric = 0x7f050006;
        public static final int menu_title = 0x7f050000;
        public static final int name_info = 0x7f050007;
        public static final int play_complete = 0x7f05000e;
        public static final int play_error = 0x7f05000b;
        public static final int play_info = 0x7f05000a;
        public static final int singer_info = 0x7f050009;
        public static final int unkonwn = 0x7f05000f;
        public static final int music_play_error = 0x7f05000c;
        public static final int video_play_error = 0x7f05000d;
    }

    public static final class style {
        public static final int LgxAppBaseTheme = 0x7f060000;
        public static final int LgxAppTheme = 0x7f060001;
        public static final int Lgxdialog = 0x7f060002;
        public static final int Lgxdialog_tran = 0x7f060003;
        public static final int Lgxdialog_untran = 0x7f060004;
        public static final int AppTheme = 0x7f060005;
    }
    
    public static final class styleable {
        public static final int[] CircleImageView = new int[] { attr.border_width,
        	attr.border_color,attr.border_overlay,attr.radiu };
        public static final int CircleImageView_border_width = 0;
        public static final int CircleImageView_border_color = 1;
        public static final int CircleImageView_border_overlay = 2;
        public static final int CircleImageView_radiu = 3;
    }
    
    public static final class attr {
		public static final int border_width = 0x7f010000;
		public static final int border_color = 0x7f010001;
		public static final int border_overlay = 0x7f010002;
		public static final int radiu = 0x7f010003;
	}
}
