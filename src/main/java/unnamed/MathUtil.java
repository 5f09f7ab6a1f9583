package unnamed;

/** Fixed-point helpers: sine (16.16, 256 steps a turn), random numbers, cubic Bezier (8.8 t). */
public final class MathUtil {
	private static final int[] SINE = new int[256];
	private static final java.util.Random RANDOM = new java.util.Random();

	static {
		for (int i = 0; i < 256; i++) {
			// Entry 64 is 65536 and 192 is -65536. The cosine is sin(angle + 64).
			SINE[i] = (int) (Math.sin(i * Math.PI / 128) * 65536);
		}
	}

	/** Sine of angle (256 steps a turn, any integer) as 16.16 fixed point. */
	public static int sin(int angle) {
		return SINE[angle & 255];
	}

	/** A non-negative random int. */
	public static int random() {
		// The shift clears the sign bit, giving 0 to 2^31 - 1.
		return RANDOM.nextInt() >>> 1;
	}

	/** A random int in 0..n-1. */
	public static int random(int n) {
		// n must be positive; 0 throws ArithmeticException.
		return random() % n;
	}

	/** Cubic Bezier of four points at t (8.8), t2 = t*t>>8, t3 = t2*t>>8. */
	public static int bezier(int p0, int p1, int p2, int p3, int t, int t2, int t3) {
		int u = 256 - t;
		int u2 = u * u >> 8;
		int u3 = u2 * u >> 8;
		// At t 128 the weights are 32, 96, 96 and 32, which sum to 256.
		return (p0 * u3 + 3 * p1 * (u2 * t >> 8) + 3 * p2 * (u * t2 >> 8) + p3 * t3) >> 8;
	}

	/** How far (world units) the crane sits below the top of the screen: two floors, one more an index. */
	public static int offset(int index) {
		// offset(0) is -1774, two floors down.
		return -(2 + index) * 887;
	}
}
