/*
 * Declares a buffered byte sink whose write methods return the sink itself, so calls can be
 * chained. It is also a WritableByteChannel for code that works with NIO channels.
 */
package streams;

import java.nio.channels.WritableByteChannel;

import okio.Buffer;
import okio.ByteString;

public interface BufferedByteSink extends ByteSink, WritableByteChannel {

    Buffer buffer();

    /**
     * The declared return type lets calls chain, as in sink.writeUtf8(s).writeByte(10).
     */
    BufferedByteSink write(ByteString byteString);

    BufferedByteSink write(byte[] source);

    BufferedByteSink write(byte[] source, int offset, int byteCount);

    /**
     * Redeclared without throws IOException, so callers of flush on this type do not have to catch
     * it.
     */
    @Override
    void flush();

    BufferedByteSink writeUtf8(String string);

    BufferedByteSink writeUtf8(String string,
                                     int beginIndex, int endIndex);

    /**
     * Decimal and hexadecimal long writes are two separate methods, and the method picked decides
     * how the number is written.
     */
    BufferedByteSink writeDecimalLong(long v);

    BufferedByteSink writeHexadecimalLong(long v);

    BufferedByteSink writeByte(int b);

    BufferedByteSink writeShort(int s);

    BufferedByteSink writeInt(int i);
}
