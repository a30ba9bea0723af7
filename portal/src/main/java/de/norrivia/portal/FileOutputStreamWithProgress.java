/*
 * Writes a file like FileOutputStream and, after each write call, reports to the listener the
 * file's current size on disk divided by expectedByteSize. For example, 512 of 2048 bytes gives
 * 0.25.
 */
package de.norrivia.portal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

/**
 * Wie java.io.FileOutputStream.FileOutputStream mit Fortschrittsanzeige
 */
public class FileOutputStreamWithProgress extends FileOutputStream {
    private File file;
    private long expectedByteSize;
    private Consumer<Double> progressListener;

    public FileOutputStreamWithProgress(final File file, final long expectedByteSize, final Consumer<Double> progressListener) throws FileNotFoundException {
        super(file);
        this.file = file;
        this.expectedByteSize = expectedByteSize;
        this.progressListener = progressListener;
    }

    @Override
    public void write(int b) throws IOException {
        super.write(b);
        notifyProgress();
    }

    @Override
    public void write(byte[] b) throws IOException {
        super.write(b);
        notifyProgress();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        notifyProgress();
    }

    private void notifyProgress() {
        // The division is done in double, so an expectedByteSize of 0 yields Infinity or NaN
        // instead of throwing.
        progressListener.accept((double) file.length() / expectedByteSize);
    }
}
