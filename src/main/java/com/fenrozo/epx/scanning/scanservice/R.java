package com.fenrozo.epx.scanning.scanservice;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 2131492865;
        public static final int scanservice_ic_launcher = 2131492867;
    }

    public static final class raw {
        public static final int beep_failure = 2131558400;
        public static final int beep_success = 2131558401;
    }

    public static final class string {
        public static final int read_permission_description = 2131624070;
        public static final int read_permission_label = 2131624071;
        public static final int recv_permission_description = 2131624072;
        public static final int recv_permission_label = 2131624073;
        public static final int scan_perm_group_description = 2131624076;
        public static final int scan_perm_group_label = 2131624077;
        public static final int scanservice_app_name = 2131624081;
        public static final int write_permission_description = 2131624103;
        public static final int write_permission_label = 2131624104;
    }
}
