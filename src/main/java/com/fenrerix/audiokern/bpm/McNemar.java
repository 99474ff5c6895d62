/*
 * Compares tempo estimates from several algorithms with the ground truth and with a fixed
 * reference set named schreiber, using McNemar's test. The constructor loads each tempo file into
 * maps keyed by song, merging the given datasets. evaluate then prints, under two tolerance rules,
 * each set's accuracy and its chi-square against the reference. Accuracy1 counts an estimate as
 * correct within 4% of the truth; Accuracy2 also accepts double, triple, half or a third of it.
 * main runs this per dataset and once for all datasets together.
 */
package com.fenrerix.audiokern.bpm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class McNemar {

    /*

                                    Classifier A
                                    ------------
                                Correct     Incorrect
                                -------     ---------
    Classifier    Correct         a             c
    B             Incorrect       b             d

    chi-square= (b-c)^2 / (b+c)

    */

    private final Map<String, Float> groundTruth, schreiber;
    /**
     * Maps each algorithm name to its song-to-tempo map; all datasets for one algorithm share that
     * one map.
     */
    private final Map<String,Map<String, Float>> resultsByAlgorithm;

    public McNemar(String pathPrefix, String[] datasets, String... algorithms) throws IOException {
        this.groundTruth = new HashMap<String,Float>();
        this.schreiber = new HashMap<String,Float>();
        // Insertion order: algorithms are listed in the order passed in, and reading the map
        // while iterating over its keys (in evaluate) leaves it unchanged.
        this.resultsByAlgorithm = new LinkedHashMap<String,Map<String,Float>>();

        for (String dataset : datasets) {
            // Files are read relative to the working directory. putAll across datasets silently
            // replaces a song already loaded under the same key, while duplicates inside one file
            // throw in readTempos.
            groundTruth.putAll(readTempos(new File(pathPrefix + "-ground-truth/" + dataset + "/" + dataset + ".mf")));
            schreiber.putAll(readTempos(new File("schreiber-global/" + dataset + "/" + dataset + ".mf")));
            for (String algorithm : algorithms) {
                Map<String,Float> results = resultsByAlgorithm.get(algorithm);
                // The map is created on the first dataset and reused for later ones.
                if (results==null) resultsByAlgorithm.put(algorithm, results=new HashMap<String,Float>());
                results.putAll(readTempos(new File(algorithm + "/" + dataset + "/" + dataset + ".mf")));
            }
        }
    }

    /**
     * The comparison is strict, so a NaN chi-square (no disagreements) reports false.
     */
    public boolean isSignificant(float chiSquared) {
        return chiSquared > 6.64; // i.e. this probability that this was not by chance: 99%
    }

    public void evaluate() {
        // The reference set is printed first as a baseline, with 0 in the chi-square column and
        // '-' for significance, since it is not compared with itself.
        System.out.printf("%10s %20s %10s %10.2f      sig=%s%n", new Accuracy1(), "schreiber", 0, computeAccuracy(schreiber, new Accuracy1()) * 100, "-");
        System.out.printf("%10s %20s %10s %10.2f      sig=%s%n", new Accuracy2(), "schreiber", 0, computeAccuracy(schreiber, new Accuracy2()) * 100, "-");
        System.out.println();
        for (String algorithm : resultsByAlgorithm.keySet()) {
            final Accuracy1 accuracy1 = new Accuracy1();
            // Each row pairs the statistic against schreiber with the algorithm's own accuracy
            // under the same rule.
            final float chiSquare = chiSquare(algorithm, accuracy1);
            final float accuracy = accuracy(algorithm, accuracy1) * 100;
            System.out.printf("%10s %20s %10s %10.2f      sig=%s%n", accuracy1, algorithm, chiSquare, accuracy, isSignificant(chiSquare));
        }
        System.out.println();
        for (String algorithm : resultsByAlgorithm.keySet()) {
            final Accuracy2 accuracy2 = new Accuracy2();
            final float chiSquare = chiSquare(algorithm, accuracy2);
            final float accuracy = accuracy(algorithm, accuracy2) * 100;
            System.out.printf("%10s %20s %10s %10.2f      sig=%s%n", accuracy2, algorithm, chiSquare, accuracy, isSignificant(chiSquare));
        }
    }

    /**
     * Only the algorithm's songs are walked, so songs it lacks are ignored. schreiberCorrect and
     * schreiberIncorrect are the two disagreement cells of the table above.
     */
    public float chiSquare(String algorithm, Accuracy accuracy) {
        // chi2 = (b-c)^2 / (b+c)

        Map<String, Float> result = resultsByAlgorithm.get(algorithm);
        int correct = 0;
        int incorrect = 0;
        int schreiberCorrect = 0;
        int schreiberIncorrect = 0;
        int total = 0;

        for (String key : result.keySet()) {
            // Unboxing throws NullPointerException if the song is missing from the ground truth or
            // the reference.
            final float truth = groundTruth.get(key);
            final float schreiberResult = schreiber.get(key);
            final float algorithmResult = result.get(key);

            final boolean s = accuracy.equal(schreiberResult, truth);
            final boolean a =accuracy.equal(algorithmResult, truth);
            if (s && a) correct++;
            if (s && !a) schreiberCorrect++;
            if (!s && a) schreiberIncorrect++;
            if (!s && !a) incorrect++;
            total++;
        }
        // The four exclusive cases must account for every song.
        if (total != correct + schreiberCorrect + schreiberIncorrect + incorrect) throw new RuntimeException();
        // The square is taken in int before the float division: 10 reference-only and 4
        // algorithm-only hits give 36/14 ≈ 2.57, not significant. With no disagreements the result
        // is 0/0f, which is NaN.
        return (schreiberCorrect - schreiberIncorrect) * (schreiberCorrect - schreiberIncorrect) / ((float)schreiberCorrect + (float)schreiberIncorrect);
    }

    public float accuracy(String algorithm, Accuracy accuracy) {
        return computeAccuracy(resultsByAlgorithm.get(algorithm), accuracy);
    }

    private float computeAccuracy(Map<String,Float> result, Accuracy accuracy) {
        int correct = 0;
        int total = 0;
        for (String key : result.keySet()) {
            try {
                // A song with no ground truth fails on unboxing; its key is printed before the
                // exception is rethrown, so the entry can be found.
                final float truth = groundTruth.get(key);
                if (accuracy.equal(result.get(key), truth)) correct++;
                total++;
            } catch (RuntimeException e) {
                System.out.println(key);
                throw e;
            }
        }
        // Gives a fraction in 0..1; an empty map gives 0/0, which is NaN.
        return (float) correct / total;
    }

    private interface Accuracy {

        /**
         * Interface fields are implicitly static and final; this 4% relative tolerance is shared
         * by both rules.
         */
        public static double ALLOWED_DEVIATION = 0.04;

        public boolean equal(float estimate, float truth);
    }

    private class Accuracy1 implements Accuracy {

        @Override
        public boolean equal(float estimate, float truth) {
            // With truth 120 the bound is 4.8, so 124 counts as correct and 125 does not.
            return Math.abs(truth - estimate) < truth * ALLOWED_DEVIATION;
        }

        @Override
        public String toString() {
            return "Accuracy1";
        }
    }

    private class Accuracy2 implements Accuracy {

        @Override
        public boolean equal(float estimate, float truth) {
            // Each multiple is tested with the tolerance scaled to it: for truth 120, estimates
            // near 240, 360, 60 or 40 are accepted within 4% of that value.
            return Math.abs(truth - estimate) < truth * ALLOWED_DEVIATION
                    || Math.abs(truth * 2 - estimate) < truth*2 * ALLOWED_DEVIATION
                    || Math.abs(truth * 3 - estimate) < truth*3 * ALLOWED_DEVIATION
                    || Math.abs(truth / 2 - estimate) < truth/2 * ALLOWED_DEVIATION
                    || Math.abs(truth / 3 - estimate) < truth/3 * ALLOWED_DEVIATION
                    ;
        }

        @Override
        public String toString() {
            return "Accuracy2";
        }
    }

    /**
     * Parses a tab-separated .mf list of path and tempo into a map from song key to tempo; lines
     * without a slash are skipped.
     */
    private Map<String, Float> readTempos(final File file) throws IOException {
        final Map<String, Float> tempos = new HashMap<String, Float>();
        // The reader is closed also when a line fails to parse.
        try (final BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Both spellings are made equal, so they pass the check below and produce the same
                // key.
                line = line.replace("20-sec", "20 sec");
                final boolean is20sec = line.toLowerCase().contains("20 sec");
                final int lastSlash = line.lastIndexOf('/');
                // only lines that contain a file path
                if (lastSlash>=0) {
                    final String[] split = line.split("[\t]");
                    final File songFile = new File(split[0]);
                    // 20-second excerpts are keyed by two parent folders plus the file name, e.g.
                    // a/20 sec/rock/x.wav gives 20 sec/rock/x.wav; other songs use the file name
                    // alone. A path with fewer than two parents throws NullPointerException here.
                    final String songName = is20sec
                                ? songFile.getParentFile().getParentFile().getName() + "/" + songFile.getParentFile().getName() + "/" + songFile.getName()
                                : songFile.getName();
                    // Map.put returns the previous value, so a second line for the same key within
                    // one file aborts loading.
                    if (tempos.put(songName, Float.valueOf(split[1]))!=null) throw new RuntimeException("Duplicate key for " + songName);
                }
            }
        }
        return tempos;
    }

    /**
     * Evaluates each dataset alone, then all five merged as "global", with the same eight
     * algorithms and the ground-truth prefix "taspl".
     */
    public static void main(String[] args) throws IOException {
        String[] datasets = {"acm_mirum_tempos","ismir2004_song_tempos","ballroom_tempos","hains_tempos","genres_tempos"};
        String[] algorithms = {"marsyas","gkiokas","zplane","echonest","ibt","vamp-qm-mean","marsyas-taspl-t","marsyas-taspl-svm"}; 
        for (String dataset : datasets) {
            System.out.println("========================================");
            System.out.println("Dataset: " + dataset);
            System.out.println("----------------------------------------");
            new McNemar("taspl", new String[]{dataset}, algorithms).evaluate();
        }
        System.out.println("========================================");
        System.out.println("Dataset: global");
        System.out.println("----------------------------------------");
        new McNemar("taspl", datasets, algorithms).evaluate();
    }

}
