/*
 * Translates Core Audio identifiers into Java Sound types: file extensions into
 * AudioFileFormat.Type and four-char format codes into AudioFormat.Encoding. The format codes are
 * built by fourCC, which packs four characters into one int; getAudioFormatEncoding unpacks them
 * again when a code is not in the prefilled ENCODINGS map and stores the new Encoding there.
 * getAudioFileFormatType matches the file's extension against known types and falls back to a
 * generic type named after the extension.
 */
package com.fenrerix.audiokern.coreaudio;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat.Type;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CoreAudioUtilities.
 * <p/>
 * Maps Core Audio format IDs and file extensions to Java Sound types.
 *
 */
public class CoreAudioUtilities {
	
    private static final Logger LOGGER = LoggerFactory.getLogger(CoreAudioUtilities.class);

    /**
     * Types Java Sound does not predefine; getAudioFileFormatType compares only their extensions.
     */
    private static final Type AAC_M4A_TYPE = new Type("AAC", "m4a");
    private static final Type AAC_M4P_TYPE = new Type("AAC", "m4p");
    private static final Type MP3_TYPE = new Type("MP3", "mp3");
    private static final Type MP4_TYPE = new Type("MP4", "mp4");
    private static final Type MPEG4_VIDEO_TYPE = new Type("MPEG-4 Video", "m4v");

    // wave header IDs
    public static final int WAVE_LITTLE_ENDIAN = fourCC("sowt"); // 0x736F7774;
    /**
     * Both WAVE codes and linear PCM map to the same PCM_SIGNED encoding, so byte order is not
     * carried in the Encoding.
     */
    public static final int WAVE_BIG_ENDIAN = fourCC("twos"); // 0x74776F73;

    // see: CoreAudioTypes.h

    /**
     * Linear PCM.
     */
    public static final int kAudioFormatLinearPCM = fourCC("lpcm"); // 0x6C70636D; // 'lpcm'

    /**
     * AC-3.
     */
    public static final int kAudioFormatAC3 = fourCC("ac-3"); // 0x61632D33; // 'ac-3'
    /**
     * AC-3 (IEC 60958).
     */
    public static final int kAudioFormat60958AC3 = fourCC("cac3"); // 0x63616333; // 'cac3'
    /**
     * Apple IMA4.
     */
    public static final int kAudioFormatAppleIMA4 = fourCC("ima4"); // 0x696D6134; // 'ima4'
    /**
     * MPEG-4 AAC.
     */
    public static final int kAudioFormatMPEG4AAC = fourCC("aac "); // 0x61616320; // 'aac '
    /**
     * MPEG-4 CELP.
     */
    public static final int kAudioFormatMPEG4CELP = fourCC("celp"); // 0x63656C70; // 'celp'
    /**
     * MPEG-4 HVXC.
     */
    public static final int kAudioFormatMPEG4HVXC = fourCC("hvxc"); // 0x68767863; // 'hvxc'
    /**
     * MPEG-4 TwinVQ.
     */
    public static final int kAudioFormatMPEG4TwinVQ = fourCC("twvq"); // 0x74777671; // 'twvq'
    /**
     * MACE 3:1.
     */
    public static final int kAudioFormatMACE3 = fourCC("MAC3"); // 0x4D414333; // 'MAC3'
    /**
     * MACE 6:1.
     */
    public static final int kAudioFormatMACE6 = fourCC("MAC6"); // 0x4D414336; // 'MAC6'
    /**
     * u-law.
     */
    public static final int kAudioFormatULaw = fourCC("ulaw"); // 0x756C6177; // 'ulaw'
    /**
     * a-law.
     */
    public static final int kAudioFormatALaw = fourCC("alaw"); // 0x616C6177; // 'alaw'
    /**
     * QDesign.
     */
    public static final int kAudioFormatQDesign = fourCC("QDMC"); // 0x51444D43; // 'QDMC'
    /**
     * QDesign 2.
     */
    public static final int kAudioFormatQDesign2 = fourCC("QDM2"); // 0x51444D32; // 'QDM2'
    /**
     * QUALCOMM.
     */
    public static final int kAudioFormatQUALCOMM = fourCC("Qclp"); // 0x51636C70; // 'Qclp'
    /**
     * MPEG-1 audio layer 1.
     */
    public static final int kAudioFormatMPEGLayer1 = fourCC(".mp1"); // 0x2E6D7031; // '.mp1'
    /**
     * MPEG-1 audio layer 2.
     */
    public static final int kAudioFormatMPEGLayer2 = fourCC(".mp2"); // 0x2E6D7032; // '.mp2'
    /**
     * MPEG-1 audio layer 3.
     */
    public static final int kAudioFormatMPEGLayer3 = fourCC(".mp3"); // 0x2E6D7033; // '.mp3'
    /**
     * Time code.
     */
    public static final int kAudioFormatTimeCode = fourCC("time"); // 0x74696D65; // 'time'
    /**
     * MIDI stream.
     */
    public static final int kAudioFormatMIDIStream = fourCC("midi"); // 0x6D696469; // 'midi'
    /**
     * Parameter value stream.
     */
    public static final int kAudioFormatParameterValueStream = fourCC("apvs"); // 0x61707673; // 'apvs'
    /**
     * Apple Lossless.
     */
    public static final int kAudioFormatAppleLossless = fourCC("alac"); // 0x616C6163; // 'alac'
    /**
     * MPEG-4 AAC High Efficiency.
     */
    public static final int kAudioFormatMPEG4AAC_HE = fourCC("aach"); // 0x61616368; // 'aach'
    /**
     * MPEG-4 AAC Low Delay.
     */
    public static final int kAudioFormatMPEG4AAC_LD = fourCC("aacl"); // 0x6161636c; // 'aacl'
    /**
     * MPEG-4 AAC High Efficiency version 2.
     */
    public static final int kAudioFormatMPEG4AAC_HE_V2 = fourCC("aacp"); // 0x61616370; // 'aacp'
    /**
     * MPEG-4 AAC Spatial.
     */
    public static final int kAudioFormatMPEG4AAC_Spatial = fourCC("aacs"); // 0x61616373; // 'aacs'
    /**
     * AMR.
     */
    public static final int kAudioFormatAMR = fourCC("samr"); // 0x73616d72; // 'samr'

    /**
     * Keyed by four-char code; not final and grows at runtime, because getAudioFormatEncoding
     * stores each unknown code it sees.
     */
    private static Map<Integer, Encoding> ENCODINGS = new HashMap<Integer, Encoding>();
    static {
        ENCODINGS.put(kAudioFormatMPEGLayer1, new Encoding("MPEG-1, Layer 1"));
        ENCODINGS.put(kAudioFormatMPEGLayer2, new Encoding("MPEG-1, Layer 2"));
        ENCODINGS.put(kAudioFormatMPEGLayer3, new Encoding("MPEG-1, Layer 3"));
        ENCODINGS.put(kAudioFormatAppleLossless, new Encoding("Apple Lossless"));
        ENCODINGS.put(kAudioFormatMPEG4AAC, new Encoding("MPEG4 AAC"));
        ENCODINGS.put(kAudioFormatMPEG4AAC_HE, new Encoding("MPEG4 AAC High Efficiency"));
        ENCODINGS.put(kAudioFormatMPEG4AAC_LD, new Encoding("MPEG4 AAC Low Delay"));
        ENCODINGS.put(kAudioFormatMPEG4AAC_HE_V2, new Encoding("MPEG4 AAC High Efficiency Version 2"));
        ENCODINGS.put(kAudioFormatMPEG4AAC_Spatial, new Encoding("MPEG4 AAC Spatial"));
        ENCODINGS.put(kAudioFormatMPEG4CELP, new Encoding("MPEG4 CELP"));
        ENCODINGS.put(kAudioFormatMPEG4HVXC, new Encoding("MPEG4 HVXC"));
        ENCODINGS.put(kAudioFormatMPEG4TwinVQ, new Encoding("MPEG4 TwinVQ"));
        // Law-based formats reuse Java Sound's built-in encodings, while the entries above are new
        // named Encodings.
        ENCODINGS.put(kAudioFormatULaw, AudioFormat.Encoding.ULAW);
        ENCODINGS.put(kAudioFormatALaw, AudioFormat.Encoding.ALAW);
        ENCODINGS.put(WAVE_LITTLE_ENDIAN, AudioFormat.Encoding.PCM_SIGNED);
        ENCODINGS.put(WAVE_BIG_ENDIAN, AudioFormat.Encoding.PCM_SIGNED);
        ENCODINGS.put(kAudioFormatLinearPCM, AudioFormat.Encoding.PCM_SIGNED);
    }

    /**
     * Only static members are used, so instances are never needed.
     */
    private CoreAudioUtilities() {
    }

    /**
     * Picks a type from the text after the last dot: "Song.MP3" gives MP3_TYPE, "take.ogg" gives a
     * generic Type("OGG", "ogg"), and a name with no dot throws UnsupportedAudioFileException.
     */
    public static Type getAudioFileFormatType(final File file) throws UnsupportedAudioFileException {
        // The dot is searched in the whole path, not only in the file name.
        final int dot = file.toString().lastIndexOf('.');
        Type type = null;
        if (dot != -1) {
            // Lower-cased so upper-case extensions match the lower-case extensions of the known
            // types.
            final String ext = file.toString().substring(dot + 1).toLowerCase();
            // Checked in order and the first match wins.
            if (AAC_M4A_TYPE.getExtension().equals(ext)) type = AAC_M4A_TYPE;
            else if (AAC_M4P_TYPE.getExtension().equals(ext)) type = AAC_M4P_TYPE;
            else if (MPEG4_VIDEO_TYPE.getExtension().equals(ext)) type = MPEG4_VIDEO_TYPE;
            else if (MP3_TYPE.getExtension().equals(ext)) type = MP3_TYPE;
            else if (Type.WAVE.getExtension().equals(ext)) type = Type.WAVE;
            else if (Type.AIFF.getExtension().equals(ext)) type = Type.AIFF;
            else if (Type.AIFC.getExtension().equals(ext)) type = Type.AIFC;
            else if (MP4_TYPE.getExtension().equals(ext)) type = MP4_TYPE;
            else {
                LOGGER.warn("Unusual file extension: " + ext + " for file " +file);
                // generic type
                type = new Type(ext.toUpperCase(), ext);
            }
        }
        else throw new UnsupportedAudioFileException("Unknown target audio file type: " + file);
        return type;
    }

    /**
     * Never returns null: known codes give the mapped Encoding, unknown ones a new Encoding named
     * after the code.
     */
    public static Encoding getAudioFormatEncoding(final int format) {
        Encoding encoding = ENCODINGS.get(format);
        if (encoding == null) {
            // unknown format: name the encoding after its four char code
            encoding = new Encoding(new String(new char[]{(char) (format>>>24), (char) ((format>>16)&0xFF), (char) ((format>>8)&0xFF), (char) (format&0xFF)}));
            if (LOGGER.isDebugEnabled()) LOGGER.debug("Added encoding: " + format + " -> " + encoding);
            // Cached so later calls with the same code return the same Encoding instance and skip
            // the debug log.
            ENCODINGS.put(format, encoding);
        }
        return encoding;
    }

    /**
     * Packs the first four characters big-endian: for "lpcm", 'l' (0x6C) goes to the top byte and
     * 'm' (0x6D) to the lowest. Strings shorter than four characters throw.
     */
    private static int fourCC(final String str) {
        // Each char is widened to int before shifting, so every character holds one byte only
        // while its value is at most 0xFF.
        return str.charAt(0)<<24 | str.charAt(1)<<16 | str.charAt(2)<<8 | str.charAt(3);
    }

}
