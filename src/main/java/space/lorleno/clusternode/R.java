package space.lorleno.clusternode;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f060064;
        public static int ic_launcher_foreground = 0x7f060065;
        public static int ic_launcher_monochrome = 0x7f060066;
        public static int ic_node = 0x7f060067;

        private drawable() {}
    }

    public static final class font {
        public static int ibmplexmono_medium = 0x7f070000;
        public static int ibmplexmono_regular = 0x7f070001;
        public static int ibmplexmono_semibold = 0x7f070002;
        public static int manrope_regular = 0x7f070003;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int action_pause = 0x7f0d001b;
        public static int action_resume = 0x7f0d001c;
        public static int app_name = 0x7f0d001e;
        public static int channel_description = 0x7f0d0026;
        public static int channel_name = 0x7f0d0027;
        public static int journal_share_title = 0x7f0d002f;
        public static int journal_subject = 0x7f0d0030;
        public static int no_model_loaded = 0x7f0d006b;
        public static int state_busy = 0x7f0d0071;
        public static int state_error = 0x7f0d0073;
        public static int state_idle = 0x7f0d0074;
        public static int state_loading = 0x7f0d0075;
        public static int state_paused = 0x7f0d0078;

        private string() {}
    }

    public static final class style {
        public static int Theme_ClusterNode = 0x7f0e010e;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int update_paths = 0x7f100002;

        private xml() {}
    }
}
