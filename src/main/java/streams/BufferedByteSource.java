/*
 * Declares a buffered byte source with typed reads, searches, peeking and an InputStream view. It
 * extends ReadableByteChannel, so NIO code can read from it.
 */
package streams;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

import okio.Buffer;
import okio.ByteString;
import okio.Options;

/**
 * Declares both buffer() and getBuffer(). This interface alone does not require the two to return
 * the same Buffer.
 */
public interface BufferedByteSource extends ByteSource, ReadableByteChannel {

    Buffer buffer();

    Buffer getBuffer();

    boolean exhausted();

    boolean request(long byteCount);

    /**
     * Reads that can run past the end declare EOFException, and callers have to handle it.
     * readString, skip, indexOf and select declare no checked exception.
     */
    void require(long byteCount) throws EOFException;

    byte readByte() throws EOFException;

    short readShort() throws EOFException;

    int readInt() throws EOFException;

    ByteString readByteString(long byteCount) throws EOFException;

    /**
     * The charset is passed in by the caller, while readUtf8 and readUtf8Line fix UTF-8.
     */
    String readString(Charset charset);

    byte[] readByteArray(long byteCount) throws EOFException;

    String readUtf8(long byteCount) throws EOFException;

    String readUtf8Line() throws EOFException;

    /**
     * Two search methods are declared: one for a whole byte sequence and one for any single
     * element of targetBytes. Both return a long position.
     */
    long indexOf(ByteString bytes);

    long indexOfElement(ByteString targetBytes);

    void skip(long byteCount);

    /**
     * The declared return type is the same interface, so a peeked view supports every read listed
     * here.
     */
    BufferedByteSource peek();

    InputStream inputStream();

    /**
     * Takes the plain ByteSink interface, so any sink type can receive the bytes. It returns the
     * count as a long.
     */
    long readAll(ByteSink sink);

    long readDecimalLong() throws EOFException;

    int select(Options options);
}
