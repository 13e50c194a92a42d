package com.evnerio.screenrecordplugin;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_camera = 2131099682;
    }
}
