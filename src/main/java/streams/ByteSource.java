package streams;

import java.io.Closeable;
import java.io.IOException;

/**
 * Unlike ByteSink, close here keeps the checked IOException declared by Closeable.
 */
public interface ByteSource extends Closeable {

    long read(DataBuffer sink, long byteCount);

    IoTimeout timeout();

    @Override
    void close() throws IOException;
}
