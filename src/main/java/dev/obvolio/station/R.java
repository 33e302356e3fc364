package dev.obvolio.station;

public final class R {
    private R() { }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;
    }

    public static final class color {
        private color() { }
        public static int ic_launcher_background = 0x7f050048;
    }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f0f001c;

        public static int no_wifi = 0x7f0f00ff;

        public static int live_badge = 0x7f0f0098;

        public static int night_label = 0x7f0f00fc;
        public static int night_off = 0x7f0f00fd;
        public static int night_on = 0x7f0f00fe;

        public static int quality_label = 0x7f0f0108;
        public static int quality_low = 0x7f0f0109;
        public static int quality_medium = 0x7f0f010a;
        public static int quality_high = 0x7f0f0107;

        public static int motion_label = 0x7f0f00f6;
        public static int motion_off = 0x7f0f00f8;
        public static int motion_normal = 0x7f0f00f7;
        public static int motion_sensitive = 0x7f0f00f9;

        public static int stop_streaming = 0x7f0f0116;

        public static int qr_hint = 0x7f0f0106;
        public static int qr_close_hint = 0x7f0f0105;

        public static int refresh = 0x7f0f010d;

        public static int notif_channel_name = 0x7f0f0101;
        public static int notif_title = 0x7f0f0104;
        public static int notif_streaming = 0x7f0f0102;
        public static int notif_streaming_at = 0x7f0f0103;

        public static int lang_label = 0x7f0f008d;
        public static int lang_system = 0x7f0f008e;
        public static int new_code = 0x7f0f00fb;
        public static int how_title = 0x7f0f008a;
        public static int how_line1 = 0x7f0f007e;
        public static int how_line2 = 0x7f0f0082;
        public static int how_line3 = 0x7f0f0083;
        public static int how_line4 = 0x7f0f0084;
        public static int how_line5 = 0x7f0f0085;
        public static int how_line6 = 0x7f0f0086;
        public static int how_line7 = 0x7f0f0087;
        public static int how_line8 = 0x7f0f0088;
        public static int how_line9 = 0x7f0f0089;
        public static int how_line10 = 0x7f0f007f;
        public static int how_line11 = 0x7f0f0080;
        public static int how_line12 = 0x7f0f0081;
        public static int remove_ads = 0x7f0f010e;
        public static int license_title = 0x7f0f0097;
        public static int license_id_label = 0x7f0f0095;
        public static int license_howto = 0x7f0f0094;
        public static int license_pay = 0x7f0f0096;
        public static int license_activate = 0x7f0f0091;
        public static int license_code_hint = 0x7f0f0093;
        public static int license_bad_code = 0x7f0f0092;
        public static int contact_us = 0x7f0f0042;
        public static int contact_title = 0x7f0f0041;
        public static int contact_hint = 0x7f0f003b;
        public static int contact_subject = 0x7f0f0040;
        public static int contact_body_intro = 0x7f0f0039;
        public static int contact_send = 0x7f0f003d;
        public static int contact_ok = 0x7f0f003c;
        public static int contact_sent = 0x7f0f003f;
        public static int contact_sending = 0x7f0f003e;
        public static int contact_failed = 0x7f0f003a;
        public static int debug_send = 0x7f0f007a;
        public static int debug_copy_all = 0x7f0f0046;
        public static int debug_copied = 0x7f0f0045;
        public static int debug_clear = 0x7f0f0043;
        public static int debug_no_log = 0x7f0f0047;
        public static int debug_close = 0x7f0f0044;

        public static int legal_terms = 0x7f0f0090;
        public static int legal_privacy = 0x7f0f008f;
        public static int version_label = 0x7f0f011c;
    }

    public static final class plurals {
        private plurals() { }
        public static int viewers_watching = 0x7f0d0000;
    }

    public static final class style {
        private style() { }
        public static int StationTheme = 0x7f1000db;
    }

    public static final class xml {
        private xml() { }
        public static int file_paths = 0x7f120001;
        public static int locales_config = 0x7f120002;
    }
}
