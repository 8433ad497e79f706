package com.example.installplugin;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int provider_install_paths = 2131951620;
    }
}
