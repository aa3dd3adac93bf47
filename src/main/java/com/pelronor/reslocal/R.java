package com.pelronor.reslocal;

public final class R {

	public static final class attr {
	}

	public static final class drawable {
		public static final int ic_launcher = 0x7f020000;
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f040000;
		public static final int activity_vertical_margin = 0x7f040001;
	}

	public static final class layout {
		public static final int activity_main = 0x7f030000;
		public static final int softupdate_progress = 0x7f030001;
	}

	public static final class id {
		public static final int action_settings = 0x7f080002;
		public static final int update_progress = 0x7f080001;
		public static final int webView01 = 0x7f080000;
	}

	public static final class string {
		public static final int action_settings = 0x7f050002;
		public static final int app_name = 0x7f050000;
		public static final int exit_cancel = 0x7f05000d;
		public static final int exit_message = 0x7f05000b;
		public static final int exit_ok = 0x7f05000c;
		public static final int exit_title = 0x7f05000a;
		public static final int hello_world = 0x7f050001;
		public static final int inner_url = 0x7f050006;
		public static final int ip_prefix = 0x7f050008;
		public static final int soft_updat_xml_url = 0x7f050014;
		public static final int soft_update_cancel = 0x7f050013;
		public static final int soft_update_info = 0x7f05000f;
		public static final int soft_update_later = 0x7f050011;
		public static final int soft_update_no = 0x7f050015;
		public static final int soft_update_title = 0x7f05000e;
		public static final int soft_update_updatebtn = 0x7f050010;
		public static final int soft_updating = 0x7f050012;
		public static final int title = 0x7f050003;
		public static final int url_index = 0x7f050004;
		public static final int url_index_online = 0x7f050007;
		public static final int url_index_online2 = 0x7f050005;
		public static final int url_prefix = 0x7f050009;
	}

	public static final class menu {
		public static final int main = 0x7f070000;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f060000;
		public static final int AppTheme = 0x7f060001;
	}
}
