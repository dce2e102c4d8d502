/*
 * Wraps an input stream so that every byte a caller reads through it is also copied to a cache
 * sink, which is either a file opened here or an output stream the caller supplies. Each read goes
 * to the source stream first, and only the bytes it actually returned are written to the sink. A
 * failed cache write is logged and swallowed, so the reader still gets its data. close() shuts the
 * source and then flushes and closes the sink, running its body once at most.
 */
package elmero.loader.stream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import elmero.util.AspLog;

public class CachedInputStream extends InputStream {
    private final String TAG = "CachedInputStream";
    /**
     * True once close() has run, or from the start when the source is null; close() does nothing
     * while it is true.
     */
    private boolean mClosed = false;
    /**
     * Cache sink; null when the cache file could not be opened or after close(), and reads then
     * pass data through without copying it.
     */
    private OutputStream mOutputStream = null;
    private InputStream mOrigInputStream = null;

    public CachedInputStream(InputStream origInputStream, File cachefile) {
        mOrigInputStream = origInputStream;
        // A null source makes the stream start closed, and every read then returns -1.
        mClosed = (null == origInputStream);

        OutputStream outputStream = null;
        try {
            // If the file cannot be opened, caching is disabled but reading from the source still
            // works.
            outputStream = new FileOutputStream(cachefile);
        } catch (final FileNotFoundException e) {
            outputStream = null;
        }
        mOutputStream = outputStream;
    }
    
    public CachedInputStream(InputStream origInputStream, OutputStream cachefile){
    		mOrigInputStream = origInputStream;
        mClosed = (null == origInputStream);
        // The supplied stream belongs to this object from here on: close() flushes and closes it.
        mOutputStream = cachefile;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.InputStream#available()
     */
    @Override
    public int available() throws IOException {
        return (mOrigInputStream != null ? mOrigInputStream.available() : 0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException {
        AspLog.i(TAG, "call close() mClosed="+mClosed);
        if (false == mClosed) {
            if (mOrigInputStream != null) {
                // The flag is set before closing the source, so a repeated call does nothing even
                // if closing the source throws.
                mClosed = true;
                mOrigInputStream.close();
                mOrigInputStream = null;
            }
            else{
                mClosed = true;
            }

            // Flushing first makes sure bytes still buffered in the sink reach the cache before it
            // is closed.
            if (mOutputStream != null) {
                AspLog.i(TAG, "call mFileOutputStream.flush()");
                mOutputStream.flush();
                mOutputStream.close();
                mOutputStream = null;
            }

            super.close();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.InputStream#mark(int)
     */
    @Override
    public void mark(int readlimit) {
        if (mOrigInputStream != null) {
            mOrigInputStream.mark(readlimit);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.InputStream#markSupported()
     */
    @Override
    public boolean markSupported() {
        return ((mOrigInputStream != null ? mOrigInputStream.markSupported() : false));
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        int inbyte = -1;
        if (mOrigInputStream != null) {
            inbyte = mOrigInputStream.read();
            // -1 marks end of stream and must not be written as a byte.
            if (mOutputStream != null && -1 != inbyte) {
                try {
                    mOutputStream.write(inbyte);
                } catch (Exception e) {
                    AspLog.w(TAG, "cach fail while calling read(),reason=" + e);
                }
            }
        }

        return inbyte;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int rdbytes = -1;
        if (mOrigInputStream != null) {
            rdbytes = mOrigInputStream.read(buffer, offset, length);
            // A count of 0 or -1 leaves nothing to copy; only rdbytes bytes starting at offset are
            // valid in the buffer.
            if (rdbytes > 0 && mOutputStream != null) {
                try {
                    mOutputStream.write(buffer, offset, rdbytes);
                } catch (Exception e) {
                    AspLog.w(TAG, "cach fail while calling read(buff,offset,length),reason=" + e);
                }
            }
        }

        return rdbytes;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public int read(byte[] b) throws IOException {
        int rdbytes = -1;
        if (mOrigInputStream != null) {
            rdbytes = mOrigInputStream.read(b);
            if (rdbytes > 0 && mOutputStream != null) {
                try {
                    mOutputStream.write(b, 0, rdbytes);
                } catch (Exception e) {
                    AspLog.w(TAG, "cach fail while calling read(b),reason=" + e);
                }
            }
        }

        return rdbytes;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.InputStream#reset()
     */
    @Override
    synchronized public void reset() throws IOException {
        if (mOrigInputStream != null) {
            mOrigInputStream.reset();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(long byteCount) throws IOException {
        if (mOrigInputStream != null) {
            final long startskip = byteCount;
            // Skipping goes through read() so skipped bytes are cached too; for example, asking
            // for 10 with 4 bytes left reads 4, the fifth read returns -1, byteCount stays at 6,
            // and 10 - 6 = 4 is returned.
            while (byteCount > 0 && read() != -1) {
                byteCount--;
            }
            return startskip - byteCount;
        } else {
            return 0;
        }
    }

}
