/**
 * Integer and 16.16 fixed-point maths for CLDC 1.1, which has no Math.acos.
 */
public final class MathUtil
{
	/**
	 * Degrees times DEG gives radians, as Math.cos and Math.sin expect.
	 */
	private static final double DEG = Math.PI / 180.0;

	/** Integer square root, rounded down; 0 for values below 1. */
	public static final int sqrt(long value)
	{
		if (value < 1) return 0;
		long root = (long) Math.sqrt(value);
		// The double root can be one off for large values, so it is corrected both ways.
		while (root * root > value) root--;
		while ((root + 1) * (root + 1) <= value) root++;
		return (int) root;
	}

	/** Cosine of whole degrees, in 16.16 (cos(0) = 65536). */
	public static final int cos(int degrees)
	{
		// Adding 0.5 before floor rounds to the nearest step, with halves going upward, negatives
		// included.
		return (int) Math.floor(Math.cos(degrees * DEG) * 65536.0 + 0.5);
	}

	/** Sine of whole degrees, in 16.16. */
	public static final int sin(int degrees)
	{
		return (int) Math.floor(Math.sin(degrees * DEG) * 65536.0 + 0.5);
	}

	/** Arc cosine of a 16.16 value, in 16.16 degrees from 0 to 180. */
	public static final int acos(long value)
	{
		double c = value / 65536.0;
		// Inputs at or past ±65536 are clamped to 0 or 180 degrees instead of searched.
		if (c >= 1.0) return 0;
		if (c <= -1.0) return 180 << 16;
		// cos falls steadily from 0 to 180 degrees, so the angle is found by halving the range.
		double low = 0.0, high = 180.0;
		// Forty halvings shrink 180 degrees to about 1.6e-10, far finer than one 16.16 step of
		// 1/65536.
		for (int i = 0; i < 40; i++)
		{
			double mid = (low + high) / 2.0;
			if (Math.cos(mid * DEG) > c) low = mid; else high = mid;
		}
		return (int) Math.floor(low * 65536.0 + 0.5);
	}
}
