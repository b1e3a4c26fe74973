package com.motorola.simmanager;

public final class R {
    public static final class attr {
    }
    public static final class bool {
    }
    public static final class drawable {
    }
    public static final class id {
    }
    public static final class integer {
    }
    public static final class layout {
    }
    public static final class menu {
    }
    public static final class string {
    }
    public static final class style {
    }
}
