package app.galsavio;

/** Resource ids. */
public final class R {
    public static final class color {
        public static final int background = 0x7F010001;
        public static final int accent = 0x7F010000;

        public static final int icon_background = 0x7F010002;
    }

    public static final class drawable {
        public static final int icon_front = 0x7F020000;
        public static final int icon_mono = 0x7F020001;
    }

    public static final class mipmap {
        public static final int icon = 0x7F030000;
    }

    public static final class string {
        public static final int app_name = 0x7F040000;
        public static final int relayer = 0x7F040001;
    }

    public static final class style {
        public static final int App = 0x7F050000;
    }

    public static final class xml {
        public static final int network = 0x7F060000;
        public static final int no_transfer = 0x7F060001;
    }
}
