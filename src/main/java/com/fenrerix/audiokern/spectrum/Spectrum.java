package com.fenrerix.audiokern.spectrum;

import java.beans.BeanInfo;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compact representation of an audio spectrum.
 * 
 *
 */
public class Spectrum implements Externalizable, JSONAware {

    /** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(Spectrum.class);

    /** Serial version uid. */
    private static final long serialVersionUID = 0L;

    static {
        /* register a persistence delegate that recreates a spectrum from its data string */
        try {
            // Registers a bean persistence delegate, so that bean encoders write a Spectrum as new
            // Spectrum(toDataString()) instead of going through its properties.
            final BeanInfo info = Introspector.getBeanInfo(Spectrum.class);
            info.getBeanDescriptor().setValue("persistenceDelegate", new DefaultPersistenceDelegate() {
                @Override
                protected final Expression instantiate(Object oldInstance, Encoder out) {
                    final Spectrum oldSpectrum = (Spectrum) oldInstance;
                    return new Expression(oldSpectrum, Spectrum.class, "new", new Object[]{oldSpectrum.toDataString()});
                }
            });
        } catch (final IntrospectionException ignored) {
            logger.error(ignored.toString(), ignored);
        }
    }

    /** Spectrum data. */
    private byte[] bytes;

    /**
     * Constructor Spectrum.
     */
    public Spectrum() {
    }

    /**
     * Creates a new spectrum from the given float array where I expect 24 float values each of which ranges
     * from 0 to 99.
     *
     * @param data spectrum data
     */
    public Spectrum(float[] data) {
        if (data == null) throw new NullPointerException("null is not a legal value");
        bytes = toBytes(data);
    }

    /**
     * Constructor Spectrum.
     * @param data spectrum data as bytes - as created by {@link #mapToByte(float)}.
     */
    public Spectrum(byte[] data) {
        if (data == null) throw new NullPointerException("null is not a legal value");
        // The array is stored as given, not copied, so later changes to it show through getBytes
        // and getData.
        this.bytes = data;
    }

    /**
     * Constructor Spectrum.
     * @param spectrumString ; separated string
     */
    public Spectrum(String spectrumString) {
        if (spectrumString == null) throw new NullPointerException("null is not a legal value");
        int pos = 0;
        StringBuilder sb = new StringBuilder();
        // Always 24 values. A value is stored only when its ';' is reached, so text after the last
        // ';' is ignored, and a 25th value runs past the array. Missing values stay 0 bytes, which
        // read back as 49.5.
        bytes = new byte[24];
        for (final char c : spectrumString.toCharArray())
            if (c == ';') {
                bytes[pos] = mapToByte(Float.parseFloat(sb.toString()));
                sb.setLength(0);
                pos++;
            }
            else sb.append(c);
    }

    /**
     * Returns the spectrum data as a float array.
     * @return spectrum data
     */
    public synchronized float[] getData() {
        final byte[] bytes = getBytes();
        final float[] data = new float[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = mapToFloat(bytes[i]);
        return data;
    }

    /**
     * Returns the spectrum data as bytes.
     * 
     * @return bytes (-127 to 127)
     */
    public synchronized byte[] getBytes() {
        return bytes;
    }

    /**
     * Maps an array of float values (0-99) to bytes (-127 to 127).
     * 
     * @param data spectrum data
     * @return byte values
     */
    private static byte[] toBytes(float[] data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = mapToByte(data[i]);
        return bytes;
    }

    /**
     * Maps a float value (0-99) to a byte value (-127 to 127).
     * 
     * @param data value
     * @return mapped byte value
     */
    public static byte mapToByte(float data) {
        // The factor is 254/99, so 0 maps to -127, 49.5 to 0 and 99 to 127. Values outside 0-99
        // wrap in the byte cast: 100 rounds to 130 and becomes -126.
        return (byte) Math.round((data - 49.5) * 2.5656565656565657);
    }

    /**
     * Maps a byte (-127 to 127) value to float value (0-99).
     *
     * @param data byte to map
     * @return mapped float value
     */
    public static float mapToFloat(byte data) {
        // Inverse of mapToByte, with a resolution of 99/254, about 0.39 per step.
        return (float) (data / 2.5656565656565657 + 49.5);
    }

    /**
     * Returns the spectrum values delimited by <code>;</code>.
     *
     * @return spectrum as semicolon separated string
     * @see #Spectrum(String)
     */
    public final synchronized String toDataString() {
        StringBuilder buffer = new StringBuilder();
        for (float d : getData()) {
            buffer.append(d);
            buffer.append(';');
        }
        return buffer.toString();
    }

    @Override
    public String toJSONString() {
        // Wraps the data string as a quoted JSON string literal.
        return "\"" + JSONObject.escape(toDataString()) + "\"";
    }

    /**
     * Converts the spectrum to a "ranking". The result is basically an ordering of the frequency
     * bands, starting with the loudest, ending with the band that has the least amount of energy.
     *
     *
     * @return rankingString
     */
    public String toRankString() {
        final byte[] values = getBytes();
        final byte[] sorted = values.clone();
        Arrays.sort(sorted);
        StringBuilder sb = new StringBuilder(values.length);
        // Bands are emitted from loudest to quietest, one base-24 digit each (0-9, then a-n).
        // Equal values all match their first index, so that index repeats.
        for (int j = values.length - 1; j >= 0; j--) {
            for (int i = 0; i < values.length; i++) {
                if (sorted[j] == values[i]) {
                    sb.append(Integer.toString(i, values.length));
                    break;
                }
            }
        }
        return sb.toString();
    }
    
    @Override
    public int hashCode() {
        // Hashes the same byte-derived values that equals compares, which keeps the two
        // consistent.
        return toDataString().hashCode();
    }
    
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Spectrum)) return false;
        final Spectrum spectrum = (Spectrum) other;
        final float[] data1 = getData();
        final float[] data2 = spectrum.getData();
        // Compares exactly 24 values.
        for (int i = 0; i < 24; i++)
            if (data1[i] != data2[i]) return false;
        return true;
    }

    @Override
    public String toString() {
        return toDataString();        
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes the decoded floats. readExternal reads back exactly 24 of them and re-encodes
        // them as bytes.
        for (float d : getData())
            out.writeFloat(d);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        bytes = new byte[24];
        for (int i = 0; i < 24; i++)
            bytes[i] = mapToByte(in.readFloat());
    }

}
