/*
 * Stand-in for the maker's core library (com.fenrerix.core), which is not in this tree:
 * decodes image bytes (JPEG, PNG, ...) with javax.imageio.
 */
package com.fenrerix.core.imageio;

import javax.imageio.ImageIO;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class ImageLoader {

    private ImageLoader() {
    }

    public static Image load(final byte[] data) throws IOException {
        final Image image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) throw new IOException("Unsupported image data.");
        return image;
    }
}
