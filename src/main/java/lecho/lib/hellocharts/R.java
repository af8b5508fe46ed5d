package lecho.lib.hellocharts;

/**
 * 资源ID常量
 */
public final class R {

	public static final class string {
		public static final int app_name = 0x7f0800c9;
		public static final int action_settings = 0x7f0800d0;
		public static final int hello_world = 0x7f0800d1;
	};

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f060012;
		public static final int activity_vertical_margin = 0x7f060013;
	};

	public static final class style {
		public static final int AppBaseTheme = 0x7f090000;
		/**
		 * Application theme.
		 */
		public static final int AppTheme = 0x7f090001;
	};
}
