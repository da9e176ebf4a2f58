/*
 * Checks EcmaEnv's number, string and argument conversions at their edges, using the env of a
 * freshly built TheScripter. Each test calls the conversions directly and compares results, while
 * refused runs a call that must throw instead of converting.
 */
package ice.scripters.js;

import static org.junit.Assert.*;

import org.junit.Test;
import org.mozilla.javascript.Undefined;

/** EcmaEnv's conversions at their edges. */
public class EcmaEnvTest {

    private final EcmaEnv env = new TheScripter().env;

    /**
     * A conversion that returns fails the test; a thrown RuntimeException passes only if it
     * carries a non-empty message.
     */
    private void refused(Runnable conversion) {
        try {
            conversion.run();
            fail("converted");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().length() > 0);
        }
    }

    @Test
    public void toIntTruncatesTowardZeroWithinTheIntRange() {
        assertEquals(3, env.toInt(3.7));
        assertEquals(-2, env.toInt(-2.5));
        assertEquals(-1, env.toInt(-1));
        assertEquals(Integer.MIN_VALUE, env.toInt((double)Integer.MIN_VALUE));
        assertEquals(12, env.toInt("12"));
        assertEquals(0, env.toInt(new Object[0], 0));
        // 3e9 is above Integer.MAX_VALUE, about 2.1e9, so it is refused rather than wrapped
        // around; NaN, infinity, a non-numeric string and null are refused as well.
        for (final Object bad : new Object[] {3e9, Double.NaN, Double.NEGATIVE_INFINITY, "x", null}) {
            refused(new Runnable() {
                public void run() {
                    env.toInt(bad);
                }
            });
        }
    }

    @Test
    public void toPossibleIntKeepsNegativesApartFromFailure() {
        // toPossibleInt returns a long so that -1 can mean failure: a real negative int comes back
        // as its unsigned 32-bit value, so -1 gives 0xFFFFFFFF and Integer.MIN_VALUE gives
        // 0x80000000.
        assertEquals(0xFFFFFFFFL, env.toPossibleInt(-1));
        assertEquals(0x80000000L, env.toPossibleInt((double)Integer.MIN_VALUE));
        assertEquals(Integer.MAX_VALUE, env.toPossibleInt(2147483647.9));
        // 2147483647.9 truncates to Integer.MAX_VALUE, but 2147483648.0 is one past it, so it
        // gives -1 like null and infinity.
        assertEquals(-1, env.toPossibleInt(2147483648.0));
        assertEquals(-1, env.toPossibleInt(null));
        assertEquals(-1, env.toPossibleInt(Double.POSITIVE_INFINITY));
    }

    @Test
    public void toLongAndCheckBound() {
        assertEquals(-3, env.toLong(-3.9));
        assertEquals(1L << 53, env.toLong((double)(1L << 53)));
        // A missing argument converts to 0 here, as a missing int argument does above.
        assertEquals(0L, env.toLong(new Object[0], 1));
        // Both ends of the range count: 0 and 5 pass for bounds 0 and 5, while -1 and 6 below are
        // refused.
        assertEquals(5, env.checkBound(5, 0, 5));
        assertEquals(0, env.checkBound(0, 0, 5));
        for (final double bad : new double[] {1e20, Double.NaN}) {
            refused(new Runnable() {
                public void run() {
                    env.toLong(bad);
                }
            });
        }
        for (final int bad : new int[] {-1, 6}) {
            refused(new Runnable() {
                public void run() {
                    env.checkBound(bad, 0, 5);
                }
            });
        }
    }

    @Test
    public void nativeIndexTestTakesOnlyCanonicalNonNegativeInts() {
        assertEquals(5, env.nativeIndexTest("5"));
        assertEquals(0, env.nativeIndexTest(0.0));
        assertEquals(Integer.MAX_VALUE, env.nativeIndexTest("2147483647"));
        // Only the plain decimal form counts: a leading zero, a sign, a fraction, a value past
        // Integer.MAX_VALUE, a word or the empty string all give -1.
        for (Object bad : new Object[] {"05", "-1", "1.5", "2147483648", "x", ""}) {
            assertEquals(String.valueOf(bad), -1, env.nativeIndexTest(bad));
        }
    }

    @Test
    public void missingArgumentsAndEmptyValues() {
        Object[] none = new Object[0];
        assertNull(env.toStr(Undefined.instance));
        assertNull(env.toStr(none, 0));
        assertFalse(env.toBoolean(none, 0));
        assertTrue(Double.isNaN(env.toDouble(none, 0)));
        assertSame(Undefined.instance, env.getRawObject(none, 0));
        assertEquals(1e15, env.wrapLong(1000000000000000L));
    }
}
