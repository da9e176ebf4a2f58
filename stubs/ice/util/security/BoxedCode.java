/*
 * Stand-in for part of the browser engine that loads the scripter: a piece of code that the
 * engine runs with given permissions.
 */
package ice.util.security;

public abstract class BoxedCode {

    public abstract Object run();
}
