/*
 * Reads an MP4-style file as a tree of atoms, each headed by a 4-byte size, a 4-byte type and an
 * optional 8-byte extended size. The public constructor opens the file read-only and parses it
 * from start to end into the root's children. Types listed in CONTAINER_TYPES are parsed
 * recursively within their own bounds. Only the root holds the RandomAccessFile, and every child
 * reaches it through its parent chain, so closing any atom closes the file for the whole tree.
 * Atoms store only offsets and sizes and read their bytes on demand.
 */
package com.fenrerix.audiokern.mp4;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Atom {

    private final static Logger LOG = LoggerFactory.getLogger(Atom.class);
    /**
     * Atoms of these types are searched for nested atoms. Every other type is treated as a leaf.
     */
    private final static Set<String> CONTAINER_TYPES = new HashSet<String>(Arrays.asList("moov", "udta", "mdat", "ilst", "----", "free", "meta", "\u00a9nam", "\u00a9too", "\u00a9alb", "\u00a9ART", "\u00a9day", "cpil", "cprt", "tmpo", "mean", "name", "disk", "trkn", "rtng", "aART", "stik", "purd", "genre", "covr", "apID", "cnID", "atID", "plID", "geID", "sfID", "akID"));

    private RandomAccessFile file;
    private List<Atom> kids = new ArrayList<Atom>();
    private long fileOffset;
    private long size;
    private String type;
    private int dataOffset;
    private Atom parent;

    public Atom(final File file) throws IOException {
        try {
            this.file = new RandomAccessFile(file, "r");
            add(parseAtoms(getRandomAccessFile(), 0, getRandomAccessFile().length()));
        } catch (final IOException e) {
            // close and rethrow
            if (this.file != null) try {
                this.file.close();
            } catch (final IOException e1) {LOG.error(e1.toString(), e1);}
            throw e;
        } catch (final RuntimeException e) {
            // close and rethrow
            if (this.file != null) try {
                this.file.close();
            } catch (final IOException e1) {LOG.error(e1.toString(), e1);}
            throw e;
        }
    }

    protected Atom(final Atom parent, final String type, final long fileOffset, final long size, final int dataOffset) {
        this.type = type;
        this.fileOffset = fileOffset;
        this.size = size;
        this.dataOffset = dataOffset;
        this.parent = parent;
    }

    public long getSize() {
        return size;
    }

    public long getFileOffset() {
        return fileOffset;
    }

    public int getDataOffset() {
        return dataOffset;
    }

    protected RandomAccessFile getRandomAccessFile() {
        if (file == null)
            return parent.getRandomAccessFile();
        else
            return file;
    }

    public void close() throws IOException {
        getRandomAccessFile().close();
    }

    private List<Atom> parseAtoms(final RandomAccessFile file, final long start, final long end) throws IOException {
        final List<Atom> atoms = new ArrayList<Atom>();
        byte[] length = new byte[4];
        byte[] type = new byte[4];
        byte[] extendedLength = new byte[8];

        long offset = start;
        while (offset < end) {
            long atomSize;
            // This is the header length before the payload: 8 bytes, raised to 16 when an 8-byte
            // extended size follows the type.
            int dataOffset = 8;
            String atomType;
            file.seek(offset);
            if (file.read(length, 0, length.length) < length.length) {
                LOG.warn("Couldn't read atom length");
                return atoms;
            }
            // The four bytes are read as a big-endian signed number. A value of 0x80000000 or more
            // turns negative and is rejected by the size check below.
            atomSize = new BigInteger(length).longValue();
            // contains another length
            if (atomSize == 0) {
                offset += 4;
                if (file.read(length, 0, length.length) < length.length) {
                    LOG.warn("Couldn't read atom length");
                    return atoms;
                }
                atomSize = new BigInteger(length).longValue();
            }

            if (file.getFilePointer() == end) break;

            int len;
            if ((len = file.read(type, 0, type.length)) != type.length) {
                LOG.warn("Couldn't read atom type");
                return atoms;
            }
            // Types are bytes, such as 0xA9 in "\u00a9nam", decoded one byte a character.
            atomType = new String(type, StandardCharsets.ISO_8859_1);
            if (LOG.isDebugEnabled()) LOG.debug("Type: " + atomType);
            // A size of 1 means the real size is in the next 8 bytes. Example: 00 00 00 01, then
            // 'mdat', then 8 bytes holding 4096 give size 4096 and a dataOffset of 16.
            if (atomSize == 1) {
                len = file.read(extendedLength, 0, extendedLength.length);
                if (len != extendedLength.length) {
                    LOG.warn("Couldn't read extended atom size");
                    return atoms;
                }
                atomSize = new BigInteger(extendedLength).longValue();
                dataOffset += 8;
            }
            // Negative sizes, and atoms that would run past the end of the file, end parsing at
            // this level and return the atoms read so far.
            if (atomSize < 0 || offset + atomSize > file.length()) {
                LOG.warn("Atom has invalid size: " + atomSize);
                return atoms;
            }
            Atom atom = !"data".equals(atomType) ? new Atom(this, atomType, offset, atomSize, dataOffset) : new DataAtom(this, atomType, offset, atomSize, dataOffset);
            if (LOG.isDebugEnabled()) LOG.debug(atom.toString());
            // Children are parsed from just after this header up to the atom's end. Example: an
            // atom at offset 32 with size 100 and an 8-byte header bounds its children to bytes 40
            // through 131.
            if (CONTAINER_TYPES.contains(atomType)) {
                atom.add(parseAtoms(file, file.getFilePointer(), offset + atomSize));
            }
            atoms.add(atom);
            // Example: a size of 00 00 00 18 read at offset 0 moves the next read to offset 24.
            if (atomSize == 0) { // size zero: the atom extends to the end of the file
                offset = file.length();
            }
            else offset += atomSize;
        }
        return atoms;
    }

    /**
     * Searches direct children only and returns the first match in file order, or null.
     */
    public Atom getFirstKid(final String type) {
        for (final Atom kid: kids) {
            if (kid.getType().equals(type))
                return kid;
        }
        return null;
    }

    public void add(final List<Atom> list) {
        kids.addAll(list);
    }

    public String getAsString() throws IOException {
        return new String(getBytes(), "UTF-8");
    }

    /**
     * Returns the payload after the header: size minus dataOffset bytes, read from fileOffset plus
     * dataOffset. Lengths that are negative, exceed Integer.MAX_VALUE or run past the end of the
     * file throw IOException.
     */
    public byte[] getBytes() throws IOException {
        final long length = size - dataOffset;
        if (length < 0 || length > Integer.MAX_VALUE || fileOffset + size > getRandomAccessFile().length()) {
            throw new IOException("Atom has invalid size: " + size);
        }
        getRandomAccessFile().seek(fileOffset + dataOffset);
        byte[] data = new byte[(int)length];
        getRandomAccessFile().read(data);
        return data;
    }

    public List<Atom> getKids() {
        return kids;
    }

    /**
     * @param name atom type
     * @return first atom of that type or null if not found.
     */
    public Atom getFirstDescendent(final String name) {
        return findAtom(name, this);
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        sb.append('@');
        sb.append(Long.toHexString(fileOffset));
        sb.append(':');
        sb.append(' ');
        sb.append(Long.toString(size));
        return sb.toString();
    }

    /**
     * Joins all arguments with spaces into one path, so a path containing spaces can be given
     * unquoted. It then prints the first meta atom found and that atom's payload.
     */
    public static void main(final String[] args) throws IOException {
        StringBuilder name = new StringBuilder();
        for (String arg : args)
            name.append(arg).append(' ');
        final Atom f = new Atom(new File(name.toString().trim()));
        final Atom atom = findAtom("meta", f);
        if (atom == null) System.out.println("No meta atom in " + name.toString().trim());
        else System.out.println(atom + ": \"" + atom.getAsString() + "\"");
        f.close();
    }

    /**
     * Depth-first, pre-order search that checks the atom itself before its children, so
     * getFirstDescendent can return the atom it is called on.
     */
    private static Atom findAtom(final String name, final Atom atom) {
        if (name.equals(atom.getType())) return atom;
        for (final Atom kid : atom.getKids()) {
            final Atom kidAtom = findAtom(name, kid);
            if (kidAtom != null) return kidAtom;
        }
        return null;
    }

}
