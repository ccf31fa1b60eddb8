package com.obrobex.im;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
