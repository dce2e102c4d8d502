/*
 * Wraps one android.util.JsonReader around a Reader and hands its token stream to
 * JsonObjectReader, which does all the reading.
 */
package com.android.json.stream;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * A JSON token stream over a Reader, read into objects by JsonObjectReader. The tokenizing is
 * done by the platform's android.util.JsonReader.
 */
public class JsonReader implements Closeable {
    private final android.util.JsonReader mReader;

    public JsonReader(Reader in) {
        mReader = new android.util.JsonReader(in);
    }

    /**
     * Lenient mode accepts the usual deviations from strict JSON, such as unquoted names and
     * single-quoted strings.
     */
    public void setLenient(boolean lenient) {
        mReader.setLenient(lenient);
    }

    /**
     * Closes the reader and the underlying Reader.
     */
    @Override
    public void close() throws IOException {
        mReader.close();
    }

    /**
     * Package-private so only readers in this package move the stream; every JsonObjectReader
     * built on this instance shares its one position.
     */
    android.util.JsonReader getTokenReader() {
        return mReader;
    }
}
