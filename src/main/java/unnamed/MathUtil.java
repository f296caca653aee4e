package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Static helpers shared by the game: the random generator, degree trigonometry scaled by 100,
 * integer maths, text measuring, string splitting and resource reading.
 */
public final class MathUtil {

	/**
	 * The seed of the random generator; GameScreen and GameHost set it from the clock.
	 */
	public static long randomSeed = 0;

	/**
	 * A random int from a to b, both ends included.
	 */
	public static int randomBetween(int a, int b) {
		// The 31-bit mask keeps the seed non-negative, so the shift and the remainder are never
		// negative. The low 8 bits are dropped because in a power-of-two generator like this one
		// they repeat with short periods.
		randomSeed = (randomSeed * 1103515245L + 12345L) & 0x7fffffffL;
		// Reversed bounds are swapped: randomBetween(5, 2) picks from 2..5.
		if (b < a) {
			int t = a;
			a = b;
			b = t;
		}
		return a + (int)((randomSeed >> 8) % (b - a + 1));
	}

	/**
	 * Sine of an angle in degrees, scaled by 100.
	 */
	public static short sin(int deg) {
		// Rounds half up to whole hundredths: sin(30) is 50 and sin(270) is -100.
		return (short)Math.floor(Math.sin(Math.toRadians(deg)) * 100 + 0.5);
	}

	/**
	 * Cosine of an angle in degrees, scaled by 100.
	 */
	public static short cos(int deg) {
		// cos(0) is sin(90), which is 100.
		return sin(deg + 90);
	}

	/**
	 * The angle of the vector (x, y) in degrees, 0..359, with y pointing up.
	 */
	public static int atan2(int y, int x) {
		if (x == 0 && y == 0) {
			return 0;
		}
		int ax = Math.abs(x);
		int ay = Math.abs(y);
		// z is the smaller component over the larger one, so it stays in 0..1, where the
		// approximation holds.
		double z = ax >= ay ? (double)ay / ax : (double)ax / ay;
		// atan(z) in degrees for 0 <= z <= 1, within a quarter of a degree
		double a = 45 * z - z * (z - 1) * (14.02 + 3.79 * z);
		// The octant result is mirrored out to the full circle: atan2(1, -1) has z = 1 and a = 45,
		// and x < 0 turns that into 135.
		if (ay > ax) {
			a = 90 - a;
		}
		if (x < 0) {
			a = 180 - a;
		}
		if (y < 0) {
			a = 360 - a;
		}
		// A rounded 360 becomes 0: atan2(-1, 1000) gives about 359.94, which rounds to 360 and is
		// stored as 0.
		return (int)Math.floor(a + 0.5) % 360;
	}

	public static int sqrt(int value) {
		// Zero and negative input give 0.
		return value > 0 ? (int)Math.sqrt(value) : 0;
	}

	public static int sign(int value) {
		return value > 0 ? 1 : (value < 0 ? -1 : 0);
	}

	public static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * A triangle wave: 0 up to 100 and back down over a period of 200.
	 */
	public static int triangle(int x) {
		// The wave is mirrored about 0, so triangle(-50) equals triangle(50), which is 50.
		x = Math.abs(x) % 200;
		return x <= 100 ? x : 200 - x;
	}

	/**
	 * A square wave: 0 for the first half of each 100 and 1 for the second.
	 */
	public static int wave(int x) {
		// wave(75) is 1 and wave(-25) is 0.
		return Math.abs(x) % 100 / 50;
	}

	/**
	 * A sawtooth: rises from 0 to 99 and drops back, every 100.
	 */
	public static int ramp(int x) {
		return Math.abs(x) % 100;
	}

	/**
	 * Splits s on every whole occurrence of sep.
	 */
	public static String[] split(String s, String sep) {
		Vector parts = new Vector();
		int start = 0;
		int at;
		// Empty parts are kept: "a,,b," on "," gives "a", "", "b", "".
		while ((at = s.indexOf(sep, start)) != -1) {
			parts.addElement(s.substring(start, at));
			start = at + sep.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * The width GameScreen.drawText gives the text (or chars) in the font fontId.
	 */
	public static int measureText(GameScreen game, String text, char[] chars, int fontId) {
		BitmapFont ft = game.getFont(fontId);
		int length = chars != null ? chars.length : (text != null ? text.length() : 0);
		int width = 0;
		int fontStep = 0;
		for (int i = 0; i < length; i++) {
			char chr = chars != null ? chars[i] : text.charAt(i);
			if (chr == ' ') {
				// A space advances a third of glyph 0's [3] value, and other chars 80% of their
				// [2] value. A char missing from the charset reuses the step before it, or 0 at
				// the start.
				fontStep = ft.glyphs[0][3] / 3;
			} else {
				int charIndex = ft.charset.indexOf(chr);
				if (charIndex != -1) {
					fontStep = ft.glyphs[charIndex][2] * 8 / 10;
				}
			}
			width += fontStep;
		}
		return width;
	}

	/**
	 * Writes seconds as "mm:ss" into the first five chars of mmss.
	 */
	public static void formatTime(char[] mmss, int seconds) {
		// Minutes wrap at 100 so they fit two digits: 125 gives "02:05" and 6000 gives "00:00".
		int minutes = seconds / 60 % 100;
		seconds %= 60;
		mmss[0] = (char)('0' + minutes / 10);
		mmss[1] = (char)('0' + minutes % 10);
		mmss[2] = ':';
		mmss[3] = (char)('0' + seconds / 10);
		mmss[4] = (char)('0' + seconds % 10);
	}

	/**
	 * All bytes of the jar resource "/res/" + path, or null when it cannot be read.
	 */
	public static byte[] readBytes(GameScreen game, String path) {
		try {
			// A missing resource gives a null stream; the NullPointerException that follows is
			// caught, so that case also returns null.
			InputStream in = game.getClass().getResourceAsStream("/res/" + path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int read;
			while ((read = in.read(chunk)) != -1) {
				out.write(chunk, 0, read);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
}
