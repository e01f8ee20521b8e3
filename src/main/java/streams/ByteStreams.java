/*
 * Static entry points that wrap sources and sinks in buffered versions and adapt sockets and input
 * streams into ByteSource and ByteSink. Each method only delegates to BufferedStreams or
 * StreamAdapters and keeps no state.
 */
package streams;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public abstract class ByteStreams {

    /**
     * The two buffer overloads are chosen by argument type: a ByteSource gets a source wrapper and
     * a ByteSink gets a sink wrapper.
     */
    public static final BufferedByteSource buffer(ByteSource source) {
        return BufferedStreams.bufferSource(source);
    }

    public static final BufferedByteSink buffer(ByteSink sink) {
        return BufferedStreams.bufferSink(sink);
    }

    /**
     * IOException from the socket adapter is passed straight to the caller.
     */
    public static final ByteSource source(Socket socket)
            throws IOException {
        return StreamAdapters.socketSource(socket);
    }

    public static final ByteSink sink(Socket socket)
            throws IOException {
        return StreamAdapters.socketSink(socket);
    }

    public static final ByteSource source(InputStream source) {
        return StreamAdapters.inputStreamSource(source);
    }

    /**
     * Passes the AssertionError to StreamAdapters for classification and returns its boolean
     * unchanged.
     */
    public static final boolean isSocketAssertionError(AssertionError e) {
        return StreamAdapters.isSocketAssertionError(e);
    }

}
