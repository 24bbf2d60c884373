package welretro.AutoOOMmanager;

/** Auto-generated: DO NOT EDIT */

public final class R {
	public static final class attr {
	}
	public static final class drawable {
		public static final int ic_launcher=0x7f020000;
	}
	public static final class id {
		public static final int ButtonApply=0x7f060011;
		public static final int ButtonCancel=0x7f060012;
		public static final int ButtonStart=0x7f06000c;
		public static final int ButtonStop=0x7f06000d;
		public static final int LinearLayout02=0x7f060010;
		public static final int LinearLayoutButtons=0x7f06000b;
		public static final int editTextValue=0x7f06000f;
		public static final int image1=0x7f060000;
		public static final int listViewApp=0x7f06000a;
		public static final int text1=0x7f06000e;
		public static final int text3=0x7f060004;
		public static final int textAppName=0x7f060001;
		public static final int textOOMCurrent=0x7f060007;
		public static final int textOOMSetTo=0x7f060009;
		public static final int textPackageName=0x7f060002;
		public static final int textProcess=0x7f060003;
		public static final int textType=0x7f060005;
		public static final int textView1=0x7f060006;
		public static final int textView2=0x7f060008;
	}
	public static final class layout {
		public static final int list_item=0x7f030000;
		public static final int main=0x7f030001;
		public static final int select_oom=0x7f030002;
	}
	public static final class string {
		public static final int Apply=0x7f04000d;
		public static final int BtnStart=0x7f040007;
		public static final int BtnStop=0x7f040008;
		public static final int Clear=0x7f04000e;
		public static final int ExitPrompt=0x7f040009;
		public static final int No=0x7f04000b;
		public static final int OOMInterval=0x7f040002;
		public static final int OOMSetTo=0x7f040004;
		public static final int OOMValue=0x7f040003;
		public static final int Reading=0x7f040006;
		public static final int Refresh=0x7f040001;
		public static final int ServiceStarted=0x7f04000f;
		public static final int SetOOM=0x7f04000c;
		public static final int Type=0x7f040005;
		public static final int Yes=0x7f04000a;
		public static final int app_name=0x7f040000;
	}
	public static final class style {
		public static final int MyTheme=0x7f050000;
	}
}
