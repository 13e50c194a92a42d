package com.alnofen.unityplugin;

public final class R {

    private R() {
        // Class can't be instantiated
    }

}
