/*
 * Holds a gain change in dB, a peak amplitude and a bit depth. It can be built from a delimited
 * text form, written and read as a binary record, and rendered as a JSON string in the
 * dB;peak;bits order that the text constructor reads back.
 */
package com.fenrerix.audiokern.replaygain;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.StringTokenizer;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * A data structure for the ReplayGain descriptor, i.e. the decibel change
 * one should apply, the amplitude of the highest peak
 * and the number of bits of the input sound file.
 */
public class ReplayGain implements Externalizable, JSONAware {

    private float decibelChange;
    private int peak;
    /**
     * Stored as a byte, so only values from -128 to 127 can be kept.
     */
    private byte bitsPerSample;

    public ReplayGain() {
    }

    public ReplayGain(final String cdl) {
        // Any of ; , / or \ separates the fields. Fewer than three tokens throw
        // NoSuchElementException, and a malformed number throws NumberFormatException.
        final StringTokenizer st = new StringTokenizer(cdl, ";,/\\");
        final String dbStr = st.nextToken();
        final String peakStr = st.nextToken();
        final String bitsStr = st.nextToken();
        this.setDecibelChange(Float.parseFloat(dbStr));
        this.setPeak(Integer.parseInt(peakStr));
        // Byte.parseByte rejects values above 127, so "96" parses but "200" throws.
        this.setBitsPerSample(Byte.parseByte(bitsStr));
    }

    public float getDecibelChange() {
        return decibelChange;
    }

    public void setDecibelChange(final float decibelChange) {
        this.decibelChange = decibelChange;
    }

    public int getPeak() {
        return peak;
    }

    public void setPeak(final int peak) {
        this.peak = peak;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public void setBitsPerSample(final int bitsPerSample) {
        // The narrowing cast wraps values out of range, so 200 is stored as -56.
        this.bitsPerSample = (byte) bitsPerSample;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ReplayGain that = (ReplayGain) o;

        if (bitsPerSample != that.bitsPerSample) return false;
        if (Float.compare(that.decibelChange, decibelChange) != 0) return false;
        if (peak != that.peak) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Since -0.0f == +0.0f, both zeros hash to 0, which keeps the hash consistent with equals.
        int result = (decibelChange != +0.0f ? Float.floatToIntBits(decibelChange) : 0);
        result = 31 * result + peak;
        result = 31 * result + bitsPerSample;
        return result;
    }

    @Override
    public String toString() {
        return "ReplayGain{" +
                "decibelChange=" + decibelChange +
                ", peak=" + peak +
                ", bitsPerSample=" + bitsPerSample +
                '}';
    }

    /**
     * The field order here is float, byte, int, and readExternal must read them in exactly that
     * order.
     */
    public void writeExternal(final ObjectOutput dataOutput) throws IOException {
        dataOutput.writeFloat(decibelChange);
        dataOutput.writeByte(bitsPerSample);
        dataOutput.writeInt(peak);
    }

    public void readExternal(final ObjectInput dataInput) throws IOException, ClassNotFoundException {
        decibelChange = dataInput.readFloat();
        bitsPerSample = dataInput.readByte();
        peak = dataInput.readInt();
    }

    public String toJSONString() {
        // The JSON form uses the order dB;peak;bits, which the String constructor reads back.
        return new StringBuilder().append("\"").append(JSONObject.escape(decibelChange + ";" + peak + ";" + bitsPerSample)).append("\"").toString();
    }
}
