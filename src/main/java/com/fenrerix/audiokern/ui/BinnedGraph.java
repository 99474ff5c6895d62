/*
 * Draws an array of values once, in the constructor, into a fixed 800 by 500 image with one
 * vertical line per pixel column. It then installs a UI delegate that paints that image stretched
 * to the component's current size. A column that covers one value or more draws a weighted mean of
 * those values. A column that covers less than one value draws a cubic interpolation at its
 * midpoint.
 */
package com.fenrerix.audiokern.ui;

import com.fenrerix.audiokern.math.Doubles;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A chart that draws the given values averaged into one bin per pixel column.
 *
 */
public class BinnedGraph extends JComponent {

    private static final Logger logger = LoggerFactory.getLogger(BinnedGraph.class);

    private double[] values;
    
    public BinnedGraph(final double[] values) {
        this.values = values.clone();
        final int height = 500;
        if (logger.isDebugEnabled()) logger.debug("height: " + height);
        final int width = 800;
        if (logger.isDebugEnabled()) logger.debug("length: " + this.values.length);
        setPreferredSize(new Dimension(width, height));
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED);
        final Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        final double binSize = this.values.length/(double)width; // number of values per pixel column
        int maxBin = 0;
        try {
            // The loop stops once a bin's end reaches the array length; with 1600 values the bin
            // size is 2 and columns 0 to 798 are drawn, since column 799 would end at 1600.
            for (int i = 0; (int)((i+1)*binSize) < this.values.length; i++) {
                if (logger.isDebugEnabled()) logger.debug("i=" + i);
                final double binStart = i*binSize;
                final double binEnd = (i+1)*binSize;
                final double binWidth = binEnd-binStart;
                maxBin = (int) Math.max(binEnd, maxBin);
                double sum = 0;
                double value = 0;
                // bin narrower than one value: interpolate
                if (binWidth < 1) {
                    // Four neighbours around the bin midpoint are read, with the start index kept
                    // between 1 and length-4 so that s+3 stays inside the array.
                    int s = (int) ((binStart+binEnd)/2d) - 1;
                    if (s <= 0) s = 1;
                    if (s >= this.values.length-3) s = this.values.length-4;
                    final double frac = (binStart+binEnd)/2d-s;
                    value = Doubles.cubicInterpolate(this.values[s], this.values[s + 1], this.values[s + 2], this.values[s + 3], frac);
                } else {
                    // Edge values count only for their share inside the bin: for a bin from 2.5 to
                    // 5.0 that is half of values[2], all of values[3] and values[4], and values[5]
                    // with weight 0, with the sum divided by 2.5.
                    if (((int)binEnd) > ((int)binStart)) {
                        sum += this.values[(int)binStart]*(1+(int)binStart-binStart);
                    }
                    for (double j = (1+(int)binStart); j < (int)binEnd; j++) {
                        sum += this.values[(int)j];
                    }
                    sum += this.values[(int)binEnd]*(binEnd-(int)binEnd);
                    value = sum/binWidth;
                }
                final double offset = 90d;
                final double divisor = 100d;
                // Maps a value of -90 to an empty column and a value of 10 to the full 500 pixels.
                final double displayValue = (value+offset)/divisor;
                g.drawLine(i, height, i, height-(int)(displayValue*height));
            }
        } finally {
            // Logged in finally so that the furthest bin end is reported even when the loop
            // throws.
            if (logger.isDebugEnabled()) logger.debug("maxBin=" + maxBin);
        }
        setUI(new ComponentUI() {
            @Override
            public void paint(final Graphics graphics, final JComponent c) {
                graphics.drawImage(image, 0, 0, c.getWidth(), c.getHeight(), c);
            }
        });
    }
}
