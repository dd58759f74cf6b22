package com.zaldalin.tracker;

public final class R {
    private R() {}
    public static final class style {
        private style() {}
        public static int AppTheme                    = 0x7f090000;
    }
}
