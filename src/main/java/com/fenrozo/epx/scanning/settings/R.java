package com.fenrozo.epx.scanning.settings;

public final class R {
	public static final class attr {
		public static final int separatorEnabled = 0x7f0300fd;
		public static final int subText = 0x7f03010d;
		public static final int titleText = 0x7f030134;
	}
	public static final class dimen {
		public static final int activity_margin = 0x7f06004c;
		public static final int default_indent = 0x7f060057;
		public static final int default_spacer_padding = 0x7f060058;
		public static final int default_vertical_padding = 0x7f060059;
		public static final int right_text_fix = 0x7f060078;
		public static final int spinner_padding = 0x7f06007b;
	}
	public static final class id {
		public static final int about = 0x7f080006;
		public static final int activity_scanner_settings = 0x7f08001e;
		public static final int activity_scanner_setup = 0x7f08001f;
		public static final int btn_scannow = 0x7f080032;
		public static final int choice_name = 0x7f08003a;
		public static final int choose_default = 0x7f08003b;
		public static final int editData = 0x7f08004d;
		public static final int editType = 0x7f08004e;
		public static final int max = 0x7f080071;
		public static final int min = 0x7f08007b;
		public static final int name = 0x7f08007d;
		public static final int settings_detail = 0x7f0800a4;
		public static final int si_boolean = 0x7f0800ac;
		public static final int si_choice_layout = 0x7f0800ad;
		public static final int si_symb_name = 0x7f0800ae;
		public static final int spinner = 0x7f0800b0;
		public static final int spinner_textview = 0x7f0800b1;
		public static final int value = 0x7f0800cf;
	}
	public static final class layout {
		public static final int activity_scanner_settings = 0x7f0a001f;
		public static final int activity_scanner_setup = 0x7f0a0020;
		public static final int boolean_preference = 0x7f0a0022;
		public static final int choice = 0x7f0a0023;
		public static final int choice_textview = 0x7f0a0024;
		public static final int integer = 0x7f0a0029;
		public static final int main_preference = 0x7f0a002c;
		public static final int range = 0x7f0a003e;
		public static final int read_only = 0x7f0a003f;
		public static final int scan_result = 0x7f0a0042;
		public static final int scan_result_data = 0x7f0a0043;
		public static final int scan_result_type = 0x7f0a0044;
		public static final int string = 0x7f0a0048;
		public static final int sub_item = 0x7f0a0049;
		public static final int text = 0x7f0a004c;
	}
	public static final class menu {
		public static final int main_menu = 0x7f0b0000;
	}
	public static final class mipmap {
		public static final int ic_launcher = 0x7f0c0001;
		public static final int settings_ic_launcher = 0x7f0c0004;
	}
	/** Attributes that can be used with a TwoTextView. */
	public static final class styleable {
		public static final int TwoTextView_separatorEnabled = 0;
		public static final int TwoTextView_subText = 1;
		public static final int TwoTextView_titleText = 2;
		public static final int[] TwoTextView = {
			0x7f0300fd, 0x7f03010d, 0x7f030134
		};
	}
	public static final class string {
		public static final int OK = 0x7f0e0000;
		public static final int about = 0x7f0e0028;
		public static final int choose_default = 0x7f0e0034;
		public static final int settings_app_name = 0x7f0e0098;
		public static final int txt_data = 0x7f0e00a0;
		public static final int txt_scan_now = 0x7f0e00a1;
		public static final int txt_stop_scan = 0x7f0e00a2;
		public static final int txt_type = 0x7f0e00a3;
		public static final int version = 0x7f0e00a6;
	}
}
