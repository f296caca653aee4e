package unnamed;

public final class PuppetSet implements Disposable {

	private String[] puppetNames;
	public SpriteSheet[] sprites;
	public short[][][][] frames;
	public short[][] offsets;

	public PuppetSet(GameScreen owner, String fileName, String animationName, boolean cache) {
		loadPuppet(owner, fileName);
		loadSprites(owner, animationName);
	}

	private void loadPuppet(GameScreen owner, String fileName) {
		byte[] bytes;
		int i = 0;
		// The file starts with a 2-byte big-endian name length, followed by that many bytes with
		// every bit inverted.
		int len = ((short)((bytes = MathUtil.readBytes(owner, "puppets/" + fileName + ".paf"))[i++] & 255) << 8);
		len += (short)(bytes[i++] & 255);
		for (int j = i; j < len + i; j++) {
			bytes[j] ^= 0xffffffff;
		}
		String s = "";
		try {
			s = new String(bytes, i, len, "UTF-8");
		} catch (Exception e) {
		}
		// Sprite sheet names are split on '|'. A failed decode gives an empty string.
		puppetNames = MathUtil.split(s, "|");
		i += len;
		
		short numBones = (short)(bytes[i++] & 255);
		frames = new short[numBones][][][];
		offsets = new short[numBones][2];
		for (int j = 0; j < numBones; j++) {
			// The first offset byte is scaled by 30, for example 4 gives 120. The second byte is
			// taken as is.
			offsets[j][0] = (short)((bytes[i++] & 255) * 30);
			offsets[j][1] = (short)(bytes[i++] & 255);
			
			short numAnimations = (short)(((bytes[i++] & 255) << 8) + (bytes[i++] & 255));
			frames[j] = new short[numAnimations][][];
			for (int k = 0; k < numAnimations; k++) {
				short numFrames = (short)(((bytes[i++] & 255) << 8) + (bytes[i++] & 255));
				frames[j][k] = new short[numFrames][4];
				for (int l = 0; l < numFrames; l++) {
					frames[j][k][l][0] = (short)(bytes[i++] & 255);
					frames[j][k][l][1] = (short)(bytes[i++] & 255);
					// The X and Y values are 16-bit big-endian with a bias of 32768, so 0x8005
					// decodes to 5.
					frames[j][k][l][2] = (short)(((bytes[i++] & 255) << 8) + (bytes[i++] & 255) - 32768);
					frames[j][k][l][3] = (short)(((bytes[i++] & 255) << 8) + (bytes[i++] & 255) - 32768);
				}
			}
		}
	}

	private void loadSprites(GameScreen owner, String fileName) {
		if (puppetNames != null) {
			sprites = new SpriteSheet[puppetNames.length];
			for (int i = 0; i < puppetNames.length; i++) {
				sprites[i] = new SpriteSheet(owner, "sprites/" + fileName + "/" + puppetNames[i] + ".sif");
			}
		}
	}

	/**
	 * The sprites array is not cleared.
	 */
	public final void dispose() {
		puppetNames = null;
		frames = null;
		offsets = null;
	}
}
