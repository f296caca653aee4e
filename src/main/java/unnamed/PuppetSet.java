/*
 * Reads a .paf puppet file into sheet names, per-animation timings and frame part data, then
 * builds one SpriteSheet per sheet name from the given folder. The constructor must run loadPuppet
 * first because loadSprites reads sheetNames.
 */
package unnamed;

public final class PuppetSet implements Disposable {

	private String[] sheetNames;
	public SpriteSheet[] sheets;
	public short[][][][] frames;
	public short[][] timings;

	public PuppetSet(GameScreen owner, String puppetName, String sheetFolder, boolean cache) {
		loadPuppet(owner, puppetName);
		loadSprites(owner, sheetFolder);
	}

	private void loadPuppet(GameScreen owner, String puppetName) {
		byte[] bytes;
		int i = 0;
		// The name block length is two big-endian bytes, so 0x01, 0x02 gives 258.
		int len = (((bytes = MathUtil.readBytes(owner, "puppets/" + puppetName + ".paf"))[i++] & 255) << 8);
		len += bytes[i++] & 255;
		for (int j = i; j < len + i; j++) {
			// Each name byte is inverted in place before UTF-8 decoding; if decoding fails, s
			// stays empty.
			bytes[j] ^= 0xffffffff;
		}
		String s = "";
		try {
			s = new String(bytes, i, len, "UTF-8");
		} catch (Exception e) {
		}
		sheetNames = MathUtil.split(s, "|");
		i += len;
		
		short animCount = (short)(bytes[i++] & 255);
		frames = new short[animCount][][][];
		timings = new short[animCount][2];
		for (int j = 0; j < animCount; j++) {
			// The stored byte is scaled by 30, so 4 gives 120.
			timings[j][0] = (short)((bytes[i++] & 255) * 30);
			timings[j][1] = (short)(bytes[i++] & 255);
			
			short frameCount = (short)(((bytes[i++] & 255) << 8) + (bytes[i++] & 255));
			frames[j] = new short[frameCount][][];
			for (int k = 0; k < frameCount; k++) {
				short partCount = (short)(((bytes[i++] & 255) << 8) + (bytes[i++] & 255));
				frames[j][k] = new short[partCount][4];
				for (int l = 0; l < partCount; l++) {
					frames[j][k][l][0] = (short)(bytes[i++] & 255);
					frames[j][k][l][1] = (short)(bytes[i++] & 255);
					// Offsets carry a 32768 bias, so 0x8005 gives 5 and 0x7FFB gives -5.
					frames[j][k][l][2] = (short)(((bytes[i++] & 255) << 8) + (bytes[i++] & 255) - 32768);
					frames[j][k][l][3] = (short)(((bytes[i++] & 255) << 8) + (bytes[i++] & 255) - 32768);
				}
			}
		}
	}

	private void loadSprites(GameScreen owner, String sheetFolder) {
		if (sheetNames != null) {
			sheets = new SpriteSheet[sheetNames.length];
			for (int i = 0; i < sheetNames.length; i++) {
				sheets[i] = new SpriteSheet(owner, "sprites/" + sheetFolder + "/" + sheetNames[i] + ".sif");
			}
		}
	}

	/**
	 * The sheets array is not cleared.
	 */
	public final void dispose() {
		sheetNames = null;
		frames = null;
		timings = null;
	}
}
