/*
 * Wraps several text blocks to a pixel width using font 7, then shows them one block at a time as
 * a speech balloon. setText breaks each block into lines and records a box width and height for
 * it. draw moves to the next block once canvas.frameTime exceeds lineShownTime plus lineDelay,
 * then paints the balloon: a bordered box, a pointer triangle toward (x, y) and the centered
 * lines. advance steps to the next block manually, and isDone reports when the index has moved
 * past the last block. lineIndex starts at -1, so the first step shows block 0.
 */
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

	/**
	 * Added to lineShownTime to decide when draw moves to the next block.
	 */
	private int lineDelay;
	private long lineShownTime;
	/**
	 * Index of the block being shown: -1 before the first step and lines.length once finished.
	 */
	private int lineIndex;
        /**
         * Holds the balloon width and height in pixels for each block.
         */
        private int[][] boxSizes;

	private int fontId;
    /**
     * Balloon fill colour, as RGB components.
     */
    private int boxR = 255;
    private int boxG = 255;
    private int boxB = 200;
    /**
     * Base corners and tip of the pointer triangle, recomputed on every draw.
     */
    private int triLeftX;
    private int triRightX;
    private int triLeftY;
    private int triRightY;
    private int tipX;
    private int tipY;
    private int glyphIndex;
    private int boxCenterX;
    private int boxTop;

	/**
	 * The last argument is unused. If font 7 has no image, nothing changes and any previous text
	 * stays.
	 */
	public final void setText(GameScreen canvas, String[] texts, int linePixelWidth, int delay, int ignored)
	{
		BitmapFont font;

		if((font = canvas.getFont(7)).fontImage != null)
		{
                    this.lines = null;
                    this.boxSizes = null;

                    this.fontId = 7;

                    this.lineDelay = delay;

                    Vector wrapLines = new Vector();
                    int breakIndex;
                    int lastBreakIndex;
                    int lineWidth;
                    int lineCount;

                    this.lineShownTime = 0;
                    this.lineIndex = -1;

                    this.lines = new String[texts.length][];
                    this.boxSizes = new int[texts.length][2];

			// A width of 0 means the screen width minus 10.
			if(linePixelWidth == 0)
			{
                            linePixelWidth = canvas.screenWidth - 10;
			}

			for(int i = 0; i < texts.length; i += 1)
			{
                            lastBreakIndex = -1;
                            breakIndex = -1;
                            lineWidth = 0;
                            lineCount = 0;

				for(int j = 0; j < texts[i].length(); j += 1)
				{                                    
					// Characters missing from the font's charset add no width, but they stay in
					// the text.
					if((this.glyphIndex = font.charset.indexOf(texts[i].charAt(j))) >= 0)
					{
                        // A space (32) adds a third of glyph 0's column 3, which is also used as
                        // the line height below. Other glyphs add 80% of their column 2, e.g. 10
                        // adds 8.
                        if(texts[i].charAt(j) == 32)
                        {
                                                    lineWidth = lineWidth + font.glyphs[0][3] / 3;
                        }
						else
						{
							lineWidth += 8 * font.glyphs[glyphIndex][2] / 10;
						}
					}

					// Break candidates are the last character, space (32), comma (44) and period
					// (46); each is kept at the end of its line.
					if(j == texts[i].length() - 1 || texts[i].charAt(j) == 32 || texts[i].charAt(j) == 44 || texts[i].charAt(j) == 46)
					{
                                            breakIndex = j;
					}

					// A line ends at the end of the text or once the width exceeds the limit minus
					// 8.
					if(j == texts[i].length() - 1 || lineWidth > linePixelWidth - 8)
					{
                                            // If no break candidate appeared since the last cut,
                                            // the line is cut hard at j.
                                            if(lastBreakIndex >= breakIndex)
                                            {
                                                breakIndex = j;
                                            }
                                            
                                            // The cut runs from just after the previous break
                                            // through the break character, then is trimmed.
                                            wrapLines.addElement(texts[i].substring(lastBreakIndex + 1, breakIndex + 1).trim());
                                            lastBreakIndex = breakIndex;
                                            // j rewinds to the break, and the loop increment
                                            // resumes right after it. Characters already measured
                                            // past the break are measured again, which is why
                                            // lineWidth resets to 0.
                                            j = breakIndex;
                                            lineCount++;
                                            // Width is the largest measured line plus 8, but never
                                            // below 80; height is lines times glyph height plus 6,
                                            // e.g. 3 lines of 12 give 42.
                                            this.boxSizes[i][0] = Math.max(this.boxSizes[i][0], Math.max(80, lineWidth + 8));
                                            this.boxSizes[i][1] = lineCount * font.glyphs[0][3] + 6;
                                            lineWidth = 0;
					}

				}

				String[] wrappedText = new String[wrapLines.size()];
                                wrapLines.copyInto(wrappedText);
                		this.lines[i] = wrappedText;
                                // The Vector is reused for the next block, so it must be emptied
                                // here.
                                wrapLines.removeAllElements();
			}
		}
	}

	public final boolean isDone()
	{
		// Null lines count as done, so a TextBox never given text, or one disposed, reports
		// finished.
		return this.lines == null || this.lineIndex == this.lines.length;
	}

	public final int getLineIndex()
	{
		return this.lineIndex;
	}

	public final boolean advance(GameScreen canvas)
	{
        // advance stops at lines.length and returns false from then on.
        if(lines != null && lineIndex < lines.length)
		{
            lineIndex++;
            lineShownTime = canvas.frameTime;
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

        // Moves to the next block after lineDelay; it can run one past the end, which isDone
        // reports.
        if(lineIndex < lines.length && canvas.frameTime > lineShownTime + lineDelay)
        {
            lineIndex++;
            lineShownTime = canvas.frameTime;
        }

        // An empty block draws nothing, but it still takes its turn in the timing.
        if(lineIndex < lines.length && lines[lineIndex].length > 0)
        {
            // The center is clamped so the whole box stays on screen horizontally; e.g. width 100,
            // screen 240 and x 20 give 50.
            boxCenterX = Math.min(canvas.screenWidth - (boxSizes[lineIndex][0] / 2), Math.max(boxSizes[lineIndex][0] / 2, x));
            // The box bottom sits 10 px above y, and its top is clamped at 0.
            boxTop    = Math.max(0, y - boxSizes[lineIndex][1] - 10);

            // The triangle base spans 20 to 10 px left of center on the box's bottom edge. The tip
            // follows x but is kept between 40 px left and 10 px right of center.
            triLeftX  = boxCenterX - 20;
            triLeftY  = boxTop + boxSizes[lineIndex][1];
            triRightX = boxCenterX - 10;
            triRightY = boxTop + boxSizes[lineIndex][1];
            tipX      = Math.min(boxCenterX + 10, Math.max(boxCenterX - 40, x));
            tipY      = Math.min(canvas.screenHeight, Math.max(0, y));

            // A full-size black rectangle is drawn first, then the fill inset by 1 px, which
            // leaves a 1 px border. The triangle is filled in between, so the inner fill hides its
            // top edge.
            target.setColor(0, 0, 0);
            target.fillRect(boxCenterX - (boxSizes[lineIndex][0] / 2), boxTop, boxSizes[lineIndex][0], boxSizes[lineIndex][1]);
            target.setColor(boxR, boxG, boxB);

            // The pointer appears only when the tip lies below the box bottom.
            if(tipY > triLeftY)
            {
                target.fillTriangle(triLeftX, triLeftY - 1, triRightX, triRightY - 1, tipX, tipY);
            }

            target.fillRect(boxCenterX - (boxSizes[lineIndex][0] / 2) + 1, boxTop + 1, boxSizes[lineIndex][0] - 2, boxSizes[lineIndex][1] - 2);

            if(tipY > triLeftY)
            {
                target.setColor(0, 0, 0);
                // The outline lines sit 1 px outside the filled triangle's base corners.
                target.drawLine(triLeftX - 1, triLeftY - 1, tipX, tipY);
                target.drawLine(triRightX + 1, triRightY - 1, tipX, tipY);
            }

            for(int i = 0; i < lines[lineIndex].length; i++)
            {
                // Line i sits at boxTop + i*(height-6)/count + 2; e.g. height 42 with 3 lines
                // gives offsets 2, 14 and 26.
                canvas.drawText(target,
                        boxCenterX,
                        boxTop + i * (boxSizes[lineIndex][1] - 6) / lines[lineIndex].length + 2,
                        lines[lineIndex][i], null, fontId, Graphics.HCENTER);
            }
        }
    }

	public final void dispose()
	{
		this.lines = null;
                this.boxSizes = null;
	}
}
