package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteSheet
  implements Disposable
{
  public int[][] frames;
  public Image image;
  public int frameHeight;
  public int tileCols;
  public int frameWidth;

  public SpriteSheet(GameScreen screen, String path)
  {
    byte[] data = MathUtil.readBytes(screen, path);
    int headerLength = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);

    // the text header is stored with every bit inverted
    for (int j = 2; j < headerLength + 2; j++) {
      data[j] = (byte)(data[j] ^ 0xFFFFFFFF);
    }
    this.image = Image.createImage(data, headerLength + 2, data.length - headerLength - 2);

    String header = "";
    try {
      header = new String(data, 2, headerLength, "UTF-8");
    }
    catch (Exception e) {
    }
    // The first line holds the frame height, tileCols and the frame width, and each later line holds
    // one frame of six numbers. This is why frames is one entry shorter than lines.
    String[] lines = MathUtil.split(header, "\r\n");
    this.frames = new int[lines.length - 1][];

    for (int k = 0; k < lines.length; k++) {
      String[] fields = MathUtil.split(lines[k], "\t");
      // Lines with any other field count are skipped, which leaves that frame entry null.
      if (fields.length == 3) {
        this.frameHeight = Integer.parseInt(fields[0]);
        this.tileCols = Integer.parseInt(fields[1]);
        this.frameWidth = Integer.parseInt(fields[2]);
      } else if (fields.length == 6) {
        this.frames[(k - 1)] = new int[] {
          Short.parseShort(fields[0]),
          Short.parseShort(fields[1]),
          Short.parseShort(fields[2]),
          Short.parseShort(fields[3]),
          Short.parseShort(fields[4]),
          Short.parseShort(fields[5]) };
      }
    }
    // The raw file buffer is no longer needed once the image has been created.
    System.gc();
  }

  public final void dispose() {
    this.frames = null;
    this.image = null;
  }
}
