package com.fenrerix.audiokern.ui;

import org.junit.Test;

import javax.swing.JComponent;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import static org.junit.Assert.assertEquals;

public class GraphTest {

    private static BufferedImage paint(final JComponent graph) {
        // The graph is not laid out in a window, so its size is set here to match the image.
        graph.setSize(800, 500);
        final BufferedImage image = new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB);
        final Graphics g = image.getGraphics();
        graph.paint(g);
        g.dispose();
        return image;
    }

    @Test
    public void graphsPaintValuesAndZeros() {
        // 1600 values, twice the 800 pixels of width.
        final double[] ramp = new double[1600];
        for (int i = 0; i < ramp.length; i++) ramp[i] = i;
        // a simple graph draws the first 800 values: the last of them is half the maximum, a black
        // bar half as high as the graph on its red background; the 400th is a quarter as high
        final BufferedImage simple = paint(new SimpleGraph(ramp));
        assertEquals(Color.BLACK.getRGB(), simple.getRGB(799, 499));
        // Half of the 500-pixel height is 250, so y 260 lies inside the bar and y 240 above it.
        assertEquals(Color.BLACK.getRGB(), simple.getRGB(799, 260));
        assertEquals(Color.RED.getRGB(), simple.getRGB(799, 240));
        assertEquals(Color.WHITE.getRGB(), simple.getRGB(0, 0));
        // A quarter of the height is 125 pixels, from y 375 down, so y 380 is inside the bar and y
        // 360 above it.
        assertEquals(Color.BLACK.getRGB(), simple.getRGB(399, 380));
        assertEquals(Color.RED.getRGB(), simple.getRGB(399, 360));
        // all-zero values draw no bar: only the white and red background
        final BufferedImage zeros = paint(new SimpleGraph(new double[800]));
        for (int x = 0; x < 800; x++) {
            for (int y = 0; y < 500; y++) {
                assertEquals((x < 93 ? Color.WHITE : Color.RED).getRGB(), zeros.getRGB(x, y));
            }
        }
        // BinnedGraph is only painted, with more and with fewer values than pixels, and must not
        // throw.
        paint(new BinnedGraph(ramp));
        paint(new BinnedGraph(new double[100]));
    }
}
