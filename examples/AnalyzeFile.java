/*
 * For each path given, the program prints the tags, the file format and the results of several
 * analyses: BPM by each algorithm, key by two analyzers, the audible clip, ReplayGain, fingerprint
 * size and nine low-level features. Each analysis decodes its own clip of the file to FORMAT
 * through decode. Then run feeds that audio through the analysis pipeline, flushes it and returns
 * its output. A failure in one file is printed, and the remaining files are still analyzed.
 */
import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudioMetaData;
import com.fenrerix.audiokern.AudioResource;
import com.fenrerix.audiokern.AudiokernSystem;
import com.fenrerix.audiokern.SongPropertyAnalyzer;
import com.fenrerix.audiokern.audioprocessor.AudioResourceSignalSource;
import com.fenrerix.audiokern.bpm.BPMAlgorithm;
import com.fenrerix.audiokern.converter.JavaAudioFileConverter;
import com.fenrerix.audiokern.fingerprint.TuneCortexFingerprint;
import com.fenrerix.audiokern.key.CEGKeyAnalyzer;
import com.fenrerix.audiokern.key.PitchProfileKey;
import com.fenrerix.audiokern.lowlevel.*;
import com.fenrerix.audiokern.replaygain.ReplayGainAlgorithm;
import com.fenrerix.audiokern.silence.SilenceDetector;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Example caller of the library: prints format, tags and analysis results of each file given.
 * Run it as the README says.
 */
public class AnalyzeFile {

    /** Decoding target of the analyses: CD format, big-endian. */
    private static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, true);

    public static void main(final String[] args) {
        for (final String name : args) {
            final File file = new File(name);
            System.out.println("== " + file);
            // Catching here keeps one unreadable file from ending the loop over the rest.
            try {
                analyze(file);
            } catch (Exception e) {
                System.out.println("Cannot analyze " + file + ": " + e);
            }
        }
    }

    /**
     * Java can't create generic arrays, so the raw SongPropertyAnalyzer array in the feature loop
     * needs this suppression.
     */
    @SuppressWarnings("unchecked")
    private static void analyze(final File file) throws Exception {
        // Tags are read in their own try, so a file without readable tags still gets all analyses.
        try {
            final AudioMetaData tags = AudioMetaData.get(file);
            System.out.println("Tags: " + tags.getArtist() + " / " + tags.getAlbum() + " / " + tags.getName()
                    + ", track " + tags.getTrackNumber() + ", " + tags.getYear());
        } catch (Exception e) {
            System.out.println("Tags: not read (" + e + ")");
        }
        final AudioFileFormat aff = AudiokernSystem.getAudioFileFormat(file);
        // The duration property is in microseconds; AudiokernSystem adds it from the frame length
        // where the reader left it out.
        System.out.println("Format: " + aff.getFormat() + ", duration " + aff.getProperty("duration") + " us");
        for (final BPMAlgorithm.BPMAlgorithms which : BPMAlgorithm.BPMAlgorithms.values()) {
            final BPMAlgorithm bpm = BPMAlgorithm.newInstance(which);
            // Each algorithm gets a fresh pipeline and decodes only the clip it reports as
            // required.
            System.out.println("BPM (" + which + "): " + run(bpm.createPipeline(aff), decode(file, bpm.getRequiredClip(aff))));
        }
        // Microseconds divided by 1000 give milliseconds, so 180000000 us becomes 180000. Without
        // a duration property the unboxing throws, and main prints that as a failure for this
        // file.
        final AudioClip whole = new AudioClip(0, (int) ((Long) aff.getProperty("duration") / 1000));
        final PitchProfileKey key = new PitchProfileKey();
        // Java evaluates the concatenation left to right, so getCentDeviation is read only after
        // run has fed all audio to the key pipeline.
        System.out.println("Key (pitch profile): " + run(key, decode(file, whole)) + ", " + key.getCentDeviation() + " cents off");
        final CEGKeyAnalyzer ceg = new CEGKeyAnalyzer();
        System.out.println("Key (CEG): " + ceg.analyze(decode(file, ceg.getRequiredClip(aff))));
        System.out.println("Audible clip: " + run(new SilenceDetector().createPipeline(), decode(file, whole)));
        final SignalProcessor<AudioBuffer, AudioBuffer> replayGain = new ReplayGainAlgorithm().createPipeline(aff);
        run(replayGain, decode(file, whole));
        // ReplayGain needs the outputs of the processors inside its pipeline, not just the head's
        // output. So collect gathers them by id, and extractReplayGain reads them with the sample
        // size.
        final Map<Object, Object> results = new HashMap<>();
        collect(replayGain, results);
        System.out.println("ReplayGain: " + ReplayGainAlgorithm.extractReplayGain(results, aff.getFormat().getSampleSizeInBits()));
        final TuneCortexFingerprint fingerprint = new TuneCortexFingerprint();
        System.out.println("Fingerprint: " + fingerprint.createFingerprint(file).length + " bytes");
        for (final SongPropertyAnalyzer<Float> feature : new SongPropertyAnalyzer[]{new RMSMean(), new RMSStandardDeviation(),
                new SpectralCentroidMean(), new SpectralSpreadMean(), new SpectralFluxMean(), new SpectralVariabilityMean(),
                new SpectralNoveltyMean(), new RelativeSpectralEntropyMean(), new SpectralFluctuationPeak()}) {
            System.out.println(feature.getPropertyName() + ": " + run(feature.createPipeline(), decode(file, feature.getRequiredClip(aff))));
        }
    }

    private static AudioResource decode(final File file, final AudioClip clip) throws Exception {
        return new JavaAudioFileConverter().convert(file, FORMAT, clip);
    }

    /** Pushes all audio of the resource through the pipeline and returns its result. */
    private static <O> O run(final SignalProcessor<AudioBuffer, O> pipeline, final AudioResource resource) throws Exception {
        final AudioResourceSignalSource source = new AudioResourceSignalSource(resource);
        // read returns null once the resource is used up, which ends the loop.
        for (AudioBuffer buffer; (buffer = source.read()) != null; ) pipeline.process(buffer);
        // Flushing lets processors that emit only at the end produce their output before getOutput
        // is read.
        pipeline.flush();
        return pipeline.getOutput();
    }

    /** Collects id to result of every processor reached from this one, each once. */
    private static void collect(final SignalProcessor<?, ?> processor, final Map<Object, Object> results) throws Exception {
        // Processors without an id are skipped. When two reached processors share an id, the first
        // one visited keeps its entry.
        if (processor.getId() != null && !results.containsKey(processor.getId())) results.put(processor.getId(), processor.getOutput());
        // The walk is depth-first over connected processors. A processor reached by two paths is
        // visited again but not stored twice.
        for (final SignalProcessor<?, ?> next : processor.getConnectedProcessors()) collect(next, results);
    }
}
