/*
 * Stand-in for part of the browser engine that loads the scripter: which browser the engine
 * presents itself as, set with the system property ice.browser.emulation ("ie", or the default
 * "mozilla").
 */
package ice.util;

public final class Emulation {

    private Emulation() {
    }

    public static String getEmulationMode() {
        return Defs.sysProperty("ice.browser.emulation", "mozilla");
    }

    public static String getEmulatedAppCodeName() {
        return "Mozilla";
    }

    public static String getEmulatedAppName() {
        return "ie".equals(getEmulationMode()) ? "Microsoft Internet Explorer" : "Netscape";
    }

    public static String getEmulatedAppVersion() {
        return "5.0 (" + getEmulatedPlatform() + ")";
    }

    public static String getEmulatedPlatform() {
        String os = System.getProperty("os.name", "");
        return os.startsWith("Windows") ? "Win32" : os;
    }

    public static String getEmulatedUserAgent() {
        return getEmulatedAppCodeName() + "/" + getEmulatedAppVersion();
    }
}
