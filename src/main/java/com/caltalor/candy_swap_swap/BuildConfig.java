package com.caltalor.candy_swap_swap;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
