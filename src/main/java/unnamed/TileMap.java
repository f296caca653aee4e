package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap implements Disposable {
  private int layers;                          // Number of layers in the map
  public int cols, rows;                      // Map dimensions
  private int tileW, tileH;                    // Tile dimensions in pixels
  public int mapWidth, mapHeight;             // Map dimensions in pixels
  private boolean drawOverlay;
  private boolean loaded = false;
  private byte[] tileData;
  private Image tileset;
  private int overlayLayer;
  public int scrollX, scrollY;                // Map scroll offsets
  private int viewWidth, viewHeight;               // View dimensions
  public int prevScrollX, prevScrollY;        // Previous scroll offsets
  private long focusUntil = 0;            // The focus holds until this time
  private int focusX, focusY;                  // Stored camera focus
  private int tilesPerLayer;                  // Number of tiles in each layer
  private int tileIndex;                      // Current tile index
  private int tilesetCols, tilesetRows;        // Columns and rows in tileset image
  private int visibleCols, visibleRows;        // Number of columns and rows to render
  private int passCount;                       // Number of render passes for the current layer
  private int firstCol, firstRow;              // Indexes of leftmost column and top row to render
  private int offsetX, offsetY;                // Tile rendering offset (0..tileW/tileH)
  public int tilesetSize = 0;

  private boolean wrapX = false;               // If true, the map will wrap horizontally
  private boolean wrapY = false;               // If true, the map will wrap vertically

  private int[] hitResult = new int[5];               // Ray hit information
  private int[] normal = new int[3];                  // Vector including smooth surface normal

  // Surface tables for the four tile sides, indexed by tile type - 1:
  // {offset in twelfths of a tile or -1 for a curved face, curve corner, surface angle / 5}
  private static final byte[][]
      ramp0Table = {{6, 0, 18}, {0, 0, 18}, {12, 0, 18}, {12, 0, 18},
      {3, 0, 18}, {0, 0, 18}, {12, 0, 18}, {12, 0, 18},
      {-1, 1, 0}, {-1, 2, 0}, {12, -12, 27}, {0, 12, 9},
      {0, 0, 18}, {0, 0, 18}, {36, -36, 33}, {0, 36, 3},
      {0, 0, 18}, {0, 0, 18}, {0, 0, 18}, {0, 0, 18},
      {-1, 7, 36}, {-1, 8, 36}, {24, -36, 33}, {-12, 36, 3},
      {12, -4, 21}, {8, -4, 21}, {4, -4, 21}, {0, 4, 15},
      {4, 4, 15}, {8, 4, 15}, {12, -36, 33}, {-24, 36, 3},
      {0, 0, 18}, {0, 0, 18}, {0, 0, 18}, {0, 0, 18},
      {0, 0, 18}, {0, 0, 18}, {0, 0, 18}, {0, 0, 18},
      {24, -24, 30}, {0, 24, 6}, {12, -6, 24}, {6, -6, 24},
      {0, 6, 12}, {6, 6, 12}, {-24, 36, 33}, {12, -36, 3},
      {12, -24, 30}, {-12, 24, 6}, {0, 0, 18}, {0, 0, 18},
      {0, 0, 18}, {0, 0, 18}, {36, -36, 33}, {0, -36, 3},
      {0, 0, 18}, {0, 0, 18}, {-24, 24, 30}, {0, -24, 6},
      {0, 0, 18}, {0, 0, 18}, {0, 0, 18}, {0, 0, 18}},
      ramp1Table = {{0, 0, 54}, {6, 0, 54}, {12, 0, 54}, {12, 0, 54},
      {0, 0, 54}, {3, 0, 54}, {12, 0, 54}, {12, 0, 54},
      {0, 0, 54}, {0, 0, 54}, {0, 0, 54}, {0, 0, 54},
      {-1, 5, 36}, {-1, 6, 36}, {12, -36, 39}, {-24, 36, 69},
      {-1, 3, 0}, {-1, 4, 0}, {12, -12, 45}, {0, 12, 63},
      {0, 0, 54}, {0, 0, 54}, {-24, 36, 39}, {12, -36, 69},
      {0, 0, 54}, {0, 0, 54}, {0, 0, 54}, {0, 0, 54},
      {0, 0, 54}, {0, 0, 54}, {0, 0, 54}, {0, 0, 54},
      {12, -4, 51}, {8, -4, 51}, {4, -4, 51}, {0, 4, 57},
      {4, 4, 57}, {8, 4, 57}, {12, -36, 39}, {-24, 36, 69},
      {-24, 24, 42}, {0, -24, 66}, {0, 0, 54}, {0, 0, 54},
      {0, 0, 54}, {0, 0, 54}, {24, -36, 39}, {-12, 36, 69},
      {0, 0, 54}, {0, 0, 54}, {12, -6, 48}, {6, -6, 48},
      {0, 6, 60}, {6, 6, 60}, {12, 36, 39}, {-24, 36, 69},
      {12, -24, 42}, {-12, 24, 66}, {24, -24, 42}, {0, 24, 66},
      {0, 0, 54}, {0, 0, 54}, {0, 0, 54}, {0, 0, 54}},


      ramp2Table = {{12, 0, 0}, {12, 0, 0}, {6, 0, 0}, {0, 0, 0},
      {12, 0, 0}, {12, 0, 0}, {4, 0, 0}, {0, 0, 0},
      {0, 0, 0}, {-1, 2, 0}, {0, 0, 0}, {12, 12, 9},
      {-1, 5, 36}, {0, 0, 0}, {0, 0, 0}, {12, -4, 3},
      {0, 0, 0}, {-1, 4, 0}, {0, 0, 0}, {0, 12, 63},
      {-1, 7, 36}, {0, 0, 0}, {0, 0, 0}, {8, -4, 3},
      {-36, 36, 21}, {-24, 36, 21}, {0, 0, 0}, {12, -36, 15},
      {24, -36, 15}, {36, -36, 15}, {0, 0, 0}, {4, -4, 3},
      {0, -36, 51}, {12, -36, 51}, {0, 0, 0}, {-24, 36, 57},
      {-12, 36, 57}, {0, 36, 57}, {0, 0, 0}, {0, 4, 69},
      {0, 0, 0}, {12, -6, 6}, {-24, 24, 24}, {0, 0, 0},
      {12, -24, 12}, {24, -24, 12}, {0, 0, 0}, {4, 4, 69},
      {0, 0, 0}, {6, -6, 6}, {0, -24, 48}, {0, 0, 0},
      {-12, 24, 60}, {0, 24, 60}, {0, 0, 0}, {8, 4, 69},
      {0, 0, 0}, {0, 6, 66}, {0, 0, 0}, {6, 6, 66},
      {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}},
      ramp3Table = {{12, 0, 36}, {12, 0, 36}, {0, 0, 36}, {6, 0, 36},
      {12, 0, 36}, {12, 0, 36}, {0, 0, 36}, {4, 0, 36},
      {-1, 1, 0}, {0, 0, 36}, {12, -12, 27}, {0, 0, 36},
      {0, 0, 36}, {-1, 6, 36}, {12, -4, 33}, {0, 0, 36},
      {-1, 3, 0}, {0, 0, 36}, {0, 12, 45}, {0, 0, 36},
      {0, 0, 36}, {-1, 8, 36}, {8, -4, 33}, {0, 0, 36},
      {36, -36, 21}, {24, -36, 21}, {12, -36, 21}, {0, 0, 36},
      {-24, 36, 15}, {-36, 36, 15}, {4, -4, 33}, {0, 0, 36},
      {0, 36, 51}, {-12, 36, 51}, {-24, 36, 51}, {0, 0, 36},
      {12, -36, 57}, {0, -36, 57}, {0, 4, 39}, {0, 0, 36},
      {12, -6, 30}, {0, 0, 36}, {24, -24, 24}, {12, -24, 24},
      {0, 0, 36}, {-24, 24, 12}, {4, 4, 39}, {0, 0, 36},
      {6, -6, 30}, {0, 0, 36}, {0, 24, 48}, {-12, 24, 48},
      {0, 0, 36}, {0, -24, 60}, {8, 4, 39}, {0, 0, 36},
      {0, 6, 60}, {0, 0, 36}, {6, 6, 60}, {0, 0, 36},
      {0, 0, 36}, {0, 0, 36}, {0, 0, 36}, {0, 0, 36}};

  // Load map from a .til file along with its tileset image
  // (wrapType: 1 = horizontal, 2 = vertical, 3 = both)
  public final void load(GameScreen gameScreen, int mapNumber, int numLayers, int screenWidth, int screenHeight, int overlayLayer, boolean bFlag, String mapName, int wrapType) {
    this.scrollX = this.scrollY = 0;                                // Reset scroll offsets
    this.prevScrollX = scrollX;
    this.prevScrollY = scrollY;
    this.drawOverlay = false;
    this.layers = numLayers;                                          // Number of layers in this map
    this.viewWidth = gameScreen.screenWidth;                                   // Set view dimensions to whole screen
    this.viewHeight = gameScreen.screenHeight;

    // The header holds cols, rows, tile width, tile height and tileset number in bytes 0..4, read
    // as unsigned. Layer data starts at offset 5, one byte per tile, layer by layer, row by row.
    this.tileData = MathUtil.readBytes(gameScreen, "tiles/" + mapName + mapNumber + ".til");               // Load map file
    this.cols = (this.tileData[0] & 255);                             // Number of tile columns
    this.rows = (this.tileData[1] & 255);                             // Number of tile rows
    this.tileW = (this.tileData[2] & 255);                            // Tile width in pixels
    this.tileH = (this.tileData[3] & 255);                            // Tile height in pixels
    this.tileset = gameScreen.loadImage("tilesets/tileset" + (tileData[4] & 255) + ".png");   // Load tileset image
    this.tilesPerLayer = cols * rows;                                // Number of tiles in each layer
    // One extra column and row cover a partly visible tile at each edge.
    this.visibleCols = 1 + viewWidth / tileW;               // Number of rendered columns
    this.visibleRows = 1 + viewHeight / tileH;             // Number of rendered rows
    this.tilesetCols = tileset.getWidth() / tileW;          // Number of columns in tileset image
    this.tilesetRows = tileset.getHeight() / tileH;        // Number of rows in tileset image
    this.tilesetSize = tilesetCols * tilesetRows;            // Number of tiles in tileset image
    this.mapWidth = cols * tileW;                                    // Width of the map in pixels
    this.mapHeight = rows * tileH;                                  // Height of the map in pixels
    this.overlayLayer = overlayLayer;

    wrapX = (wrapType == 3) || (wrapType == 1);
    wrapY = (wrapType == 3) || (wrapType == 2);

    this.loaded = true;
  }

  public final void loadFromData(GameScreen gameScreen, byte[] mapData, int numLayers, int screenWidth, int screenHeight, int tilesetSize, boolean bFlag, int mapCols, int mapRows, int mapW, int mapH, int wrapMode, int overlayLayer) {
    this.scrollX = this.scrollY = 0;                                // Reset scroll offsets
    this.prevScrollX = scrollX;
    this.prevScrollY = scrollY;
    this.drawOverlay = false;
    // Data maps always have two layers with the overlay on layer 1, a fixed 32-pixel tile, tileset
    // 1 and horizontal wrap only. The matching parameters are ignored.
    this.layers = 2;                                          // Number of layers in this map
    this.viewWidth = gameScreen.screenWidth;                                   // Set view dimensions to whole screen
    this.viewHeight = gameScreen.screenHeight;

    this.tileData = mapData;
    this.cols = mapCols;                         // Number of tile columns
    this.rows = mapRows;                         // Number of tile rows
    this.tileW = 32;                            // Tile width in pixels
    this.tileH = 32;                            // Tile height in pixels
    this.tileset = gameScreen.loadImage("tilesets/tileset" + 1 + ".png");
    this.tilesPerLayer = cols * rows;                                // Number of tiles in each layer
    this.visibleCols = 1 + viewWidth / tileW;               // Number of rendered columns
    this.visibleRows = 1 + viewHeight / tileH;             // Number of rendered rows
    this.tilesetCols = tileset.getWidth() / tileW;          // Number of columns in tileset image
    this.tilesetRows = tileset.getHeight() / tileH;        // Number of rows in tileset image
    this.tilesetSize = tilesetCols * tilesetRows;            // Number of tiles in tileset image
    this.mapWidth = cols * tileW;                                    // Width of the map in pixels
    this.mapHeight = rows * tileH;                                  // Height of the map in pixels
    this.overlayLayer = 1;

    this.wrapX = true;
    this.wrapY = false;

    this.loaded = true;
  }

  // Resize map view
  public final void resize(GameScreen gameScreen) {
    if (loaded) {
      this.viewWidth = gameScreen.screenWidth;
      this.viewHeight = gameScreen.screenHeight;
      this.visibleCols = 1 + viewWidth / tileW;
      this.visibleRows = 1 + viewHeight / tileH;
    }
  }

  // Controls scrolling in the map
  public final void moveCamera(int mapX, int mapY, long now) {
    if (loaded) {
      // The focus overrides the target only while the current time is before the stored
      // time.
      if (now < focusUntil) {
          mapX = focusX;
          mapY = focusY;
      }

      // Mapview scrolling
      if (mapX < scrollX + 2 * viewWidth / 5)
        scrollX += Math.min(-1, Math.max((mapX - scrollX - 2 * viewWidth / 5) / 12, -30));
      if (mapX > scrollX + 3 * viewWidth / 5)
        scrollX += Math.max(1, Math.min((mapX - scrollX - 3 * viewWidth / 5) / 12, 30));

      if (mapY < scrollY + 2 * viewHeight / 5)
        scrollY += Math.min(-1, Math.max((mapY - scrollY - 2 * viewHeight / 5) / 12, -30));
      if (mapY > scrollY + 3 * viewHeight / 5)
        scrollY += Math.max(1, Math.min((mapY - scrollY - 3 * viewHeight / 5) / 12, 30));

      // Limit scrolling in x direction
      if (!wrapX) scrollX = Math.min(mapWidth - viewWidth, Math.max(0, scrollX));

      // Limit scrolling in y direction
      if (!wrapY) scrollY = Math.min(mapHeight - viewHeight, Math.max(0, scrollY));

    }
  }

  // Stores a camera focus, used by moveCamera while its time is before the given time
  public final void setCameraFocus(int mapX, int mapY, long until) {
    this.focusX = mapX;
    this.focusY = mapY;
    this.focusUntil = until;
  }

  // Casts a ray from specified origin and angle
  // (x in 0..mapWidth-1, y in 0..mapHeight-1, angle in 0..360)
  // Returns:
  //   index 0 - hit distance
  //   index 1 - surface normal angle
  //   index 2 - x coordinate (relative to origin) of hit point
  //   index 3 - y coordinate (relative to origin) of hit point
  //   index 4 - hit flag (0 = no hit / out of range)
  public final int[] castRay(int ox, int oy, int angle, int minT, int maxT) {
    int x, y, tx = -1, ty = -1, col, row, tile = -1;

    if (loaded) {
      // Wrap the origin into the map
      if (wrapX) {
        // The wrap brings a negative origin into 0..mapWidth-1. For example with mapWidth 320, ox
        // -10 gives (-10 + 320) % 320 = 310.
        ox = (ox < 0 && wrapX ? ((((ox % mapWidth) + mapWidth)))    : ox) % mapWidth;
      }

      if (wrapY) {
        oy = (oy < 0 && wrapY ? ((((oy % mapHeight) + mapHeight)))    : oy) % mapHeight;
      }

      // Step thru range to check for hits
      for (int reach = minT; reach <= maxT; reach += 4) {

        // Map the distance along the ray to tile coordinates, rounding down so a point just
        // left of or above the map gives -1
        col = ox + reach * MathUtil.cos(angle) / 100; // sin and cos are scaled by 100
        row = oy - reach * MathUtil.sin(angle) / 100; // sin and cos are scaled by 100
        col = (col < 0 ? col - tileW + 1 : col) / tileW;
        row = (row < 0 ? row - tileH + 1 : row) / tileH;

        // The unwrapped column and row are kept so the hit geometry stays in the ray's own
        // coordinate space rather than the wrapped copy.
        x = col;
        y = row;

              // Wrap the tile coordinates into the map
              if (wrapX) {
                // The wrap keeps negative indices in 0..cols-1. For example with cols 10, col -3
                // gives 10 + (-3) = 7.
                col = (col < 0 ? cols + (col % cols) : col) % cols;
              }

              if (wrapY) {
                row = (row < 0 ? rows + (row % rows) : row) % rows;
              }

        // Only extract tile if current coordinates differs from last time
        if ((col != tx) || (row != ty)) {
          tile = 0;
          tx = col;
          ty = row;
          // Outside a non-wrapping map the tile stays 0, so the ray passes through open space.
          if (tx >= 0 && tx <= cols - 1 && ty >= 0 && ty <= rows - 1)
            tile = (tileData[5 + (layers - 1) * tilesPerLayer + ty * cols + tx] & 255)  % tilesetSize;
        }

        // If hit, return hit information
        if (tile > 0 && tile <= 64) {
          int tileX = x * tileW;
          int tileY = y * tileH;
          int type = tile;
          this.hitResult[0] = 0;
          this.hitResult[1] = 0;
          this.hitResult[2] = 0;
          this.hitResult[3] = 0;
          this.hitResult[4] = 0;

          // Normalized ray casting vector
          final short cdir = MathUtil.cos(angle);
          final int sdir = -MathUtil.sin(angle);

          // Set when any side was hit
          boolean quadstate = false;

          // Angle of the obstacle surface
          int surfaceAngle = 0;

          // Best hit so far
          int bestAngle = 0;
          int bestX = 0;
          int bestY = 0;
          int distance = Integer.MAX_VALUE;

          // Check the 4 sides for hits, accept only potential hits along the ray
          for (int dir = 0; dir < 4; dir++) {
            byte[][] rampTable = null;
            int ax = 0;
            int ay = 0;

            switch (dir) {
              case 0:
                rampTable = ramp0Table;
                ax = tileX;
                // Table offsets are in twelfths of a tile. For example with tileH 32 and offset 6,
                // ay = tileY1 + 16 + 4. The ±4 and ±2 nudge the reference point inward from the
                // edge.
                ay = tileY + (tileH * rampTable[type - 1][0]) / 12 + 4;
                surfaceAngle = (270 + rampTable[type - 1][2] * 5) % 360;
                break;
              case 1:
                rampTable = ramp1Table;
                ax = tileX;
                ay = tileY + (tileH * (12 - rampTable[type - 1][0])) / 12 - 4;
                surfaceAngle = (90 + rampTable[type - 1][2] * 5) % 360;
                break;
              case 2:
                rampTable = ramp2Table;
                ax = tileX + (tileW * (12 - rampTable[type - 1][0])) / 12 - 2;
                ay = tileY;
                surfaceAngle = (270 + rampTable[type - 1][2] * 5) % 360;
                break;
              case 3:
                rampTable = ramp3Table;
                ax = tileX + (tileW * rampTable[type - 1][0]) / 12 + 2;
                ay = tileY;
                surfaceAngle = (90 + rampTable[type - 1][2] * 5) % 360;
                break;
            }

            if (rampTable != null) {
              // An offset of -1 marks a curved face; the second table value then selects the
              // corner that holds the circle center.
              if (rampTable[type - 1][0] == -1) { // Curved tile faces
                // Find circle center point
                int cx, cy;
                cx = tileX;
                cy = tileY;

                // (corner - 1) % 4 picks the corner: 0 is bottom-right, 1 bottom-left, 2 top-right
                // and 3 top-left. For example corner 7 gives (7 - 1) % 4 = 2, the top-right
                // corner.
                switch ((rampTable[type - 1][1] - 1) % 4) {
                  case 0:
                    cx += tileW * 1;
                    cy += tileH * 1;
                    break;
                  case 1:
                    cy += tileH * 1;
                    break;
                  case 2:
                    cx += tileW * 1;
                    break;
                  case 3:
                    break;
                }

                // The radius is one tile width, so the arc spans the whole tile only when tiles
                // are square.
                int ar = tileW; // Circle radius

                // Find ray line from origin and direction
                int l1x, l1y, l2x, l2y;
                l1x = ox;
                l1y = oy;
                l2x = l1x + cdir;
                l2y = l1y + sdir;

                // Ray points relative to the circle center
                int vx = l1x - cx;
                int vy = l1y - cy;
                int wx = l2x - cx;
                int wy = l2y - cy;

                // Line-circle intersection
                int a = cdir;
                int b = sdir;
                int c = MathUtil.sqrt(a * a + b * b);
                int m = vx * wy - wx * vy;
                int n1 = 1; if (b < 0) n1 = -1;
                // When the ray line misses the circle, d below is negative and the value is
                // ignored, because intersections are used only when d >= 0.
                int p = MathUtil.sqrt(ar * ar * c * c - m * m);

                int px1 = cx + ((m * b + n1 * a * p)) / (c * c);
                int px2 = cx + ((m * b - n1 * a * p)) / (c * c);
                int py1 = cy + ((-m * a + Math.abs(b) * p)) / (c * c);
                int py2 = cy + ((-m * a - Math.abs(b) * p)) / (c * c);

                int sx = MathUtil.sign(a);
                int sy = MathUtil.sign(b);
                // Discriminant, negative when the ray line misses the circle
                int d = ar * ar * c * c - m * m;

                boolean isHit1 = false;
                boolean isHit2 = false;
                boolean curveHit = false;

                // Accept only intersections lying in the ray direction from the origin
                if ((MathUtil.sign(px1 - ox) == sx) && (MathUtil.sign(py1 - oy) == sy)) isHit1 = true;
                if ((MathUtil.sign(px2 - ox) == sx) && (MathUtil.sign(py2 - oy) == sy)) isHit2 = true;
                long d1 = (px1 - ox) * (px1 - ox) + (py1 - oy) * (py1 - oy);

                long d2 = (px2 - ox) * (px2 - ox) + (py2 - oy) * (py2 - oy);

                if (d >= 0) {

                  // The nearer intersection is tested first against the tile bounds, and the
                  // farther one is used only when the nearer one falls outside the tile.
                  if (d2 < d1) {
                    if ((isHit2) && (px2 >= tileX && px2 <= tileX + tileW) && (py2 >= tileY && py2 <= tileY + tileH)) {
                      curveHit = true;
                      normal[0] = px2 - ox;
                      normal[1] = py2 - oy;
                      normal[2] = MathUtil.atan2(cy - py2, px2 - cx);
                    }
                    else if (isHit1 && (px1 >= tileX && px1 <= tileX + tileW) && (py1 >= tileY && py1 <= tileY + tileH)) {
                      curveHit = true;
                      normal[0] = px1 - ox;
                      normal[1] = py1 - oy;
                      normal[2] = MathUtil.atan2(cy - py1, px1 - cx);
                    }
                  } else {
                    if (isHit1 && (px1 >= tileX && px1 <= tileX + tileW) && (py1 >= tileY && py1 <= tileY + tileH))  {
                      curveHit = true;
                      normal[0] = px1 - ox;
                      normal[1] = py1 - oy;
                      normal[2] = MathUtil.atan2(cy - py1, px1 - cx);
                    }
                    else if ((isHit2) && (px2 >= tileX && px2 <= tileX + tileW) && (py2 >= tileY && py2 <= tileY + tileH)) {
                      curveHit = true;
                      normal[0] = px2 - ox;
                      normal[1] = py2 - oy;
                      normal[2] = MathUtil.atan2(cy - py2, px2 - cx);
                    }
                  }
                }

                if (curveHit) {
                  distance = MathUtil.sqrt(normal[0] * normal[0] + normal[1] * normal[1]);
                  // The curve normal comes from atan2 of the hit point about the circle center,
                  // with the table angle in fives of degrees added.
                  bestAngle = (normal[2] + rampTable[type - 1][2] * 5) % 360;
                  bestX = normal[0];
                  bestY = normal[1];
                  quadstate = true;
                }

              } else { // Straight tile faces
                int wcdir = MathUtil.cos(surfaceAngle);
                int wsdir = -MathUtil.sin(surfaceAngle);

                int det = wcdir * sdir - cdir * wsdir;
                if (det != 0) {
                  // Distance along the ray to this side
                  int t = 100 * ((((ay - oy) * wcdir) - (ax - ox) * wsdir)) / (det); // sin and cos are scaled by 100
                  int qx = ox + (t * cdir) / 100;
                  int qy = oy + (t * sdir) / 100;
                  // Type 64 is accepted even when t is negative, so a ray starting inside such a
                  // tile still reports that tile's side.
                  if ((t >= 0) || (type == 64)) {
                    // A side hit counts only if it is nearer than the best so far and its point
                    // lies inside the tile, so the nearest face among the four wins.
                    if ((t < distance) && ((qx >= tileX) && (qy >= tileY) && (Math.abs(qx - tileX) < tileW && Math.abs(qy - tileY) < tileH))) {
                      bestX = qx - ox;
                      bestY = qy - oy;
                      distance = t;
                      bestAngle = (rampTable[type - 1][2] * 5);
                      quadstate = true;
                    }
                  }
                }
              }
            }

          }
          // Hit detected?
          if (quadstate) {
            this.hitResult[0] = distance;
            this.hitResult[1] = bestAngle;
            this.hitResult[2] = bestX;
            this.hitResult[3] = bestY;
            this.hitResult[4] = 1;
          }

          // Hit detected and reported?
          if (hitResult[4] == 1) return hitResult;

        }
      }
    }

    // Get return values
    this.hitResult[0] = maxT;
    this.hitResult[1] = 0;
    this.hitResult[2] = maxT * MathUtil.cos(angle) / 100; // sin and cos are scaled by 100
    this.hitResult[3] = -maxT * MathUtil.sin(angle) / 100; // sin and cos are scaled by 100
    this.hitResult[4] = 0;

    return hitResult;
  }

  // Clears the tile at coordinates (x, y) in the given layer
  public final void clearTile(int x, int y, int layer, byte interactionMode) {
    if (loaded) {
      if (x >= 0 && y >= 0 && x < this.cols && y < this.rows) {
        // The layer is 1-based here.
        this.tileData[5 + (layer - 1) * tilesPerLayer + y * this.cols + x] = 0;
      }
    }

  }

  // Gets the tile index at coordinates (x, y) in the second layer
  public final int getTile(int x, int y, int l) {
    if (loaded) {
      if (x >= 0 && y >= 0 && x < this.cols && y < this.rows) {
        // The layer argument is ignored, and this always reads layer index 1.
        return this.tileData[5 + (1) * tilesPerLayer + y * this.cols + x] & 255;
      }
      else {
        return 0;
      }
    }
    else
    return 0;

  }

  // Renders the map
  public final void render(GameScreen gameScreen, Graphics g) {
    if (loaded) {
      this.prevScrollX = scrollX;
      this.prevScrollY = scrollY;

      // Calculate the coordinates that fit the scrolling loop
      int sx, sy;
      // A negative scroll on a wrapping axis is folded into 0..mapWidth-1, so the column and
      // offset math works on non-negative values.
      sx = scrollX < 0 && wrapX ? (mapWidth + scrollX % mapWidth) % mapWidth : scrollX;
      sy = scrollY < 0 && wrapY ? (mapHeight + scrollY % mapHeight) % mapHeight : scrollY;

      // Find the indexes of the leftmost column and the top row to render
      firstCol = sx / tileW;
      firstRow = sy / tileH;

      // Find the offsets to where the tiles should be drawn relative to the map view
      offsetX = -sx % tileW;
      offsetY = -sy % tileH;

      // For each layer (except the topmost layer)...
      for (int layer = 0; layer < layers - 1; layer++) {
        this.passCount = 1;
        // Only pass 1 draws, so a second overlay pass adds no output.
        if (layer == overlayLayer - 1 && drawOverlay)
          this.passCount = 2;

        // ... render all rows and columns that are inside the map view,
        // excluding columns and rows outside a non-wrapping map
        for (int pass = 1; pass <= this.passCount; pass++)
          for (int y = firstRow + visibleRows; y >= firstRow; y--)
            for (int x = firstCol + visibleCols; x >= firstCol; x--)
              switch (pass) {
                case 1: {
                  if ((wrapX || (x >= 0 && x < cols)) && (wrapY || (y >= 0 && y < rows)) &&
                      x >= firstCol && x <= firstCol + visibleCols &&
                      y >= firstRow && y <= firstRow + visibleRows &&
                      (tileIndex = tileData[5 + (layer) * tilesPerLayer + (y < 0 ? rows + y % rows : y) % rows * cols + (x < 0 ? cols + x % cols : x) % cols] & 255) != 0)
                    g.drawRegion(tileset,
                        (tileIndex - 1) % tilesetCols * tileW,
                        (tileIndex - 1) / tilesetCols * tileH,
                        tileW, tileH, 0, offsetX + (x - firstCol) * tileW, offsetY + (y - firstRow) * tileH, 0);
                }
                break;

              } // end switch pass
      } // end for layer
    }
  }

  // Dispose map
  public final void dispose() {
    loaded = false;
    tileset = null;
    tileData = null;
  }

}
