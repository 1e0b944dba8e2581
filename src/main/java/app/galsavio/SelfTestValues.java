/*
 * Groups two fixed string constants in a holder that cannot be instantiated.
 */
package app.galsavio;

/** Known values the app checks itself against. */
final class SelfTestValues {
    private SelfTestValues() {}

    static final String ENTROPY = "df9bf37e6fcdf9bf37e6fcdf9bf37e3c";
    static final String PUBLIC_KEY = "7b7b77f75415a76a77ba38464ac292bff5baf05ec1678ac629c8ad03d4a5ab13";
}
