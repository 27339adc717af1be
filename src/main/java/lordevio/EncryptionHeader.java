package lordevio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* Header describing the cipher parameters and the key,
* serialized to and from a byte array.
*/
class EncryptionHeader {

    static final byte CIPHER_ID = 1;
    static final byte MODE_ID = 1;
    static final byte FORMAT_FLAG = 1;

    // header format version
    byte version;
    // key bits
    short keyBits;
    // iteration count
    int iterations;
    // cipher used
    byte cipher;
    // mode used
    byte mode;
    // same length as the store's salt
    byte[] iv;
    // bytes for the key
    byte[] key;

    /**
     * Layout is version (1 byte), keyBits (2), iterations (4), cipher (1), mode (1), then iv and
     * key as raw bytes with no lengths, so both sizes must be derivable when reading back.
     */
    byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(baos);
        try {
            try {
                data.writeByte(version);
                data.writeShort(keyBits);
                data.writeInt(iterations);
                data.writeByte(cipher);
                data.writeByte(mode);
                data.write(iv);
                data.write(key);
            } finally {
                data.close();
                baos.close();
            }
        } catch (IOException ex) {
            // cannot happen
            throw new AssertionError(ex);
        }
        // toByteArray still works after close, since closing a ByteArrayOutputStream has no
        // effect.
        return baos.toByteArray();
    }

    void fromBytes(byte[] bytes) throws RecordStoreException {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes, 0, bytes.length);
            DataInputStream dis = new DataInputStream(bais);
            try {
                version = dis.readByte();
                keyBits = dis.readShort();
                iterations = dis.readInt();
                cipher = dis.readByte();
                mode = dis.readByte();
                // The iv length is not stored. It is taken from CryptoStore.SALT, so the two must
                // agree when the header is written.
                iv = new byte[CryptoStore.SALT.length];
                dis.readFully(iv);
                // Checked before keyBits is used to size the key.
                if (cipher != CIPHER_ID) throw new RecordStoreException("unknown cipher");
                // The key length is one cipher block plus keyBits / 8, so keyBits 256 gives 48 bytes.
                key = new byte[CryptoStore.BLOCK_SIZE + keyBits/8];
                dis.readFully(key);

            } finally {
                dis.close();
                bais.close();
            }
        } catch (IOException ex) {
            // a truncated header
            throw new RecordStoreException(ex);
        }

        // Mode and version are checked only after the whole header was read. Any bytes past the
        // key are ignored.
        if (cipher != CIPHER_ID || mode != MODE_ID || version != FORMAT_FLAG) throw new RecordStoreException("cipher params");
    }

}
