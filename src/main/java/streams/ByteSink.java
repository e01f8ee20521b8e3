/*
 * Declares the basic byte sink: a bulk write from an okio Buffer, a timeout, and flush and close
 * without checked exceptions.
 */
package streams;

import java.io.Closeable;
import java.io.Flushable;

import okio.Buffer;
import okio.Timeout;

public interface ByteSink extends Closeable, Flushable {

    void write(Buffer source, long byteCount);

    Timeout timeout();

    @Override
    void flush();

    /**
     * Overrides Closeable.close without IOException, so callers do not have to catch on close.
     */
    @Override
    void close();
}
