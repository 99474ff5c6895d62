/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: a file QuickTime reads or writes.
 */
package quicktime.io;

import java.io.File;
import java.io.IOException;

public class QTFile extends File {

    public QTFile(final File file) {
        super(file.getPath());
    }

    /** Creates the (empty) file a movie is exported to. */
    public void createMovieFile(final int creator, final int flags) throws QTIOException {
        // Creator and flags, which QuickTime applies, are ignored; an existing file stays as it
        // is.
        try {
            createNewFile();
        } catch (IOException e) {
            throw new QTIOException(-43, getPath());
        }
    }
}
