/*
 * Builds one tempo list from a folder of per-song annotation files: each file's first line is
 * taken as its tempo and written as a slash-prefixed name, with .bpm replaced by .wav, a tab and
 * the tempo.
 */
package com.fenrerix.audiokern.bpm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class CreateBallroomTempoTXT {

    public static void main(String[] args) throws IOException {
        File[] files = new File("/Volumes/Lion/Users/jdoe/bpm_testsets/BallroomAnnotations/ballroomGroundTruth").listFiles();
        FileWriter writer = new FileWriter("/Volumes/Lion/Users/jdoe/bpm_testsets/ballroom_tempos.txt");
        for (File file : files) {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String tempo = reader.readLine();
            // An empty file makes readLine return null, which is written as the text null.
            writer.write("/" + file.getName().replace(".bpm", ".wav") + "\t" + tempo + "\n");
            reader.close();
        }
        writer.close();
    }

}
