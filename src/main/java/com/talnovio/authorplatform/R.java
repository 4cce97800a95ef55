package com.talnovio.authorplatform;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }

    public static final class style {
        private style() {}
        public static int Theme_AuthorPlatform = 2131361797;
    }

    public static final class color {
        private color() {}
        public static int shell                  = 2130837511;
        public static int ic_launcher_background = 2130837508;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131492864;
        public static int file_paths            = 2131492865;
        public static int network_security_config = 2131492866;
    }
}
