/*
 * Draws a nine-slice box. The image is cut into a 3x3 grid: corners are drawn once, edge pieces
 * run along the sides and the center piece is repeated inside. A partial column and row fill the
 * remainder, and the last column and row are shifted back so the box ends exactly at x+width and
 * y+height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledBackground
{
    /**
     *  Draws a box of the given size from an image split into 3x3 pieces:
     *  corners, edges and a center piece that is repeated to fill the area.
     */
    public static void drawTiled(GameScreen canvas, Graphics g, String imageName, int x, int y, int width, int height)
    {
        Image image = canvas.loadImage(imageName);

        // Each piece is a third of the image in each direction.
        int tileW = image.getWidth() / 3;
        int tileH = image.getHeight() / 3;

        // Here cols is width/tileW - 2; e.g. tile 16 and width 70 give 2, so columns 0..4 sit at
        // 0, 16, 32, a 6 px partial at 48, and 54 to 70.
        int cols = (width - tileW) / tileW - 1;
        int rows = (height - tileH) / tileH - 1;

        for(int row = 0; row <= rows + 2; row++)
        {
            for(int col = 0; col <= cols + 2; col++)
            {
                // The center piece is the default. Later checks override earlier ones, so the
                // corner cases, tested last, win.
                int piece = 4;

                int offsetX = 0;
                int offsetY = 0;

                int drawW = tileW;
                int drawH = tileH;

                if(col == cols + 1)
                {
                    drawW = width % tileW;
                }

                if(row == rows + 1)
                {
                    drawH = height % tileH;
                }

                if(col == cols + 2)
                {
                    offsetX -= tileW - width % tileW;
                    piece = 5;
                }

                if(row == rows + 2)
                {
                    offsetY -= tileH - height % tileH;
                    piece = 7;
                }

                if(col == 0)
                {
                    piece = 3;
                }

                if(row == 0)
                {
                    piece = 1;
                }

                if(col == 0 && row == 0)
                {
                    piece = 0;
                }

                if(col == 0 && row == rows + 2)
                {
                    piece = 6;
                }

                if(col == cols + 2 && row == 0)
                {
                    piece = 2;
                }

                if(col == cols + 2 && row == rows + 2)
                {
                    piece = 8;
                }

                // Piece p is cut from grid column p%3 and row p/3; e.g. 5 comes from column 2, row
                // 1.
                g.drawRegion(image, (piece % 3) * tileW, (piece / 3) * tileH, drawW, drawH, 0,
                        x + col * tileW + offsetX,
                        y + row * tileH + offsetY, 0);
            }
        }
    }
}
