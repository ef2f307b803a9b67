package com.melrero.device.reader;

/**
 * 资源文件索引
 */
public final class R {
	public static final class id {
		/*当前布局*/
		public static final int layout_main = 0x7f010004;
		/*button-01*/
		public static final int btn_01 = 0x7f010000;
		/*button-02*/
		public static final int btn_02 = 0x7f010001;
		/*button-03*/
		public static final int btn_03 = 0x7f010002;
		/*button-04*/
		public static final int btn_04 = 0x7f010003;
	}

	public static final class layout {
		/*Test-UI*/
		public static final int activity_test = 0x7f020000;
	}

	public static final class mipmap {
		/*应用默认图标*/
		public static final int ic_launcher = 0x7f030000;
	}

	public static final class string {
		public static final int app_name = 0x7f040000;
		/*测以太网*/
		public static final int btn_test_Ethernet = 0x7f040001;
		/*蓝灯灭*/
		public static final int btn_test_led_blue_off = 0x7f040002;
		/*蓝灯亮*/
		public static final int btn_test_led_blue_on = 0x7f040003;
		/*绿灯灭*/
		public static final int btn_test_led_green_off = 0x7f040004;
		/*绿灯亮*/
		public static final int btn_test_led_green_on = 0x7f040005;
		/*红灯灭*/
		public static final int btn_test_led_red_off = 0x7f040006;
		/*红灯亮*/
		public static final int btn_test_led_red_on = 0x7f040007;
		public static final int btn_test_serial_off = 0x7f040008;
		public static final int btn_test_serial_on = 0x7f040009;
		/*客户端测试*/
		public static final int btn_test_tcp_client = 0x7f04000a;
		/*服务端测试*/
		public static final int btn_test_tcp_server = 0x7f04000b;
		public static final int btn_test_web_off = 0x7f04000c;
		/*网口开启*/
		public static final int btn_test_web_on = 0x7f04000d;
		/*测无线*/
		public static final int btn_test_wifi = 0x7f04000e;
		public static final int title_activity_main = 0x7f04000f;
		public static final int title_activity_test = 0x7f040010;
	}
}
