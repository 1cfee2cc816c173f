package com.calreren.cadete;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f070090;
        public static int ic_logo = 0x7f070091;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int emailInput = 0x7f0800ae;
        public static int loginBox = 0x7f0800f2;
        public static int loginButton = 0x7f0800f3;
        public static int logoutButton = 0x7f0800f4;
        public static int ordersList = 0x7f080154;
        public static int passwordInput = 0x7f08015e;
        public static int primaryAction = 0x7f080168;
        public static int statsBox = 0x7f0801ae;
        public static int statsDeliveries = 0x7f0801af;
        public static int statsEarnings = 0x7f0801b0;
        public static int statsKm = 0x7f0801b1;
        public static int statusText = 0x7f0801b2;
        public static int trackBox = 0x7f0801de;
        public static int updateBanner = 0x7f0801ee;
        public static int updateBannerText = 0x7f0801ef;
        public static int updateButton = 0x7f0801f0;
        public static int userText = 0x7f0801f2;
        public static int versionText = 0x7f0801f3;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int channel_desc = 0x7f0f002b;
        public static int channel_name = 0x7f0f002c;
        public static int notif_text = 0x7f0f009d;
        public static int notif_title = 0x7f0f009e;
        public static int update_banner = 0x7f0f00ab;
        public static int update_button = 0x7f0f00ac;
        public static int update_dialog_later = 0x7f0f00ad;
        public static int update_dialog_message = 0x7f0f00ae;
        public static int update_dialog_title = 0x7f0f00af;
        public static int update_download_failed = 0x7f0f00b0;
        public static int update_downloading = 0x7f0f00b1;
    }

    public static final class style {
        private style() {}
        public static int Theme_ExpressCadete = 0x7f100227;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f120000;
        public static int network_security_config = 0x7f120001;
    }

    public static final class color {
        private color() {}
        public static int brand_accent = 0x7f050021;
        public static int brand_primary = 0x7f050022;
        public static int ic_launcher_background = 0x7f050061;
    }
}
