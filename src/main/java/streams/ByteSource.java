/*
 * Declares the basic byte source. It reads into an okio Buffer up to a byte count and returns a
 * long result.
 */
package streams;

import java.io.Closeable;
import java.io.IOException;

import okio.Buffer;
import okio.Timeout;

public interface ByteSource extends Closeable {

    long read(Buffer sink, long byteCount);

    Timeout timeout();

    /**
     * Unlike ByteSink.close, this keeps throws IOException, so callers have to handle it.
     */
    @Override
    void close() throws IOException;
}
