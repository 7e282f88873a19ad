package bratevia.lensealarm;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int alarm = 2131165306;
        public static int dustbox = 2131165341;
        public static int l1 = 2131165365;
        public static int lense = 2131165366;
        public static int r1 = 2131165442;
        public static int square_shape_button = 2131165443;

        private drawable() {
        }
    }

    public static final class id {
        public static int ad_advertiser = 2131230792;
        public static int ad_app_icon = 2131230793;
        public static int ad_body = 2131230794;
        public static int ad_call_to_action = 2131230795;
        public static int ad_headline = 2131230796;
        public static int ad_media = 2131230797;
        public static int ad_price = 2131230798;
        public static int ad_stars = 2131230799;
        public static int ad_store = 2131230800;
        public static int adView = 2131230791;
        public static int alarm = 2131230805;
        public static int alarmText = 2131230806;
        public static int alarmstate = 2131230807;
        public static int all = 2131230810;
        public static int btn = 2131230843;
        public static int btn_time = 2131230844;
        public static int datefinl = 2131230885;
        public static int datereml = 2131230886;
        public static int dustbox = 2131230915;
        public static int end = 2131230925;
        public static int ldate = 2131230987;
        public static int leye = 2131230991;
        public static int mail = 2131230999;
        public static int outText = 2131231102;
        public static int pro = 2131231121;
        public static int qa = 2131231124;
        public static int radiobutton1 = 2131231126;
        public static int radiobutton2 = 2131231127;
        public static int radiogroup = 2131231128;
        public static int rem = 2131231131;
        public static int remtext = 2131231132;
        public static int siki = 2131231171;
        public static int sikicc = 2131231172;
        public static int sikiu = 2131231173;
        public static int time = 2131231238;
        public static int time_add = 2131231239;
        public static int topText = 2131231246;
        public static int up = 2131231263;
        public static int use = 2131231264;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int ad_unified = 2131427357;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher1 = 2131623937;
        public static int ic_launcher3 = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_settings = 2131755035;
        public static int alarm_off = 2131755036;
        public static int alarm_on = 2131755037;
        public static int app_name = 2131755039;
        public static int bar_day = 2131755041;
        public static int bar_time = 2131755042;
        public static int end_day = 2131755078;
        public static int end_day_of = 2131755079;
        public static int hello_world = 2131755088;
        public static int mail = 2131755109;
        public static int notification_channel_information = 2131755203;
        public static int notification_settings = 2131755204;
        public static int notification_text = 2131755205;
        public static int notification_text_test = 2131755206;
        public static int notification_ticker = 2131755207;
        public static int notification_ticker_test = 2131755208;
        public static int notification_title = 2131755209;
        public static int notification_title_test = 2131755210;
        public static int off = 2131755214;
        public static int on = 2131755223;
        public static int permission_text = 2131755229;
        public static int pro = 2131755230;
        public static int qa = 2131755231;
        public static int remaining_days = 2131755237;
        public static int remaining_days_of = 2131755238;
        public static int set_alarm_on = 2131755250;
        public static int set_day_button = 2131755251;
        public static int set_time_off = 2131755252;
        public static int set_time_on = 2131755253;
        public static int setting_hint = 2131755254;
        public static int settings = 2131755255;
        public static int start_day = 2131755258;
        public static int toast_set_date_off = 2131755260;
        public static int toast_set_date_on = 2131755261;
        public static int verinfo = 2131755262;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int MyDatePickerDialogTheme = 2131820867;

        private style() {
        }
    }
}
