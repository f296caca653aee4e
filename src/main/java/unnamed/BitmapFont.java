/*
 * Loads a bitmap font from "fonts/<path>.sff": a two-byte big-endian length, that many
 * bit-inverted bytes of UTF-8 metadata, then the image bytes. Each metadata line with five
 * tab-separated fields appends its first field to charset and stores the other four as integers.
 * Any exception is swallowed, which can leave the fields partly filled.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class BitmapFont implements Disposable {

    public String charset = "";
    public int[][] glyphs;
    public Image fontImage;

    public BitmapFont(GameScreen game, String path) {
        try {
            byte[] data = MathUtil.readBytes(game, new StringBuffer().append("fonts/").append(path).append(".sff").toString());
            // Big-endian length of the metadata block, for example bytes 0x01, 0x2C give 300, so
            // the image starts at offset 302.
            int dataLen = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
            for (int i = 2; i < dataLen + 2; i++) {
                // XOR with all ones flips every bit, so the inversion is undone in place before
                // the bytes are used.
                data[i] = (byte) (data[i] ^ 0xFFFFFFFF);
            }
            fontImage = Image.createImage(data, dataLen + 2, data.length - dataLen - 2);

            String metadata = "";
            try {
                metadata = new String(data, 2, dataLen, "UTF-8");
            } catch (Exception e) {
            }
            String[] lines = MathUtil.split(metadata, "\r\n");
            glyphs = new int[lines.length][];
            for (int i = 0; i < lines.length; i++) {
                String[] parts = MathUtil.split(lines[i], "\t");
                if (parts.length == 5) {
                    int[] glyphData = new int[4];
                    glyphData[0] = Integer.parseInt(parts[1]);
                    glyphData[1] = Integer.parseInt(parts[2]);
                    glyphData[2] = Integer.parseInt(parts[3]);
                    glyphData[3] = Integer.parseInt(parts[4]);
                    charset = new StringBuffer().append(charset).append(parts[0]).toString();
                    // glyphs is indexed by metadata line, not by charset position. A line without
                    // five fields leaves a null entry and adds nothing to charset.
                    glyphs[i] = glyphData;
                }
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    public final void dispose() {
        glyphs = null;
        fontImage = null;
        charset = null;
    }
}
