/*
 * Carries the outcome of a remote call over a data stream as a one-byte tag plus an optional
 * payload: a UTF message for TAG_MESSAGE, one byte for TAG_BYTE, an int lock reason for TAG_LOCKED
 * and a placeholder int for TAG_INTEROP. fromThrowable maps a caught exception to a tag, and write
 * and read serialize the tag and payload in matching order. On the receiving side, rethrow turns
 * any tag other than TAG_NONE back into a PeerDatabaseException.
 */
package lordevio;

import com.fensalix.db.LockingReason;
import com.fensalix.db.exceptions.BaseException;
import com.fensalix.db.exceptions.DataCorruptionException;
import com.fensalix.db.exceptions.DatabaseLockedException;
import com.fensalix.db.exceptions.DatabaseNeedsToBeUpgraded;
import com.fensalix.db.exceptions.InteropException;
import com.fensalix.db.exceptions.LoginException;
import com.fensalix.db.exceptions.NoDatabaseException;
import com.fensalix.db.exceptions.PeerDatabaseException;
import com.fensalix.db.exceptions.UnsupportedDatabaseVersionException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class RemoteStatus {

    /**
     * These tag values are the wire format, so both ends of the stream must use the same numbers.
     */
    static final byte TAG_NONE                   = 0;
    static final byte TAG_INTEROP                = 101;
    static final byte TAG_BYTE                   = 107;
    static final byte TAG_LOCKED                 = 108;
    static final byte TAG_LOGIN                  = 109;
    static final byte TAG_NO_DATABASE            = 110;
    static final byte TAG_NEEDS_UPGRADE          = 111;
    static final byte TAG_UNSUPPORTED_VERSION    = 112;
    static final byte TAG_CORRUPTION             = 113;
    /**
     * Never produced by fromThrowable, but rethrow still accepts it and treats it like
     * TAG_NEEDS_UPGRADE.
     */
    static final byte TAG_NEEDS_UPGRADE_OLD      = 114;
    static final byte TAG_MESSAGE                = 115;

    private byte tag;
    /**
     * Payload whose type depends on tag: a String for TAG_MESSAGE, an Integer for TAG_LOCKED, and
     * unset otherwise. write casts by tag, so tag and value must stay consistent.
     */
    private Object value;

    /**
     * Payload for TAG_BYTE only; it is public so callers set and read it directly, and it stays 0
     * unless assigned.
     */
    public byte byteValue;

    private RemoteStatus(byte tag) {
        this.tag = tag;
    }

    public boolean isSuccess() {
        if (tag==TAG_NONE) {
            return true;
        }
        return false;
    }

    public boolean isByteTag() {
        if (TAG_BYTE==tag) {
            return true;
        }
        return false;
    }

    public static RemoteStatus success() {
        return new RemoteStatus(TAG_NONE);
    }

    public static RemoteStatus byteTag() {
        return new RemoteStatus(TAG_BYTE);
    }

    public static RemoteStatus locked(int reason) {
        RemoteStatus rs = new RemoteStatus(TAG_LOCKED);
        rs.value = reason;
        return rs;
    }

    /**
     * Types are tested in a fixed order and the first match wins, so a listed type that extends
     * another listed one must be tested before its parent. Anything unmatched becomes TAG_MESSAGE
     * carrying its text.
     */
    public static RemoteStatus fromThrowable(Throwable t) {

        if (t instanceof InteropException) {
            return new RemoteStatus(TAG_INTEROP);
        }

        if (t instanceof DatabaseLockedException) {
            RemoteStatus rs = new RemoteStatus(TAG_LOCKED);
            // Only the serialized form of the lock reason is kept; rethrow rebuilds the reason
            // from it.
            rs.value = ((DatabaseLockedException) t).reason.toSerializeValue();
            return rs;
        }

        if (t instanceof NoDatabaseException) {
            return new RemoteStatus(TAG_NO_DATABASE);
        }

        if (t instanceof UnsupportedDatabaseVersionException) {
            return new RemoteStatus(TAG_UNSUPPORTED_VERSION);
        }

        if (t instanceof DatabaseNeedsToBeUpgraded) {
            return new RemoteStatus(TAG_NEEDS_UPGRADE);
        }

        if (t instanceof LoginException) {
            return new RemoteStatus(TAG_LOGIN);
        }

        if (t instanceof DataCorruptionException) {
            return new RemoteStatus(TAG_CORRUPTION);
        }

        RemoteStatus rs = new RemoteStatus(TAG_MESSAGE);
        // writeUTF takes no null, so a message-less exception is sent as its class name
        rs.value = t.getMessage() != null ? t.getMessage() : t.toString();
        return rs;

    }

    /**
     * Reads exactly the fields that write emits for each tag, and nothing more for an unknown tag.
     * The TAG_INTEROP int is read and dropped to keep the stream aligned.
     */
    public static RemoteStatus read(DataInputStream in) throws IOException {
        byte tag = in.readByte();
        RemoteStatus rs = new RemoteStatus(tag);
        if (tag==TAG_MESSAGE) {
            rs.value = in.readUTF();
        }
        else if (tag==TAG_BYTE) {
            rs.byteValue = in.readByte();
        }
        else if (tag==TAG_LOCKED) {
            rs.value = in.readInt();
        }
        else if (tag==TAG_INTEROP) {
            in.readInt();
        }
        return rs;
    }


    public void write(DataOutputStream out) throws IOException {
        out.writeByte(tag);
        if (tag==TAG_MESSAGE) {
            out.writeUTF((String)value);
        }
        else if (tag==TAG_BYTE) {
            out.writeByte(byteValue);
        }
        else if (tag==TAG_LOCKED) {
            out.writeInt((Integer)value);
        }
        else if (tag==TAG_INTEROP) {
            out.writeInt(1);
        }
    }

    /**
     * A TAG_MESSAGE tag throws with its text directly, and the other known tags wrap a new
     * exception of the matching type. TAG_BYTE and unknown tags leave t null, so a
     * PeerDatabaseException wrapping null is thrown.
     */
    public void rethrow() throws PeerDatabaseException {
        if (tag==TAG_NONE) {
            return ;
        }

        BaseException t = null;
        if (TAG_INTEROP==tag) {
            t = new InteropException();
        }
        else if (TAG_LOCKED==tag) {
            LockingReason reason = LockingReason.fromSerializeValue((Integer)value);
            // Only the decoded reason comes from the peer; the other two constructor arguments are
            // fixed here.
            t = new DatabaseLockedException(
                    null,
                    reason,
                    LockingReason.SYNC_WITH_SERVER);
        }
        else if (tag==TAG_NO_DATABASE) {
            t  = new NoDatabaseException();
        }
        else if (tag==TAG_UNSUPPORTED_VERSION) {
            t  = new UnsupportedDatabaseVersionException();
        }
        else if (tag==TAG_NEEDS_UPGRADE) {
            t  = new DatabaseNeedsToBeUpgraded();
        }
        else if (tag==TAG_LOGIN) {
            t  = new LoginException();
        }
        else if (tag==TAG_NEEDS_UPGRADE_OLD) {
            t  = new DatabaseNeedsToBeUpgraded();
        }
        else if (tag==TAG_CORRUPTION) {
            t  = new DataCorruptionException();
        }
        else if (tag==TAG_MESSAGE) {
           throw new PeerDatabaseException((String) value);
        }
        throw new PeerDatabaseException(t);
    }
 
}
