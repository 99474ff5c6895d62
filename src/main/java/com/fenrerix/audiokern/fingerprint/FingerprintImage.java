/*
 * Renders up to 256 consecutive 32-bit fingerprint values as a 64x512 black-and-white image, one
 * row per value and one column per bit. A set bit is drawn as a 2x2 black square. The two create
 * methods differ only in taking a List of Integer or an int array.
 */
package com.fenrerix.audiokern.fingerprint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

public class FingerprintImage {

  public static BufferedImage create(final List<Integer> values, final int offset) {
    final BufferedImage image = new BufferedImage(64, 512, BufferedImage.TYPE_INT_RGB);
    final Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());

    g.setColor(Color.BLACK);
    // Stops at 256 rows or at the end of the data, whichever comes first; rows past the data stay
    // white.
    for (int i = offset; i < offset+256 && i < values.size(); i++) {
      final Integer value = values.get(i);
      for (int bit=0; bit<32; bit++) {
        int mask = 1 << bit;
        // Bit 0 is drawn at the left: value 5 in the first row fills squares at x 0 and x 4 at y
        // 0.
        if ((value & mask) == mask)
          g.fillRect(bit*2, (i-offset)*2, 2, 2);
      }
    }

    g.dispose();
    return image;
  }

  public static BufferedImage create(final int[] values, final int offset) {
    final BufferedImage image = new BufferedImage(64, 512, BufferedImage.TYPE_INT_RGB);
    final Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());

    g.setColor(Color.BLACK);
    for (int i = offset; i < offset+256 && i < values.length; i++) {
      final int value = values[i];
      for (int bit=0; bit<32; bit++) {
        int mask = 1 << bit;
        if ((value & mask) == mask)
          g.fillRect(bit*2, (i-offset)*2, 2, 2);
      }
    }

    g.dispose();
    return image;
  }
}
