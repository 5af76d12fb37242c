// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game
// calls, drawn with plain MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
  // The manipulation that mirrors an image left to right:
  public static final int FLIP_HORIZONTAL = 8192;

  private final Graphics g;

  DirectGraphics(Graphics g)
  {
    this.g = g;
  }

  public void drawImage(Image image, int x, int y, int anchor, int manipulation)
  {
    // Only this exact value flips; any other, even combined with a rotation, draws unchanged,
    // unlike Nokia's, which also rotates and flips vertically.
    if (manipulation == FLIP_HORIZONTAL)
    {
      g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y,
          anchor);
    }
    else
    {
      g.drawImage(image, x, y, anchor);
    }
  }

  /**
   * Fills the polygon with argbColor blended over what is drawn by its alpha byte, one row at a
   * time; a pixel is inside when its centre lies between an odd number of edges to its left.
   */
  public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
      int argbColor)
  {
    int top = Integer.MAX_VALUE;
    int bottom = Integer.MIN_VALUE;
    for (int i = 0; i < nPoints; i++)
    {
      top = Math.min(top, yPoints[yOffset + i]);
      bottom = Math.max(bottom, yPoints[yOffset + i]);
    }
    int[] crossings = new int[nPoints];
    for (int y = top; y < bottom; y++)
    {
      int count = 0;
      // Each edge that the row's centre line crosses gives one x, kept sorted:
      for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
      {
        int x1 = xPoints[xOffset + j];
        int y1 = yPoints[yOffset + j];
        int x2 = xPoints[xOffset + i];
        int y2 = yPoints[yOffset + i];
        if ((y1 <= y) != (y2 <= y))
        {
          int x = x1 + ((2 * y + 1 - 2 * y1) * (x2 - x1)) / (2 * (y2 - y1));
          int k = count++;
          for (; k > 0 && crossings[k - 1] > x; k--)
          {
            crossings[k] = crossings[k - 1];
          }
          crossings[k] = x;
        }
      }
      for (int k = 0; k + 1 < count; k += 2)
      {
        int width = crossings[k + 1] - crossings[k];
        if (width > 0)
        {
          int[] row = new int[width];
          for (int i = 0; i < width; i++)
          {
            row[i] = argbColor;
          }
          g.drawRGB(row, 0, width, crossings[k], y, width, 1, true);
        }
      }
    }
  }
}
