package com.solmeno.id2sdk;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 0x7f0700cf;
    }

    public static final class integer {
        private integer() {}

        public static final int protocol_server_am = 0x7f090004;
        public static final int protocol_server_cn = 0x7f090005;
        public static final int protocol_server_eu = 0x7f090006;
        public static final int protocol_type_1126 = 0x7f090007;
        public static final int protocol_type_1138 = 0x7f090008;
        public static final int protocol_type_1284 = 0x7f090009;
        public static final int protocol_type_538 = 0x7f09000a;
        public static final int protocol_type_dy = 0x7f09000b;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0c003b;
        public static final int error_cannot_conn = 0x7f0c0080;
        public static final int error_conn_exception = 0x7f0c0081;
        public static final int error_conn_time = 0x7f0c0082;
        public static final int error_connection_closed = 0x7f0c0083;
        public static final int error_connection_error = 0x7f0c0084;
        public static final int error_connection_refused = 0x7f0c0085;
        public static final int error_connection_ssl_failed = 0x7f0c0086;
        public static final int error_connection_timeout = 0x7f0c0087;
        public static final int error_device_onbording_did_empty = 0x7f0c0088;
        public static final int error_internet_not_reachable = 0x7f0c0089;
        public static final int error_network = 0x7f0c008a;
        public static final int id2_538_app_id = 0x7f0c0096;
        public static final int id2_538_app_secret = 0x7f0c0097;
        public static final int id2_538_product_key = 0x7f0c0098;
        public static final int id2_538_product_secret = 0x7f0c0099;
        public static final int id2_am_app_id = 0x7f0c009a;
        public static final int id2_am_app_secret = 0x7f0c009b;
        public static final int id2_am_product_key = 0x7f0c009c;
        public static final int id2_am_product_secret = 0x7f0c009d;
        public static final int id2_amn_app_id = 0x7f0c009e;
        public static final int id2_amn_app_secret = 0x7f0c009f;
        public static final int id2_amn_product_key = 0x7f0c00a0;
        public static final int id2_amn_product_secret = 0x7f0c00a1;
        public static final int id2_dy_app_id = 0x7f0c00a2;
        public static final int id2_dy_app_secret = 0x7f0c00a3;
        public static final int id2_dy_product_key = 0x7f0c00a4;
        public static final int id2_dy_product_secret = 0x7f0c00a5;
        public static final int id2_eu_app_id = 0x7f0c00a6;
        public static final int id2_eu_app_secret = 0x7f0c00a7;
        public static final int id2_eu_product_key = 0x7f0c00a8;
        public static final int id2_eu_product_secret = 0x7f0c00a9;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 0x7f0d0008;
        public static final int AppTheme = 0x7f0d0009;
    }
}
