package com.example.oddstracker;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131034137;
        public static int accent_dim = 2131034138;
        public static int bg_bar = 2131034147;
        public static int bg_card = 2131034148;
        public static int bg_root = 2131034149;
        public static int bg_row = 2131034150;
        public static int black = 2131034151;
        public static int border = 2131034152;
        public static int green_up = 2131034222;
        public static int ic_launcher_background = 2131034225;
        public static int live_green = 2131034226;
        public static int purple_200 = 2131034861;
        public static int purple_500 = 2131034862;
        public static int purple_700 = 2131034863;
        public static int red_down = 2131034864;
        public static int teal_200 = 2131034877;
        public static int teal_700 = 2131034878;
        public static int text_dim = 2131034879;
        public static int text_muted = 2131034880;
        public static int text_primary = 2131034881;
        public static int white = 2131034884;

        private color() {}
    }

    public static final class drawable {
        public static int bg_countdown = 2131165306;
        public static int bg_live_pill = 2131165307;
        public static int bg_logo_mark = 2131165308;
        public static int bg_pill_active = 2131165309;
        public static int bg_pill_gold = 2131165310;
        public static int bg_pill_inactive = 2131165311;
        public static int ic_launcher_background = 2131165350;
        public static int ic_launcher_foreground = 2131165351;
        public static int logo = 2131165360;
        public static int logo_splash = 2131165361;

        private drawable() {}
    }

    public static final class id {
        public static int btnBack = 2131230810;
        public static int btnContact = 2131230811;
        public static int btnMenu = 2131230812;
        public static int btnTerms = 2131230813;
        public static int countdownCard = 2131230840;
        public static int courseContainer = 2131230842;
        public static int courseHeaderRow = 2131230843;
        public static int drawerLayout = 2131230873;
        public static int drawerLine = 2131230874;
        public static int drawerPanel = 2131230875;
        public static int footer = 2131230904;
        public static int imgLogo = 2131230927;
        public static int liveDot = 2131230947;
        public static int livePill = 2131230948;
        public static int raceTabsScroll = 2131231057;
        public static int racecourseContainer = 2131231058;
        public static int tableContainer = 2131231126;
        public static int topBar = 2131231162;
        public static int topLine = 2131231163;
        public static int txtAppTitle = 2131231174;
        public static int txtCountdown = 2131231175;
        public static int txtCountdownLabel = 2131231176;
        public static int txtCurrentCourse = 2131231177;
        public static int txtDrawerTitle = 2131231178;
        public static int txtLive = 2131231179;
        public static int txtRaceMeta = 2131231180;
        public static int txtStatus = 2131231181;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755072;
        public static int google_api_key = 2131755073;
        public static int google_app_id = 2131755074;
        public static int google_storage_bucket = 2131755075;
        public static int project_id = 2131755184;

        private string() {}
    }

    public static final class style {
        public static int Theme_OddsTracker = 2131821169;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {}
    }
}
