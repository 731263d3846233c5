package com.dorrovik.libavacast;

/** Resources used by the SDK. */
public final class R {

    private R() {
    }

    /** XML resource ids. */
    public static final class xml {

        private xml() {
        }

        public static int functions = 2131755008;

        public static int position = 2131755009;
    }
}
