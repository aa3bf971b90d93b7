/*
 * Decodes an image from stream bytes and, in the tiled constructors, cuts it into equal tiles
 * numbered row by row from the top left. drawTile clips to one tile-sized area and shifts the
 * whole image so that the chosen tile lands at x, y.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheet
{
  public Image image;
  private boolean tiled;
  private int tileWidth;
  private int tileHeight;
  private short[] tileXs; // 各块的x偏移
  private short[] tileYs; // 各块的y偏移

  private void computeTileOffsets()
  {
    // Partial tiles at the edges are dropped: a 100x40 image with 32x16 tiles gives 3 columns, 2
    // rows and tiles 0 to 5, and tile 4 starts at (32,16).
    int columns = image.getWidth() / tileWidth;
    int rows = image.getHeight() / tileHeight;
    tileXs = new short[columns * rows];
    tileYs = new short[columns * rows];
    int index = 0;
    for (int y = 0; y < rows; y++)
    for (int x = 0; x < columns; x++)
    {
      tileXs[index] = (short)(x * tileWidth);
      tileYs[index] = (short)(y * tileHeight);
      index++;
    }
  }

  public TileSheet(DataInputStream s, int len)
  {
    image = loadImage(s, len);
  }

  public TileSheet(DataInputStream s, int len,
    int tileWidth, int tileHeight)
  {
    tiled = true;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    image = loadImage(s, len);
    computeTileOffsets();
  }

  public TileSheet(DataInputStream s, int len, int frameCount)
  { // 单行，frameCount块
    tiled = true;
    image = loadImage(s, len);
    tileWidth = image.getWidth() / frameCount;
    tileHeight = image.getHeight();
    computeTileOffsets();
  }

  private static Image loadImage(DataInputStream s, int len)
  {
    int read = 0;
    try
    {
      // A positive len reads exactly that many bytes; otherwise reading runs to the end of the
      // stream. Both use the shared GameUtil.readBuffer, and after an exception is printed
      // createImage still runs on the buffer.
      if (len > 0) s.readFully(GameUtil.readBuffer, 0, read = len);
      else while ((len = s.read(GameUtil.readBuffer, read, GameUtil.readBuffer.length - read)) > 0) read += len;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return Image.createImage(GameUtil.readBuffer, 0, read);
  }

  public final int getWidth()
  {
    if (tiled) return tileWidth;
    return image.getWidth();
  }

  public final int getHeight()
  {
    if (tiled) return tileHeight;
    return image.getHeight();
  }

  public final void drawAt(Graphics g, int x, int y)
  {
    g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
    g.drawImage(image, x, y, 0);
  }

  public final void drawTile(Graphics g, int tile, int x, int y)
  {
    g.setClip(x, y, tileWidth, tileHeight);
    // E.g. tile 4 at (32,16) drawn at (10,10) places the image at (-22,-6), so the clip shows only
    // that tile.
    g.drawImage(image, x - tileXs[tile], y - tileYs[tile], 0);
  }
}
