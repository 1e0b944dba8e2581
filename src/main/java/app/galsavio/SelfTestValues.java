/*
 * Groups two fixed string constants in a holder that cannot be instantiated.
 */
package app.galsavio;

/** Known values the app checks itself against. */
final class SelfTestValues {
    private SelfTestValues() {}

    static final String ENTROPY = "df9bf37e6fcdf9bf37e6fcdf9bf37e3c";
    static final String PUBLIC_KEY = "556ff2db9e57cc817ed8533c47aac84672d03a571f8fb6d63b2e60dfc1a27b0c";
}
