package com.fenrerix.audiokern.bpm;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class McNemarTest {

    /**
     * The command as the README runs it, in the folder of a tiny data set: in each of the 5 data
     * sets, songs of 100, 120, 90 and 140 BPM; schreiber finds 100, 240, 90, 70; marsyas 100, 120,
     * 45, 139; the other algorithms the same as schreiber.
     */
    @Test
    public void comparesAlgorithmsWithSchreiber() throws Exception {
        // Runs McNemar in its own JVM on the test's class path, in the data folder it reads from;
        // stderr is merged so failures show in the output.
        final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), McNemar.class.getName())
                .directory(new File(McNemarTest.class.getResource("/mcnemar").toURI()))
                .redirectErrorStream(true).start();
        // All output is read before waiting, so a full pipe cannot stall the child process.
        final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is the failure message, so a non-zero exit shows what the tool printed.
        assertEquals(out, 0, process.waitFor());
        // 6 datasets (5 and all together), each listing all 8 algorithms twice
        assertEquals(6, out.split("Dataset: ").length - 1);
        // schreiber: 2 of 4 within 4 %, all 4 allowing octave errors
        assertTrue(out, out.contains(" Accuracy1            schreiber          0      50.00      sig=-"));
        assertTrue(out, out.contains(" Accuracy2            schreiber          0     100.00      sig=-"));
        // marsyas: 3 of 4; one song only schreiber gets right, two only marsyas: (1-2)^2/(1+2)
        assertTrue(out, out.contains(" Accuracy1              marsyas 0.33333334      75.00      sig=false"));
        // None of the comparisons is significant in any data set.
        assertEquals(out, 6 * 16, out.split("sig=false").length - 1);
    }
}
