package com.welvoza.wordfind;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int board=0x7f060002;
        public static final int chart_layout=0x7f060000;
        public static final int dialog_countdown=0x7f06000c;
        public static final int dialog_scores=0x7f06000b;
        public static final int dialog_submit=0x7f060008;
        public static final int dialog_username=0x7f060007;
        public static final int joinGame=0x7f060005;
        public static final int launch_chart_button=0x7f06000f;
        public static final int mystats=0x7f060014;
        public static final int rotateBoard=0x7f060006;
        public static final int server_stats_dialog_dismiss_button=0x7f06000a;
        public static final int server_stats_dialog_stats=0x7f060009;
        public static final int sstats=0x7f060015;
        public static final int status=0x7f060003;
        public static final int submitting_dialog=0x7f06000d;
        public static final int user_stats_dismiss=0x7f060010;
        public static final int username=0x7f060004;
        public static final int userstats=0x7f06000e;
        public static final int vibrate=0x7f060013;
        public static final int vibrate_checkbox=0x7f060011;
        public static final int vibrate_submit=0x7f060012;
        public static final int word=0x7f060001;
    }
    public static final class layout {
        public static final int chart_view_layout=0x7f030000;
        public static final int main=0x7f030001;
        public static final int pickusername=0x7f030002;
        public static final int serverstats=0x7f030003;
        public static final int showscores=0x7f030004;
        public static final int submitscore=0x7f030005;
        public static final int userstats=0x7f030006;
        public static final int vibrate_setting=0x7f030007;
    }
    public static final class menu {
        public static final int menu=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
        public static final int serverstats_menutitle=0x7f040003;
        public static final int stats=0x7f040002;
        public static final int vibrate=0x7f040004;
    }
}
