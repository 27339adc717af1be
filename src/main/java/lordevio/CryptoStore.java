package lordevio;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherKeyGenerator;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/** Record store that encrypts records with AES in CBC mode.
 *  Records are stored encrypted in an underlying file record store
 *  and returned decrypted.  A random data key, encrypted with a key
 *  derived from the password, is kept in the store's user header.
 */
public class CryptoStore
        implements RecordStore
{
    /** Header holding key derivation parameters and the encrypted data key */
    EncryptionHeader header = new EncryptionHeader();

    /** Salt */
    static final byte SALT[] =
        {
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
        };

    /** Block used for padding */
    byte paddingBlock[] = new byte[15];
    
    /** Cipher block size */
    static final int BLOCK_SIZE = 16;

    /** Underlying store holding the encrypted records */
    FileRecordStore store = new FileRecordStore();

    /** Data key used for the records */
    KeyParameter dataKey;
    
    /** Key derived from the user password */
    KeyParameter passwordKey;

    /** Key the ciphers are currently initialized with */
    KeyParameter currentKey;

    /** Remember if we're open */
    boolean open;

    /** Cipher used for reading */
    BufferedBlockCipher decryptor =
            new BufferedBlockCipher(new CBCBlockCipher(new AESFastEngine()));

    /** Cipher used for writing */
    BufferedBlockCipher encryptor =
            new BufferedBlockCipher(new CBCBlockCipher(new AESFastEngine()));

    /** Iterator wrapper to decrypt byte arrays */
    class CryptoReader
            implements RecordIterator
    {
        RecordIterator source;

        private CryptoReader(RecordIterator iterator)
        {
            this.source = iterator;
        }

        public boolean hasNext()
        {
            return source.hasNext();
        }

        public byte[] readNext() throws IOException, RecordStoreException
        {
            byte encrypted[] = source.readNext();
            return CryptoStore.this.decrypt(encrypted);
        }

        public int nextId() throws IOException, RecordStoreException
        {
            return source.nextId();
        }

    }

    /** Initialize both ciphers with the given key */
    private void setKey(KeyParameter sk) throws RecordStoreException
    {
        try
        {
            currentKey = sk;

            decryptor.init(false, currentKey);
            encryptor.init(true, currentKey);
        }
        catch(Exception e)
        {
            throw new RecordStoreException();
        }
    }

    /** Update the blob with the specified id to have new value 
     * 
     * @param id
     * @param data
     * @throws IOException
     * @throws RecordNotFoundException
     */
    public synchronized void update(int id, byte[] data, int start, int len) throws IOException, 
            RecordNotFoundException, RecordStoreException
    {
        data = encrypt(data, start, len);
        store.update(id, data, 0, data.length);
    }

    /** Add byte array as a new record 
     * 
     * @param data to add as a record
     * @return id of the added record
     */
    public synchronized int add(byte[] data, int start, int len) throws IOException, RecordStoreException
    {
        data = encrypt(data, start, len);
        return store.add(data, 0, data.length);
    }

    /** Read the specified ID
     * 
     * @param id to read
     * @return records value
     * @throws IOException 
     * @throws RecordNotFoundException 
     */
    public synchronized byte[] read(int id)
            throws IOException, RecordNotFoundException, RecordStoreException
    {
        byte encrypted[] = store.read(id);
        return decrypt(encrypted);
    }

    /**
     * Count records 
     * 
     * @return number of the records
     * @throws IOException 
     */
    public synchronized int countOccupied() throws IOException, RecordStoreException
    {
        return store.countOccupied();
    }

    /** 
     * Open a cursor over the records
     * 
     * @return iterator that returns all records decrypted
     * @throws IOException 
     */
    public synchronized RecordIterator openCursor() throws IOException, RecordStoreException
    {
        return new CryptoReader(store.openCursor());
    }

    /**
     * Encrypt a range of bytes.  A leading byte holds the number of
     * padding bytes appended to fill the last block.
     * 
     * @param data to be encrypted
     * @return encrypted data
     */
    private byte[] encrypt(byte[] data, int start, int len)
    {
        // padding so that count byte, data and padding fill whole blocks
        int pad = BLOCK_SIZE - ((len + 1) % BLOCK_SIZE);
        if (pad == BLOCK_SIZE)
        {
            pad = 0;
        }

        byte[] result = new byte[len + 1 + pad];

        // write the count of pad bytes to encoded
        int pos = encryptor
                .processByte((byte)pad, result, 0);
                
        // write the data to encoded data
        pos += encryptor
                .processBytes(data, start, len, result, pos);

        // write padding to encoded data
        pos += encryptor
                .processBytes(paddingBlock, 0, pad, result, pos);

        // write final block to result
        try
        {
            encryptor.doFinal(result, pos);
        }
        catch(InvalidCipherTextException ex)
        {
            // never thrown
            throw new AssertionError("invalid padding");
        }

        // return encrypted data
        return result;
    }

    /**
     * Decrypt the encoded byte array; the first decrypted byte holds
     * the number of padding bytes at the end.
     * 
     * @param encoded encrypted data
     * @return the decrypted data without count byte and padding
     * @throws RecordStoreException if padding byte is invalid
     */
    private byte[] decrypt(byte encoded[]) throws RecordStoreException
    {
        try
        {
            byte result[] = new byte[decryptor.getOutputSize(encoded.length)];
            int pos = decryptor.processBytes(encoded, 0, encoded.length, result, 0);
            try
            {
                decryptor.doFinal(result, pos);
            }
            catch(InvalidCipherTextException ex)
            {
                // never thrown
                throw new AssertionError("invalid padding");
            }

            // validate padding length and if invalid
            // assume encoded data is corrupt or tampered
            byte pad = result[0];
            if(pad < 0 || pad >= BLOCK_SIZE)
            {
                throw new RecordStoreException();
            }
            
            // remove padding length plus actual padding
            int len = result.length - 1 - pad;
            byte[] nopad = new byte[len];
            System.arraycopy(result, 1, nopad, 0, len);

            return nopad;
        }
        catch(Exception ex)
        {
            throw new RecordStoreException(ex);
        }
    }

    /**
     * Derive the password key from the password and decrypt the data
     * key stored in the header with it.
     *
     * @param password string to derive key from
     */
    public synchronized void setPassword(String password) throws RecordStoreException
    {
        passwordKey = deriveKey(password);
        deriveKeys();
    }

    private void deriveKeys() throws RecordStoreException
    {
        // decrypt the data key with the password key
        setKey(passwordKey);
        dataKey = toKeyParameter(decrypt(header.key));
        setKey(dataKey);
    }

    /** Set the password key directly.
     * 
     * @param key bytes to set
     * @throws RecordStoreException
     */
    public synchronized void setKeyBytes(byte key[]) throws RecordStoreException
    {
        passwordKey = new KeyParameter(key);
        deriveKeys();
    }

    /** Check the supplied password and return true if it is correct
     * 
     * @param password to check
     * @return true if correct
     */
    public synchronized boolean checkPassword(String password) throws RecordStoreException
    {
        KeyParameter trial = deriveKey(password);
        return Arrays.equals(trial.getKey(), passwordKey.getKey());
    }

    /** Check a key byte array. */
    public synchronized boolean checkKey(byte[] key)
    {
        return Arrays.equals(passwordKey.getKey(), key);
    }

    /** Get the key bytes */
    public synchronized byte[] getKeyBytes()
    {
        return passwordKey.getKey().clone();
    }

    /** Change the password and write file 
     * 
     * @param oldPassword to check
     * @param newPassword to set
     * @return true the password was changed because old key was correct
     * @throws RecordStoreException if decryption fails
     * @throws IOException if IO fails
     */
    public synchronized boolean changePassword(String oldPassword, String newPassword)
            throws RecordStoreException, IOException
    {
        if(!checkPassword(oldPassword))
        {
            return false;
        }
        // encrypt the data key with the new password and write it out
        byte[] dataKeyBytes = dataKey.getKey();
        passwordKey = deriveKey(newPassword);
        setKey(passwordKey);
        byte[] encryptedKeyBytes = encrypt(dataKeyBytes, 0, dataKeyBytes.length);
        header.key = encryptedKeyBytes;
        byte[] headerBytes = header.toBytes();
        store.writeUserHeader(headerBytes);
        store.flush();
        setKey(dataKey);
        return true;
    }

    /** Derive an AES key from the password 
     * 
     * @param password
     */
    private KeyParameter deriveKey(String password)
    {
        // get password chars
        char[] pwd = password.toCharArray();

        // PBKDF2 with the salt and iteration count from the header
        PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();
        generator.init(PBEParametersGenerator.PKCS5PasswordToBytes(pwd),
                header.iv, header.iterations);

        // get the KeyParameter
        return (KeyParameter)generator
                .generateDerivedParameters(header.keyBits);
    }

    /** Delete the record
     * 
     * @param id
     * @throws IOException 
     * @throws RecordNotFoundException
     */
    public synchronized void delete(int id) throws RecordNotFoundException, RecordStoreException, IOException
    {
        store.delete(id);
    }

    /** Close the store and clear the keys */
    public synchronized void close()
    {
        try
        {
            store.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        if(passwordKey != null)
        {
            Arrays.fill(passwordKey.getKey(), (byte)0);
            passwordKey = null;
        }

        if(dataKey != null)
        {
            Arrays.fill(dataKey.getKey(), (byte)0);
            dataKey = null;
        }

        open = false;
    }

    /** Flush changes to stable storage */
    public synchronized void flush() throws IOException
    {
        store.flush();
    }

    /** Create the store with a new random data key encrypted by the password
     * @throws IOException iff store.create(file, initialSize, headerBytes)
     */
    public synchronized void create(File file, int initialSize, int iterations, short keyBits, String password)
            throws IOException
    {
        if(open)
        {
            throw new IllegalStateException();
        }

        try
        {
            // set up parameters for regeneration of the key
            header.version = EncryptionHeader.FORMAT_FLAG;
            header.iterations = iterations;
            header.keyBits = keyBits;
            header.mode = EncryptionHeader.MODE_ID;
            header.cipher = EncryptionHeader.CIPHER_ID;
            header.iv = new byte[SALT.length];		// random salt
            new SecureRandom().nextBytes(header.iv);

            // generate the random key
            byte[] decryptedKey = generateKey(keyBits);

            // derive the KeyParameter from the password
            KeyParameter passwordKeyParameter = deriveKey(password);

            // encrypt the data key with the password key
            try
            {
                setKey(passwordKeyParameter);
            }
            catch(RecordStoreException s)
            {
                throw new Error();
            }

            byte[] encryptedData = encrypt(decryptedKey, 0, decryptedKey.length);
            header.key = encryptedData;

            // records are written with the data key, as after setPassword
            passwordKey = passwordKeyParameter;
            dataKey = toKeyParameter(decryptedKey);
            try
            {
                setKey(dataKey);
            }
            catch(RecordStoreException s)
            {
                throw new Error();
            }

            // write the header
            byte[] headerBytes = header.toBytes();
            store.create(file, initialSize, headerBytes);
            open = true;

        }
        finally
        {
            if(!open)
            {
                close();
            }
        }
    }

    /** Open store and read its header */
    public synchronized void open(File file) throws IOException, RecordStoreException
    {
        if(open)
        {
            throw new IllegalStateException();
        }

        try
        {
            store.open(file);

            byte headerBytes[] = store.readUserHeader();
            header.fromBytes(headerBytes);

            open = true;
        }
        finally
        {
            if(!open)
            {
                close();
            }
        }

    }

    public synchronized String dumpById() throws RecordStoreException, IOException
    {
        return store.dumpById();
    }

    public synchronized String dumpByOffset() throws RecordStoreException, IOException
    {
        return store.dumpByOffset();
    }

    public synchronized int countUsed() throws RecordStoreException, IOException
    {
        return store.countUsed();
    }

    public synchronized int addRecord() throws RecordStoreException, IOException
    {
        return store.addRecord();
    }

    /** Generate a random key of the specified size in bits. */
    private byte[] generateKey(int keyBits)
    {
        SecureRandom rand = new SecureRandom();
        KeyGenerationParameters params = new KeyGenerationParameters(rand, keyBits);
        CipherKeyGenerator g = new CipherKeyGenerator();
        g.init(params);
        return g.generateKey();
    }

    /** Convert key bytes to a KeyParameter via SecretKeySpec. */
    private KeyParameter toKeyParameter(byte keyBytes[])
    {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        return new KeyParameter(key.getEncoded());
    }

    /**
     * Get the capacity of the underlying store.
     * @return capacity of the underlying store
     */
    public synchronized int capacity()
    {
        return store.capacity();
    }

    public synchronized void export(OutputStream out) throws IOException
    {
        store.export(out);
    }

}
