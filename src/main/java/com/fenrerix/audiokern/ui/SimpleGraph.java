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
 * A chart that draws the given values, one per pixel column.
 *
 */
public class SimpleGraph extends JComponent {

    private static final Logger logger = LoggerFactory.getLogger(SimpleGraph.class);

    public SimpleGraph(final double[] values) {
        final double[] localValues = values.clone();
        final int width = 800;
        setPreferredSize(new Dimension(width, 500));
        // The bar heights are read from the scaled array, not from the caller's values.
        Doubles.scale(localValues, 50);
        // The image height follows the largest scaled value, so the values decide the vertical
        // size; values that are all 0 scale to NaN and have no bars.
        final double height = Doubles.max(localValues);
        if (logger.isDebugEnabled()) logger.debug("height: " + height);
        if (logger.isDebugEnabled()) logger.debug("width : " + localValues.length);
        // At least one pixel high, also when no value is above 0.
        final BufferedImage image = new BufferedImage(width, Math.max(1, (int) height), BufferedImage.TYPE_BYTE_INDEXED);
        final Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.RED);
        // Columns from 93 to the right edge get a red background behind the bars.
        g.fillRect(93, 0, image.getWidth()-93, image.getHeight());
        g.setColor(Color.BLACK);
        // Only the first 800 values are drawn, one per pixel column.
        for (int i=0; height > 0 && i<Math.min(width, localValues.length); i++) {
            g.drawLine(i, (int) height, i, (int) (height-localValues[i]));
        }
        setUI(new ComponentUI() {
            @Override
            public void paint(final Graphics graphics, final JComponent c) {
                graphics.drawImage(image, 0, 0, c.getWidth(), c.getHeight(), c);
            }
        });
    }
}
