/*
 * Loads a level's tile map and three sprite planes, draws them back to front with parallax, and
 * answers tile and ground-height queries for collision. The constructor loads the plane sheets,
 * then initLayout reads the map grid, puts the spawn and trigger lists into Simulator, and sizes
 * the viewports. Each advance call bumps frameTick and moves the background planes vertically
 * according to the player's height. paint then fills the backdrop, draws the third and second
 * planes, and finally the animated main map. The nine-int viewport arrays carry scroll, clip and
 * size state between these calls, and tileValue, tileCategory and resolveMove read the same layers
 * that drawing animates in place.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMapRenderer {

   /**
    * Indexes into each nine-int viewport array: scroll origin, camera offset, current vertical
    * scroll, parallax speed, clip end, visible column count, row count, and the layer's column and
    * row counts.
    */
   private static byte ORIGIN = 0;
   private static byte OFFSET = 1;
   private static byte SCROLL = 2;
   private static byte SPEED = 3;
   private static byte END = 4;
   private static byte COUNT = 5;
   private static byte ROWS = 6;
   private static byte TILE_COLS = 7;
   private static byte TILE_ROWS = 8;
   /**
    * Sprite sheet names for the first, second and third planes, one row per level, indexed by
    * Simulator.level; the twelve rows cover levels 0 to 11.
    */
   public static String[][] planeFiles = {{"plano1_Forrest.mbi","plano2_Forrest","plano3_Forrest"}
                                          ,{"plano1_Forrest.mbi","plano2_Forrest","plano3_Forrest"},
                                          {"plano1_Forrest.mbi","plano2_Forrest","plano3_Forrest"},
                                          {"plano1_Forrest.mbi","plano2_Forrest","plano3_Forrest"},
                                          {"plano1_Temple.mbi","plano2_Temple","plano3_Temple"},
                                          {"plano1_Temple.mbi","plano2_Temple","plano3_Temple"},
                                          {"plano1_Temple.mbi","plano2_Temple","plano3_Temple"},
                                          {"plano1_Temple.mbi","plano2_Temple","plano3_Temple"},
                                          {"plano1_SkyTemple.mbi","plano2_SkyTemple","plano3_SkyTemple"}
                                          ,{"plano1_SkyTemple.mbi","plano2_SkyTemple","plano3_SkyTemple"},
                                          {"plano1_SkyTemple.mbi","plano2_SkyTemple","plano3_SkyTemple"},
                                          {"plano1_SkyTemple.mbi","plano2_SkyTemple","plano3_SkyTemple"}}; 
   /**
    * Map resource per level; the length of a level's row sets how many layers loadLayers builds,
    * and the first entry also supplies the spawn and trigger lists.
    */
   public static String[][] mapFiles = {{"/f1.bin"},{"/f2.bin"},{"/f3.bin"},{"/f5.bin"},{"/t2.bin"},{"/t5.bin"},{"/t3.bin"},{"/t4.bin"},{"/s1.bin"},{"/s5.bin"},{"/s3.bin"},{"/s4.bin"}};				       	
   /**
    * Tile size in pixels, taken from the first plane's frame size in initLayout; being static, it
    * holds whatever the most recently initialised renderer set.
    */
   public static int tileWidth;
   public static int tileHeight;
   public int halfTileWidth;
   public int halfTileHeight;
   /**
    * Whole map size in pixels: column or row count times the tile size.
    */
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   private Simulator gameState;
   public int frameTick;
   public int mapColumns;
   public int mapRows;
   private SpriteSheet firstPlane;
   private SpriteSheet secondPlane;
   private SpriteSheet thirdPlane;
   /**
    * Top pixel of the last map row, (mapRows - 1) * tileHeight, and the zero point of the vertical
    * parallax.
    */
   public int bottomY;
   /**
    * First plane's frame count; map values at or above it are drawn mirrored, as the value minus
    * this count.
    */
   private int paletteOffset;
   /**
    * Map grids as [layer][row][column], each value one less than stored in the file, so a stored 0
    * reads as -1, the empty cell.
    */
   public byte[][][] layers;
   /**
    * Per level, the layer indexes used for successive horizontal slots of TILE_COLS columns; each
    * holds the single index 0, so every slot uses layer 0.
    */
   private byte[][] tileIndexes = {{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
   /**
    * Main map viewport; it is created in loadLayers, so it stays null until initLayout runs.
    */
   private int[] viewport;
       
   /**
    * One-cell background grid, so the third plane draws frame 0 repeated across the screen in a
    * single row.
    */
   private byte[][] thirdLayer = {
       {0}
   };
   private byte[][][] thirdLayers = {
       thirdLayer
   };
   private byte[] thirdTileIndexes = {0};
   private int[] thirdViewport;
   /**
    * Same one-cell layout for the second plane.
    */
   private byte[][] secondLayer = {
       {0}
   };
   private byte[][][] secondLayers = 
   {
       secondLayer
   };
   private byte[] secondTileIndexes = {0};
   private int[] secondViewport;
   {
           // Runs before the constructor body, after the fields above are set. SPEED is the
           // vertical parallax span in pixels: 20 for the third plane and 100 for the second.
           // TILE_COLS and TILE_ROWS both come out as 1 from the one-cell grids.
           thirdViewport = new int[]{
           0, 0, 0, 10 * 2, 0, 0, 0, thirdLayers[0][0].length, thirdLayers[0].length
       };
           secondViewport = new int[]{
           0, 0, 0, 10 * 10, 0, 0, 0, secondLayers[0][0].length, secondLayers[0].length
       };
   }
   

    /**
     * loadPlanes must run before initLayout, which reads the sheets' frame sizes; any exception
     * reaching this catch is passed on unchanged.
     */
    public TileMapRenderer (Simulator game) throws Exception {
        try{
        gameState = game;
        loadPlanes(Simulator.level);
         initLayout();
        }
        catch(Exception ex){
            throw ex;
        }
        
   }
    /**
     * Sheets are chosen by Simulator.level and only created while still null. A load error is
     * printed rather than thrown, which leaves the sheets after the failing one, and
     * paletteOffset, unset.
     */
    private void loadPlanes(int fase){
        try{
            if(firstPlane==null)
            firstPlane = new SpriteSheet(planeFiles[Simulator.level][0]);
            if(secondPlane==null)
            secondPlane = new SpriteSheet(planeFiles[Simulator.level][1]);
            if(thirdPlane==null)
            thirdPlane = new SpriteSheet(planeFiles[Simulator.level][2]);
            paletteOffset = firstPlane.getFrameCount();
        }catch(Exception e) {
            System.out.println("Error al cargar Scroller "+e);
        }
    }
    /**
     * Reads one map resource: two shorts for the column and row counts, then one byte per cell,
     * row by row. With tipo 0 it returns that grid. Otherwise it skips the grid, reads point
     * groups into Simulator and returns null. Errors are printed, and whatever was read so far is
     * returned.
     */
    private static byte[][] loadLayer(String layerMapFile,int tipo,int images){
       DataInputStream stream = null;
       short numberOfTileColumns = 0;
       short numberOfTileRows = 0;
       byte[][] layerMap = null;
       int tiles =0;
        try {
            // getClass() of a String is String.class, so the leading slash in the file name makes
            // the lookup absolute from the resource root.
            stream = new DataInputStream(layerMapFile.getClass().getResourceAsStream(layerMapFile));
            numberOfTileColumns = stream.readShort();
            numberOfTileRows = stream.readShort();
            if(tipo==0){
            // Rows come first, layerMap[row][column], matching the file's row-major order.
            layerMap = new byte[numberOfTileRows][numberOfTileColumns];
            for(int i = 0; i < numberOfTileRows; i++){
                for(int j = 0; j < numberOfTileColumns; j++){
                    layerMap[i][j] = stream.readByte();
                }
            }
        }else{
            // Skips the grid bytes, rows times columns, to reach the point data stored behind
            // them.
            stream.skipBytes((numberOfTileRows)*numberOfTileColumns);
            // Trigger data sits after another block: a count n followed by 16 + n * 4 bytes, so n
            // = 3 skips 28 bytes.
            if(tipo==2)
                stream.skipBytes(16+(stream.readShort()*4));
            // This total point count sizes the arrays, so the per-group counts read below must add
            // up to no more than it, since j runs across all groups.
            tiles = stream.readShort();
            short[] x = new short[tiles];
            short[] y = new short[tiles];
            short[] tipo2 = new short[tiles];
            short[] estado = new short[tiles];
            short[] nro = new short[tiles];
            int j=0;
            // Each of the images groups starts with its own count, then that many x, y short
            // pairs. The group number becomes the kind, the state starts at 2 and the tile id at
            // 0. For example, counts 2 and 1 fill slots 0 and 1 with kind 0 and slot 2 with kind
            // 1.
            for(int i = 0; i < images; i++){
                tiles = stream.readShort();
                for(int k = 0;k<tiles;k++){
                    x[j] = stream.readShort();
                    y[j] = stream.readShort();
                    tipo2[j] = (short)i;
                    estado[j] = 2;
                    nro[j] = 0;
                    j++;
                }
            }
           
            // tipo 1 replaces the spawn arrays and tipo 2 the trigger arrays; whole arrays are
            // swapped in, not merged with earlier lists.
            switch(tipo){
                case 1:
                    Simulator.spawnXs =x;
                    Simulator.spawnYs = y;
                    Simulator.spawnKinds = tipo2;
                    Simulator.spawnStates = estado;
                    Simulator.spawnTileIds = nro;
                    break;
                case 2:
                    Simulator.triggerXs =x;
                    Simulator.triggerYs = y;
                    Simulator.triggerKinds = tipo2;
                    Simulator.triggerStates = estado;
                    Simulator.triggerTileIds = nro;
                    break;
            }
        }
            stream.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return layerMap;
    }
   
    /**
     * Builds the layers, then derives every size from them and from the sheets, so loadPlanes must
     * already have run.
     */
    public final void initLayout () {
        loadLayers();
        // Columns needed to cover the screen: one more than fit whole, or two more when the width
        // leaves a remainder, to cover the partly shown columns at both edges while scrolling. For
        // example, width 176 with 24-pixel tiles gives 7 + 2 = 9.
        viewport[COUNT] = GameCanvas.width / firstPlane.getWidth()
                + (GameCanvas.width % firstPlane.getWidth() > 0 ? 2 : 1);
       viewport[ROWS] = layers[0].length;
       secondViewport[COUNT] = (GameCanvas.width / secondPlane.getWidth())
               + (GameCanvas.width % secondPlane.getWidth() > 0 ? 2 : 1);
       secondViewport[ROWS] = secondLayers[0].length;
       thirdViewport[COUNT] = (GameCanvas.width / thirdPlane.getWidth())
               + (GameCanvas.width % thirdPlane.getWidth() > 0 ? 2 : 1);
       thirdViewport[ROWS] = thirdLayers[0].length;
       
       
       mapColumns = layers[0][0].length;
       mapRows = layers[0].length;
       tileWidth = firstPlane.getWidth();
       tileHeight = firstPlane.getHeight();
       mapPixelWidth = mapColumns * tileWidth;
       mapPixelHeight = mapRows * tileHeight;
       halfTileWidth = tileWidth / 2;
       halfTileHeight = tileHeight / 2;
       // With 10 rows of 24 pixels this is 216.
       bottomY = (mapRows - 1) * tileHeight;

       // Anchors each background plane so its bottom edge lands half a tile below bottomY: ORIGIN
       // = bottomY + halfTileHeight - plane height, for example 216 + 12 - 80 = 148.
       setScrollOffsets(secondPlane.getHeight(), bottomY + halfTileHeight, secondPlane.getHeight(),secondViewport);
       setScrollOffsets(thirdPlane.getHeight(), bottomY + halfTileHeight, thirdPlane.getHeight(),thirdViewport);
   }
   /**
    * For Simulator.difficulty 0, turns every 17 into 14 in all layers; the values are already
    * decremented at this point. Every layer must be the size of layer 0, because the loop bounds
    * come from layers[0].
    */
   public final void remapTiles () {
       if (Simulator.difficulty == 0) {
           for (int i = 0; i < layers.length; i++) {
               for (int j = 0; j < layers[0].length; j++) {
                   for (int k = 0; k < layers[0][0].length; k++) {
                       if (layers[i][j][k] == 17) {
                           layers[i][j][k] = 14;
                       }
                   }
               }
           }

       }
   }
   /**
    * Fills layers from the level's map files, then rereads the first file twice: once for 8 spawn
    * groups and once for 13 trigger groups.
    */
   public final void loadLayers(){
       layers = new byte[mapFiles[Simulator.level].length][][];
        for(int j = 0;j<mapFiles[Simulator.level].length;j++)
            layers[j] = loadLayer(mapFiles[Simulator.level][j],0,0);
        loadLayer(mapFiles[Simulator.level][0],1,8);
        loadLayer(mapFiles[Simulator.level][0],2,13);
        // Shifts stored values down by one, so a file 0 becomes -1, which drawLayer skips; a
        // stored -128 wraps to 127 in the byte.
        for (int i = 0; i < layers.length; i++) {
       decrementTiles(layers[i]);
   }
        // The main viewport keeps ORIGIN, SCROLL and SPEED at 0, so the map itself gets no
        // vertical parallax.
        viewport = new int[9];
        for(int i = 0;i<viewport.length;i++){
            viewport[i] = 0;
        }
        viewport[TILE_COLS] = layers[0][0].length;
        viewport[TILE_ROWS] = layers[0].length;
   }
   /**
    * Walks column by column using map[0].length for every row, so the grid must be rectangular.
    */
   private void decrementTiles (byte[][] map) {
       for (int c = 0; c < map[0].length; c++) {
           for (int r = 0; r < map.length; r++) {
               map[r][c]--;
           }
       }
   }

   /**
    * Frees the three sheets and drops every map and viewport array. After this the renderer cannot
    * be drawn, advanced or queried, because those paths read the nulled fields.
    */
   protected final void release () {
       firstPlane.release();
       firstPlane = null;
       secondPlane.release();
       secondPlane = null;
       thirdPlane.release();
       thirdPlane = null;
       tileIndexes = null;
       layers = null;
       viewport = null;
       secondLayer = null;
       secondLayers = null;
       secondViewport = null;
       thirdLayer = null;
       thirdLayers = null;
       thirdViewport = null;
   }

   /**
    * Sets a background plane's starting vertical position to origin minus offset and starts SCROLL
    * there, before any parallax shift.
    */
   private void setScrollOffsets (int speed, int origin, int offset, int[] viewport) {
       viewport[ORIGIN] = origin - offset;
       viewport[SCROLL] = viewport[ORIGIN];
   }

   /**
    * Finds the horizontal slot of x, each TILE_COLS columns wide, and returns that slot's layer
    * index for the current level, taking the slot modulo the level's index count. For example, x =
    * 1300 with 24-pixel tiles and 50 columns gives column 54, slot 1, and 1 mod 1 = 0.
    */
   public final int tileAt (int x, int y) {
       int tileCol = x / tileWidth;
       int tileSlot = tileCol / viewport[TILE_COLS];
       int count = tileIndexes[Simulator.level].length;
       return tileIndexes[Simulator.level][tileSlot - count * (tileSlot / count)];
   }

   /**
    * Pixel offset of x within its tile, not a column index; a negative x gives a negative or zero
    * remainder.
    */
   public final int tileColumn (int x) {
       return x % tileWidth;
   }

   public final int tileRow (int y) {
       return y % tileHeight;
   }

   /**
    * Centre of the tile containing x: with 24-pixel tiles, x = 50 has offset 2, so the result is
    * 50 + 12 - 2 = 60, which is 48 + 12.
    */
   public final int centerX (int x) {
       return x + (halfTileWidth - tileColumn(x));
   }

   public final int centerY (int y) {
       return y + (halfTileHeight - tileRow(y));
   }

   /**
    * Converts pixels to tile coordinates, then splits the column into a slot and a column within
    * that slot, cycling the slots over the layers. Out-of-range rows and columns come back as
    * negative markers that tileCategory handles.
    */
   public final int tileValue (int x, int y) {
       x /= tileWidth;
       y /= tileHeight;
       int column = x % viewport[TILE_COLS];
       int slot = x / viewport[TILE_COLS];
       // wrap the slot around the available layers
       int layer = slot - layers.length * (slot / layers.length);

       // Integer division truncates toward zero, so only y <= -tileHeight reaches -2; pixels just
       // above the top still read row 0.
       if (y < 0)
           return -2;
       // -3 marks rows below the bottom row, and tileCategory maps it to 6.
       if (y >= layers[layer].length)
           return -3;
       if (column < 0)
           return -4;
       if (column > layers[layer][y].length)
           return -3;
       return layers[layer][y][column];
   }

   /**
    * Solid means tileCategory returned -1: unlisted values and the -2 above-map marker count as
    * solid, while -3, -4 and -5 do not.
    */
   public final boolean isSolid (int x) {
       if ((tileCategory(x)) == -1)
           return true;
       return false;
   }

   /**
    * Returns the next frame of an animated tile, or the tile unchanged when it is not animated or
    * the tick does not match. frameTick % 1 is always 0, so those tiles step on every call.
    */
   private int animateTile (int x) {
       if (Simulator.difficulty == 0) {
           switch (x) {
           case 10:
               if (frameTick % 1 == 0)
                   return 11;
               break;
           case 11:
               if (frameTick % 1 == 0)
                   return 12;
               break;
           case 12:
               if (frameTick % 1 == 0)
                   return 10;
               break;

           // 15 steps to 16 and 16 steps to 17 every fourth tick; 17 has no case here, so the
           // sequence stops on it.
           case 15:
               if ((frameTick % 4) == 0)
                   return 16;
               break;
           case 16:
               if (frameTick % 4 == 0)
                   return 17;
               break;
           case 18:
               if ((frameTick % 1) == 0)
                   return 19;
               break;
           case 19:
               if ((frameTick % 1) == 0)
                   return 20;
               break;
           case 20:
               if ((frameTick % 1) == 0)
                   return 18;
               break;
           }
       } else if (Simulator.difficulty == 1) {
           switch (x) {
           case 16:
               if (frameTick % 5 == 0)
                   return 17;
               break;
           case 17:
               if (frameTick % 5 == 0)
                   return 16;
               break;
           case 18:
               if ((frameTick % 5) == 0)
                   return 19;
               break;
           case 19:
               if ((frameTick % 5) == 0)
                   return 18;
               break;
           // 21 turns into 22 on ticks divisible by 3, and 22 into 20 on ticks divisible by 20; 20
           // is not animated here, so this runs only once.
           case 21:
               if (frameTick % 3 == 0)
                   return 22;
               break;
           case 22:
               if (frameTick % 20 == 0)
                   return 20;
               break;
           }

       } else {
           switch (x) {
           case 14:
               if ((frameTick % 5) == 0)
                   return 15;
               break;
           case 15:
               if ((frameTick % 5) == 0)
                   return 16;
               break;
           // The last step returns -1, the empty value. Once drawLayer writes it back, the tile is
           // no longer drawn, and tileCategory's default makes it solid.
           case 16:
               if ((frameTick % 5) == 0)
                   return -1;
               break;
           }
       }
       return x;

   }

   /**
    * Maps a tile value to a category code, with one table per Simulator.difficulty. The tileValue
    * markers are handled the same way in all three tables: -5 and -4 pass through, -3 becomes 6
    * and -2 becomes -1. Any value not listed falls to -1, which isSolid reads as solid.
    */
   public final int tileCategory (int x) {
       if (Simulator.difficulty == 0) {
           switch (x) {
           case -5:
               return -5;
           case -4:
               return -4;
           case -3:
               return 6;
           case -2:
               return -1;
           case 1:
           case 5:
           case 8:
           case 14:
           case 15:
           case 16:
           case 21:
           case 23:
           case 27:
               return 6;
           case 0:
               return 5;
           case 3:
           case 6:
           case 9:
           case 13:
           case 18:
           case 19:
           case 20:
           case 25:
           case 28:
               return 0;
           case 10:
           case 11:
           case 12:
               return 9;
           case 22:
               return 4;
           default:
               return -1;
           }
       } else if (Simulator.difficulty == 1) {
           switch (x) {
           case -5:
               return -5;
           case -4:
               return -4;
           case -3:
               return 6;
           case -2:
               return -1;
           case 5:
           case 7:
           case 8:
           case 9:
           case 12:
           case 13:
           case 15:
           case 20:
           case 30:
           case 32:
               return 6;
           case 1:
               return 5;
           case 2:
           case 3:
           case 10:
           case 11:
           case 16:
           case 17:
           case 27:
           case 28:
               return 0;
           case 18:
           case 19:
               return 9;
           case 26:
               return 4;
           default:
               return -1;
           }

       } else {
           switch (x) {
           case -5:
               return -5;
           case -4:
               return -4;
           case -3:
               return 6;
           case -2:
               return -1;
           case 1:
           case 5:
               return 5;
           case 6:
           case 7:
           case 13:
               return 6;
           case 12:
               return 9;
           case 3:
           case 4:
           case 9:
           case 10:
           case 11:
           case 20:
           case 21:
               return 0;
           case 18:
           case 22:
               return 4;
           default:
               return -1;
           }
       }

   }

   /**
    * Returns the ground y under the point x, y, and a solid tile returns y unchanged. Otherwise
    * startY and endY give the surface height, measured from the tile top, at the tile's left and
    * right edges. Both default to half a tile unless the tile overrides them, and the result
    * interpolates between them by x's offset within the tile.
    */
   public final int resolveMove (int x, int y) {
       int tile = tileValue(x, y);
       if (isSolid(tile))
           return y;    // such tiles return an unchanged Y coordinate
       int startY = halfTileHeight;
       int endY = halfTileHeight;
       int width = tileWidth;
       if (Simulator.difficulty == 0) {
           switch (tile) {
           case 8:
               endY = 5;
               startY = 5;
               break;
           }
       } else if (Simulator.difficulty == 1) {
           switch (tile) {

           // Slope from tileHeight at the left edge to 10 at the right edge.
           case 4:
               endY = 10;
               startY = tileHeight;
               break;
           case 5:
           case 12:
           case 30:
               endY = 10;
               startY = 10;
               break;
           case 7:
           case 15:
           case 32:
               endY = 0;
               startY = 0;
               break;
           case 8:
               endY = 15;
               startY = 15;
               break;
           case 13:
               endY = 8;
               startY = 8;
               break;
           case 16:
           case 17:
               startY = halfTileHeight + 5;
               endY = halfTileHeight + 5;
               break;
           case 20:
               endY = 0;
               startY = 0;
               break;
           // The opposite slope, from 10 at the left edge to tileHeight at the right edge.
           case 29:
               endY = tileHeight;
               startY = 10;
               break;
           default:
               // no other immediate action 
           }
       } else {
           switch (tile) {
           case 1:
           case 6:
           case 7:
           case 9:
           case 18:
               endY = 0;
               startY = 0;
               break;
           case 5:
           case 13:
           case 22:
               startY = tileHeight - 10;
               endY = tileHeight - 10;
               break;
           case 10:
           case 11:
               endY = halfTileHeight;
               startY = halfTileHeight;
               break;
           default:
               // no other immediate action 
           }
       }
       // interpolate the height across the tile from startY to endY
       int denominator = width - 0;
       int numerator = endY - startY;
       // Integer slope across the tile. For case 4 with 24-pixel tiles at offset 12: (10 - 24) *
       // 12 / 24 = -7, plus 24 gives 17, so y = 100 returns 96 + 17 = 113. The division truncates
       // toward zero.
       int slopeY = numerator * tileColumn(x) / denominator;
       slopeY += startY;
       // adjust y back to the top of the tile and add the slope adjustment
       int result = y - tileRow(y) + slopeY;
       return result;
   }

   /**
    * Moves a plane vertically by SPEED times the player's height above bottomY, as a fraction of
    * bottomY: at bottomY the shift is 0, and at y = 0 it is the full SPEED. For example, bottomY
    * 216, SPEED 100 and player y 108 give 50. A one-row map makes bottomY 0, and the division
    * throws.
    */
   private void updateParallax (int[] viewport, int ref, int whole) {
       int scrollOrigin = viewport[ORIGIN];
       int parallaxShift = (bottomY - gameState.player.y) * viewport[SPEED]
               / (bottomY - 0);
       viewport[SCROLL] = scrollOrigin + parallaxShift;
   }

   /**
    * Sets the lower clip lines read by drawLayer: the third plane stops at the second plane's
    * scroll line, the second at bottomY, and the main map at the bottom of its rows.
    */
   private void resetLayerBounds () {
       thirdViewport[END] = secondViewport[SCROLL];
       secondViewport[END] = bottomY;
       viewport[END] = viewport[SCROLL] + layers[0].length * tileHeight;
        updateParallax(secondViewport, secondLayers[0].length * secondPlane.getHeight(), bottomY);
        updateParallax(thirdViewport, thirdLayers[0].length * thirdPlane.getHeight(), secondViewport[SCROLL]);
       // Set again after the parallax update, so the third plane's clip follows the second plane's
       // new SCROLL in this same frame.
       thirdViewport[END] = secondViewport[SCROLL];
       secondViewport[END] = bottomY;
       viewport[END] = viewport[SCROLL] + layers[0].length * tileHeight;
   }
   /**
    * frameTick runs from 1 to 5000 and then wraps to 1, which keeps the modulo tests in
    * animateTile cycling. Each call also repositions the background planes from the player's
    * current y.
    */
   public final void advance () {
       if (++frameTick > 5000)
           frameTick = 1;
       resetLayerBounds();
   }

   /**
    * Draws one plane as columns of tiles starting at cameraX, stepping across slots of TILE_COLS
    * columns, with each slot's layer taken from tileIndexes. When animate is set, each visited
    * cell is advanced by animateTile and written back, so only cells that are reached while
    * drawing change. Errors are printed, not thrown.
    */
   private void drawLayer (Graphics g, SpriteSheet plane,byte[][][] layers,int[] viewport,int cameraX,byte[] tileIndexes, boolean animate) {
       try{
       viewport[OFFSET] = cameraX;
       // get the tile width and height
       int width = plane.getWidth();
       int height = plane.getHeight();
       // get the first tile column and the tile row to draw
       int firstTile = viewport[OFFSET] / width;
       int tileCol = firstTile % viewport[TILE_COLS];
       int tileSlot = firstTile / viewport[TILE_COLS];
       tileSlot %= tileIndexes.length;
       int tileRow = 0;
       int tileX = 0;
       int paletteBase = paletteOffset;

       // loop through and draw the tile slots
       while (tileX < width * viewport[COUNT]) {
           // Shifts every column left by the camera's sub-tile offset; with cameraX 1300 and
           // 24-pixel tiles, the first column starts at -4.
           int drawX = tileX - viewport[OFFSET] % width;
           if (drawX > GameCanvas.width) break;  
           // Past the slot's last column, drawing continues at column 0 of the next slot, wrapping
           // to slot 0. For the one-column background grids this happens every column, so frame 0
           // repeats across the screen.
           if (tileCol >= viewport[TILE_COLS]) {
               tileCol = 0;
               ++tileSlot;                       
               if (tileSlot >= tileIndexes.length) tileSlot = 0;
           } else if (tileCol < 0) {               
               --tileSlot;                        
               if (tileSlot < 0) tileSlot = layers.length - 1;
           }
           tileRow = 0;
           int tileY = 0;
           // Rows run top to bottom, and tileY advances even for empty cells, so every row keeps
           // its place.
           while (tileRow < viewport[ROWS]) {
               if (animate) { 
                   // Written back into the shared grid, which is the same grid tileValue and
                   // resolveMove read.
                   byte tile = (byte) animateTile(layers[tileIndexes[tileSlot]][tileRow][tileCol]);
                   layers[tileIndexes[tileSlot]][tileRow][tileCol] = tile;
               }
               int tile;
               if ((tile = layers[tileIndexes[tileSlot]][tileRow][tileCol]) != -1) {
                   paletteBase =0;
                    int transform = 0;
                   // tiles past the plane's frame count are drawn from the start again with a transform flag
                   if (tile >= paletteOffset) { 
                       paletteBase = paletteOffset;
                       transform = DirectGraphics.FLIP_HORIZONTAL;
                   }

                    // With 30 frames, value 33 draws frame 3 flipped, while value 12 draws frame
                    // 12 unflipped. The threshold is the first plane's count for every plane.
                    tile -= paletteBase;
                    // Screen y: the row top plus the plane's vertical scroll, minus the camera's
                    // y.
                    int drawY = (tileY + viewport[SCROLL] - Simulator.cameraY);
                    // opt: skip out if we've gone as far as we can
                    if (drawY > GameCanvas.height) break;
                    // Draws only when the tile overlaps the screen horizontally, its bottom is
                    // below the screen top, and its world top lies above the plane's END plus one
                    // tile height.
                    if ((drawX + width > 0)
                            && (drawX < GameCanvas.width)
                            && ((drawY + height) > 0)
                            && (drawY+Simulator.cameraY < viewport[END]+height)) {
                        plane.drawFrame(g, tile, drawX, drawY, 0, transform);
                    }
                }
               tileY += height;
               ++tileRow;
           }
           tileX += width;
           ++tileCol;
       }
       }
       catch(Exception e){
            System.out.println("Erro en el paint scroll generico "+e);
            e.printStackTrace();
       }
   }

    /**
     * Draws the main map at the full camera x with animation on, using the current level's layer
     * indexes.
     */
    public final void drawFirstPlane (Graphics g) {
        try{
            drawLayer( g,  firstPlane, layers,viewport, Simulator.cameraX, tileIndexes[Simulator.level], true);
        }catch(Exception e){
            System.out.println("error en el firstPlane paint "+e);
        }
   }
    
    /**
     * Clears to black, fills the backdrop according to Simulator.difficulty, then draws back to
     * front. While the player is not flashing, it draws the third plane at a quarter and the
     * second at half camera speed; otherwise it draws a noise backdrop with only the second plane.
     * The main map is always drawn last, on top.
     */
    public final void paint (Graphics g) {
        try{
            g.setColor(0x0);
            g.fillRect(0, 0,GameCanvas.width,GameCanvas.height);
            //paintba fondo
            if(!gameState.player.flashing){
               if(Simulator.difficulty == 0)
                 MenuScreen.drawGradientBands(g, 0, 0, GameCanvas.width, GameCanvas.height, 10, 10, 10, 10, 120,255,255);
                else if(Simulator.difficulty == 1){
                    MenuScreen.drawGradientBands(g, 0, 0, GameCanvas.width, GameCanvas.height, 10, 20, 5, -5, 161,138,221);
              }else if (Simulator.difficulty == 2){  
                  MenuScreen.drawGradientRange(g,0,0,GameCanvas.width,GameCanvas.height,10,246,220,242,220,99,250);
              }
            //tercer plano
            drawLayer( g,  thirdPlane,  thirdLayers,thirdViewport, Simulator.cameraX/4,thirdTileIndexes, false);
             //paintea segundo plano
            drawLayer( g,  secondPlane,  secondLayers,secondViewport, Simulator.cameraX/2,secondTileIndexes, false);

            
        }else{
            if(Simulator.difficulty == 0)
                MenuScreen.drawNoiseBackground(g,170,240,255,30,10,0);
                else if(Simulator.difficulty == 1)
                    MenuScreen.drawNoiseBackground(g,161,138,221,20,5,-5);
                else if (Simulator.difficulty ==2)
                    MenuScreen.drawNoiseBackground(g,246,220,242,5,30,5);               
                drawLayer( g,  secondPlane,  secondLayers,secondViewport, Simulator.cameraX/2,secondTileIndexes, false);
             }
            drawFirstPlane(g);
        }catch(Exception e){
            System.out.println("error en el paint scroll "+e);
            e.printStackTrace();
        }
    }
}
