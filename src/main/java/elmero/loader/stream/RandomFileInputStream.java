/*
 * Adapts a RandomAccessFile to the InputStream interface so stream-based readers can read a file
 * from any offset. Every read goes straight to the file and moves its pointer, which is the
 * stream's only position state; mMark saves a pointer value that reset seeks back to. The stream
 * and the RandomAccessFile share that pointer, so seeking the file directly also moves the stream.
 */
package elmero.loader.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads a RandomAccessFile from its current position. mark/reset are supported through the file
 * pointer, so the read limit is not needed and any amount may be read between them. close()
 * closes the file.
 */
public class RandomFileInputStream extends InputStream {
    private RandomAccessFile mFile;
    private long mMark = 0;

    public RandomFileInputStream(RandomAccessFile file) {
        mFile = file;
        try {
            // The starting pointer becomes the first mark; if it cannot be read, the mark falls
            // back to the start of the file.
            mMark = file.getFilePointer();
        } catch (IOException e) {
            mMark = 0;
        }
    }

    @Override
    public int read() throws IOException {
        return mFile.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return mFile.read(buffer, offset, length);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return mFile.read(buffer, 0, buffer.length);
    }

    /**
     * Skips at most to the end of the file; a negative count skips nothing.
     */
    @Override
    public long skip(long count) throws IOException {
        if (count <= 0) {
            return 0;
        }
        long pos = mFile.getFilePointer();
        long len = mFile.length();
        // For example, pointer 90 in a 100-byte file with count 50 gives target 100, and the
        // method returns 10.
        long target = Math.min(len, pos + count);
        if (target <= pos) {
            return 0;
        }
        mFile.seek(target);
        return target - pos;
    }

    /**
     * The bytes left in the file, capped at Integer.MAX_VALUE.
     */
    @Override
    public int available() throws IOException {
        long left = mFile.length() - mFile.getFilePointer();
        // A seek can leave the pointer past the end, which makes left negative; that case reports
        // 0.
        if (left <= 0) {
            return 0;
        }
        return left > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) left;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * Remembers the current position; until the first mark, reset goes back to where the file
     * pointer was when this stream was made.
     */
    @Override
    public synchronized void mark(int readlimit) {
        try {
            mMark = mFile.getFilePointer();
        } catch (IOException e) {
            // the file is closed; a later reset fails on seek
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        mFile.seek(mMark);
    }

    @Override
    public void close() throws IOException {
        mFile.close();
    }
}
