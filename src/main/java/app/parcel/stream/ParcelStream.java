package app.parcel.stream;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import collection.KeyValueMap;

/**
 * Wrapper around an Android Parcel to allow reading and writing to it.
 *
 * The data is split into 'Blocks',
 * each block is introduced with {@code startBlock(int key)} and closed with {@code finishBlock()}.
 * Each block is prefixed with its size(int) allowing it to be skipped when searching for a key,
 * followed by its key(int).
 */
public class ParcelStream extends ParcelStreamBase {
    /* a string that is prepended and increased when nesting */
    public final String prefix;

    public final Parcel parcel;        /* parcel being handled */
    public final SparseIntArray offsets = new SparseIntArray(); /* offsets into parcel of block starts */
    public final int startPosition;    /* start of readable part of parcel */
    public final int endPosition;      /* end of readable part of parcel */
    public int readPosition;           /* current read position for parcel */
    public int openKey = -1;           /* key of the last started block, -1 before any block was started */
    public int currentKey = -1;        /* key for current position when reading parcel */

    /**
     * Create a ParcelStream over the given parcel with empty maps.
     * @param parcel to decode and encode from.
     */
    public ParcelStream(Parcel parcel) {
        // Reads from the current data position up to dataSize.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new KeyValueMap(), new KeyValueMap(), new KeyValueMap());
    }

    /**
     * Create a ParcelStream over a part of the given parcel.
     * @param parcel parcel to decode and encode from.
     * @param start start offset for this stream.
     * @param end end offset for this stream that should not be exceeded when reading.
     * @param prefix a string kept by this stream.
     * @param keyNameMap map passed to the base class.
     * @param dataNameMap map passed to the base class.
     * @param dataTypeMap map passed to the base class.
     */
    public ParcelStream(Parcel parcel, int start, int end, String prefix, KeyValueMap keyNameMap,
                           KeyValueMap dataNameMap, KeyValueMap dataTypeMap) {
        super(keyNameMap, dataNameMap, dataTypeMap);
        this.parcel = parcel;
        startPosition = start;
        endPosition = end;
        readPosition = start;
        this.prefix = prefix;
    }

    /**
     * Write a byte array to the parcel preceded by a length int.
     * If null is passed a length of -1 will be written to the parcel and no data will be written.
     * @param data byte array to write to the parcel or null.
     */
    @Override
    public void writeBytes(byte[] data) {
        if (data != null) {
            // Parcel.writeByteArray writes its own length too, so the length appears twice.
            // readBytes consumes both.
            parcel.writeInt(data.length);
            parcel.writeByteArray(data);
        } else {
            parcel.writeInt(-1);
        }
    }

    /**
     * Write a given char sequence to the parcel.
     * @param value to write, null is supported
     */
    @Override
    public void writeCharSequence(CharSequence value) {
        TextUtils.writeToParcel(value, parcel, 0);
    }

    /**
     * Write an int to the parcel.
     * @param data to write to the parcel.
     */
    @Override
    public void writeInt(int data) {
        parcel.writeInt(data);
    }

    /**
     * Write a Parcelable object to the parcel.
     * @param parcelable object to write to the parcel.
     */
    @Override
    public void writeParcelable(Parcelable parcelable) {
        parcel.writeParcelable(parcelable,0);
    }

    /**
     * Write a string to the parcel.
     * @param data string to write to the parcel.
     */
    @Override
    public void writeString(String data) {
        parcel.writeString(data);
    }

    /**
     * Start a new block, finishing the previous one first.
     *
     * A block is introduced with a size and a key,
     * the size is set when {@code finishBlock()} is called.
     */
    @Override
    public void startBlock(int key) {
        // Blocks at one level are sequential, never nested. Starting a block closes the previous
        // one.
        finishBlock(); // finish any existing block
        openKey = key;
        // Reusing a key overwrites its offset, so finishBlock would patch only the newest block of
        // that key.
        offsets.put(key, parcel.dataPosition());
        writeInt(0); /* reserve space for size */
        writeInt(key); /* write key */
    }

    /**
     * Finish the current block (if any) by writing its size to its start point,
     * this allows the data to be skipped.
     */
    @Override
    public void finishBlock() {
        // Negative keys never get a size. openKey is not reset, so a second call rewrites the same
        // block's size using the current position.
        if (openKey >= 0) {
            int pos = offsets.get(openKey);
            int end = parcel.dataPosition();
            parcel.setDataPosition(pos);
            // The size includes the 8-byte size-and-key header. For example, a block started at
            // 100 and finished at 140 stores 40.
            parcel.writeInt(end - pos);
            parcel.setDataPosition(end);
        }
    }

    /**
     * Create a sub stream starting at the current parcel position and ending at the read position,
     * or at this stream's end if the read position has not moved.
     * @return nested stream
     */
    @Override
    public ParcelStreamBase nested() {
        // Example: with start 0, end 200 and readPosition 0, the child reads up to 200. After
        // skipping to 120, it reads up to 120.
        return new ParcelStream(parcel, parcel.dataPosition(), (readPosition == startPosition)?endPosition:readPosition,prefix+"  ", keyNameMap, dataNameMap, dataTypeMap);
    }

    /**
     * Read a boolean from the parcel.
     * @return value from the parcel.
     */
    @Override
    public boolean readBoolean() {
        // Any non-zero int reads as true. writeBoolean writes only 1 or 0.
        return parcel.readInt() != 0;
    }

    /**
     * Read a byte array from the parcel.
     * If the parcel holds a negative length, null is returned.
     * @return data from the parcel.
     */
    @Override
    public byte[] readBytes() {
        int length = parcel.readInt();

        if (length < 0)
            return null;

        // Rejects lengths beyond the remaining data before allocating.
        if (length > parcel.dataAvail())
            throw new RuntimeException("bad array lengths");

        byte[] data = new byte[length];
        parcel.readByteArray(data);
        return data;
    }

    /**
     * Read a char sequence from the parcel.
     * @return value from the parcel.
     */
    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    /**
     * Move through the blocks until the one with the given key is reached.
     * Stops early when the current key sorts after the given key as a string.
     *
     * @param key to search for.
     * @return {@code true} when the key was found.
     */
    @Override
    public boolean skipToKey(int key) {
        // On success the parcel is positioned just after the found block's key, ready for its
        // body.
        while (readPosition < endPosition) {
            if (currentKey == key)
                return true;

            // Keys compare as decimal strings, so 10 sorts before 9. Blocks must be written in
            // that order, or the early stop misses keys. Example: searching 10 while at 9 returns
            // false.
            if (String.valueOf(currentKey).compareTo(String.valueOf(key)) > 0)
                return false;

            parcel.setDataPosition(readPosition);
            int size = parcel.readInt(); /* size */
            // A size under 8 cannot hold the header, and a size of 0 would never advance. Sizes
            // past endPosition would leave the stream.
            if (size < 8 || size > endPosition - readPosition)
                return false;
            currentKey = parcel.readInt();
            readPosition += size;
        }

        return currentKey == key;
    }

    /**
     * Read an int from the parcel.
     * @return int from the parcel.
     */
    @Override
    public int readInt() {
        return parcel.readInt();
    }

    /**
     * Read a Parcelable from the parcel.
     * @return an object encoded on the parcel.
     */
    @Override
    public Parcelable readParcelable() {
        // Parcelables must be loadable by this class's loader.
        return parcel.readParcelable(getClass().getClassLoader());
    }

    /**
     * Read a string from the parcel.
     * @return String from the parcel.
     */
    @Override
    public String readString() { return parcel.readString(); }

    /**
     * Write a boolean to the parcel as an int.
     * @param value to write to the parcel.
     */
    @Override
    public void writeBoolean(boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }
}
