/*
 * Holds seven int constants in a nested class, with no methods or state.
 */
package com.google.android.gms.ads.a;

public final class a_2 {

    public static final class a_3 {
        /**
         * The values rise by one from s1 to s7; as compile-time constants they are inlined into
         * callers, which must be recompiled after any change.
         */
        public static final int s1 = 2131558734;
        public static final int s2 = 2131558735;
        public static final int s3 = 2131558736;
        public static final int s4 = 2131558737;
        public static final int s5 = 2131558738;
        public static final int s6 = 2131558739;
        public static final int s7 = 2131558740;
    }
}
