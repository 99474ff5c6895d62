/*
 * A data atom's payload begins with 8 extra bytes after the header: getDataType returns those 8,
 * and getData returns the rest. Example: size 24 with dataOffset 8 gives 8 value bytes read from
 * fileOffset plus 16, which getDataAsString decodes as UTF-8.
 */
package com.fenrerix.audiokern.mp4;

import java.io.IOException;

public class DataAtom extends Atom {

    public DataAtom(final Atom parent, final String type, final long fileOffset, final long size, final int dataOffset) {
        super(parent, type, fileOffset, size, dataOffset);
    }

    public String getDataAsString() throws IOException {
        return new String(getData(), "UTF-8");
    }

    public byte[] getData() throws IOException {
        final long length = getSize() - getDataOffset() - 8;
        if (length < 0 || length > Integer.MAX_VALUE || getFileOffset() + getSize() > getRandomAccessFile().length()) {
            throw new IOException("Atom has invalid size: " + getSize());
        }
        getRandomAccessFile().seek(getFileOffset() + getDataOffset() + 8);
        byte[] data = new byte[(int)length];
        getRandomAccessFile().read(data);
        return data;
    }

    public byte[] getDataType() throws IOException {
        getRandomAccessFile().seek(getFileOffset() + getDataOffset());
        byte[] type = new byte[8];
        getRandomAccessFile().read(type);
        return type;
    }
}
