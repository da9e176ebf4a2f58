/*
 * Stand-in for part of the browser engine that loads the scripter. The stand-in engine has no
 * security manager, so privileged and untrusted code both simply run; every Error and
 * RuntimeException passes unchanged.
 */
package ice.util.security;

public final class SecurityKit {

    private SecurityKit() {
    }

    public static Object doPrivileged(BoxedCode code) {
        return code.run();
    }

    public static Object doUntrusted(BoxedCode code) {
        return code.run();
    }
}
