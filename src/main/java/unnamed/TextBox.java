package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 *  Class to draw multiline texts inside a rectangular balloon.
 */
public final class TextBox implements Disposable
{
	/** Wrapped lines of each text. */
	public String[][] lines;

	private int charDelay;
	private long lastCharTime;
	private int lineIndex;
        private int[][] lineSizes;

	private int fontId;
    private int boxR = 255;
    private int boxG = 255;
    private int boxB = 200;
    private int triLeftX;
    private int triRightX;
    private int triLeftY;
    private int triRightY;
    private int tipX;
    private int tipY;
    private int glyphIndex;
    private int boxCenterX;
    private int boxTop;

	public final void setText(GameScreen canvas, String[] s, int linePixelWidth, int delay, int ignored)
	{
		BitmapFont font;

		if((font = canvas.getFont(7)).fontImage != null)
		{
                    this.lines = null;
                    this.lineSizes = null;

                    this.fontId = 7;

                    this.charDelay = delay;

                    Vector wrapLines = new Vector();
                    int totalWidth;
                    int lastSpaceIndex;
                    int wrapCount;
                    int lineCount;

                    this.lastCharTime = 0;
                    this.lineIndex = -1;

                    this.lines = new String[s.length][];
                    this.lineSizes = new int[s.length][2];

			if(linePixelWidth == 0)
			{
                            linePixelWidth = canvas.screenWidth - 10;
			}

			for(int i = 0; i < s.length; i += 1)
			{
                            lastSpaceIndex = -1;
                            totalWidth = -1;
                            wrapCount = 0;
                            lineCount = 0;

				for(int j = 0; j < s[i].length(); j += 1)
				{                                    
					// Characters missing from the charset add no width.
					if((this.glyphIndex = font.charset.indexOf(s[i].charAt(j))) >= 0)
					{
                        if(s[i].charAt(j) == 32)
                        {
                                                    // Space counts a third of glyph 0's height.
                                                    wrapCount = wrapCount + font.glyphs[0][3] / 3;
                        }
						else
						{
							// Other glyphs count 80% of their width.
							wrapCount += 8 * font.glyphs[glyphIndex][2] / 10;
						}
					}

					// Break points: end of text, space, comma or period.
					if(j == s[i].length() - 1 || s[i].charAt(j) == 32 || s[i].charAt(j) == 44 || s[i].charAt(j) == 46)
					{
                                            totalWidth = j;
					}

					if(j == s[i].length() - 1 || wrapCount > linePixelWidth - 8)
					{
                                            // No break point since the last line, so cut at the
                                            // current char.
                                            if(lastSpaceIndex >= totalWidth)
                                            {
                                                totalWidth = j;
                                            }
                                            
                                            wrapLines.addElement(s[i].substring(lastSpaceIndex + 1, totalWidth + 1).trim());
                                            lastSpaceIndex = totalWidth;
                                            // The loop resumes right after the cut.
                                            j = totalWidth;
                                            lineCount++;
                                            // Box width is at least 80 and includes 8 px padding.
                                            this.lineSizes[i][0] = Math.max(this.lineSizes[i][0], Math.max(80, wrapCount + 8));
                                            this.lineSizes[i][1] = lineCount * font.glyphs[0][3] + 6;
                                            wrapCount = 0;
					}

				}

				String[] wrappedText = new String[wrapLines.size()];
                                wrapLines.copyInto(wrappedText);
                		this.lines[i] = wrappedText;
                                wrapLines.removeAllElements();
			}
		}
	}

	public final boolean isDone()
	{
		// Done when there is no text or every block has been shown.
		return this.lines == null || this.lineIndex == this.lines.length;
	}

	public final int getLineIndex()
	{
		return this.lineIndex;
	}

	public final boolean advance(GameScreen canvas)
	{
        if(lines != null && lineIndex < lines.length)
		{
            lineIndex++;
            lastCharTime = canvas.frameTime;
            return true;
        }

        return false;
	}

	/**
	 *	Renders the text.
	 */
	public final void draw(GameScreen canvas, Graphics target, int x, int y, boolean r)
	{
        if(lines == null)
        {
            return;
        }

        // Moves to the next block after charDelay; it can run one past the end, which isDone
        // reports.
        if(lineIndex < lines.length && canvas.frameTime > lastCharTime + (long)charDelay)
        {
            lineIndex++;
            lastCharTime = canvas.frameTime;
        }

        if(lineIndex < lines.length && lines[lineIndex].length > 0)
        {
            // Keeps the box centered on x but fully on screen.
            boxCenterX = Math.min(canvas.screenWidth - (lineSizes[lineIndex][0] / 2), Math.max(lineSizes[lineIndex][0] / 2, x));
            boxTop    = Math.max(0, y - lineSizes[lineIndex][1] - 10);

            triLeftX  = boxCenterX - 20;
            triLeftY  = boxTop + lineSizes[lineIndex][1];
            triRightX = boxCenterX - 10;
            triRightY = boxTop + lineSizes[lineIndex][1];
            tipX      = Math.min(boxCenterX + 10, Math.max(boxCenterX - 40, x));
            tipY      = Math.min(canvas.screenHeight, Math.max(0, y));

            target.setColor(0, 0, 0);
            target.fillRect(boxCenterX - (lineSizes[lineIndex][0] / 2), boxTop, lineSizes[lineIndex][0], lineSizes[lineIndex][1]);
            target.setColor(boxR, boxG, boxB);

            // Tail drawn only when the tip lies below the box.
            if(tipY > triLeftY)
            {
                target.fillTriangle(triLeftX, triLeftY - 1, triRightX, triRightY - 1, tipX, tipY);
            }

            target.fillRect(boxCenterX - (lineSizes[lineIndex][0] / 2) + 1, boxTop + 1, lineSizes[lineIndex][0] - 2, lineSizes[lineIndex][1] - 2);

            if(tipY > triLeftY)
            {
                target.setColor(0, 0, 0);
                target.drawLine(triLeftX - 1, triLeftY - 1, tipX, tipY);
                target.drawLine(triRightX + 1, triRightY - 1, tipX, tipY);
            }

            for(int i = 0; i < lines[lineIndex].length; i++)
            {
                canvas.drawText(target,
                        boxCenterX,
                        boxTop + i * (lineSizes[lineIndex][1] - 6) / lines[lineIndex].length + 2,
                        lines[lineIndex][i], null, fontId, 1);
            }
        }
    }

	public final void dispose()
	{
		this.lines = null;
                this.lineSizes = null;
	}
}
