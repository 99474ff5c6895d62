/*
 * Holds a time signature as two positive byte-sized parts, built from a delimited string such as
 * "3/4" or from two ints through the validating setters. It writes the two bytes through Java
 * externalization and renders itself as a quoted JSON string or as debug text. equals and hashCode
 * use the same two fields.
 */
package com.fenrerix.audiokern.timesignature;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.StringTokenizer;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * <p>Representation of a simple time signature.</p>
 *
 */
public class TimeSignature implements Externalizable, JSONAware {
    private static final long serialVersionUID = 42L;

    private byte numerator;
    private byte denominator;

    /**
     * Externalization needs this public no-argument constructor before readExternal fills the
     * fields; until then both parts are 0.
     */
    public TimeSignature() {
    }

    /**
     * Splits on any of ; , / or backslash and parses the first two tokens, so "6;8" gives 6 and 8
     * and any further tokens are ignored; with fewer than two tokens, nextToken throws.
     */
    public TimeSignature(final String numDenom)  {
        final StringTokenizer st = new StringTokenizer(numDenom, ";,/\\");
        final String num = st.nextToken();
        final String denom = st.nextToken();
        setNumerator(Integer.parseInt(num));
        setDenominator(Integer.parseInt(denom));
    }

    public TimeSignature(final int numerator, final int denominator) {
        setNumerator(numerator);
        setDenominator(denominator);
    }

    public int getNumerator() {
        return numerator;
    }

    /**
     * The check runs on the value cut to a byte, so 257 is accepted and stored as 1, while 128
     * becomes -128 and is rejected; only 1 to 127 keep their value.
     */
    public void setNumerator(final int numerator) throws IllegalArgumentException {
        if ((byte)numerator <= 0) {
            throw new IllegalArgumentException("Numerator must be greater than 0. Argument: " + numerator);
        }
        this.numerator = (byte)numerator;
    }

    public int getDenominator() {
        return denominator;
    }

    public void setDenominator(final int denominator) throws IllegalArgumentException {
        if ((byte)denominator <= 0) {
            throw new IllegalArgumentException("Denominator must be greater than 0. Argument: " + denominator);
        }
        this.denominator = (byte)denominator;
    }

    @Override
    public void writeExternal(final ObjectOutput objectOutput) throws IOException {
        objectOutput.writeByte(numerator);
        objectOutput.writeByte(denominator);
    }

    @Override
    public void readExternal(final ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // Reads the bytes in the same order writeExternal wrote them, numerator first.
        numerator = objectInput.readByte();
        denominator = objectInput.readByte();
    }

    /**
     * Returns a json representation of this time signature.
     *
     * @return json string
     */
    public String toJSONString() {
        return "\"" + JSONObject.escape(numerator + "/" + denominator) + "\"";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimeSignature that = (TimeSignature) o;

        if (denominator != that.denominator) return false;
        if (numerator != that.numerator) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // For 3/4 this gives 31*3+4 = 97.
        int result = (int) numerator;
        result = 31 * result + (int) denominator;
        return result;
    }

    @Override
    public String toString() {
        return "TimeSignature{" + numerator +
                "/" + denominator +
                '}';
    }

}
