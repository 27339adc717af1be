/*
 * Describes one region of the store's data area: its byte offset and length, a flag byte with an
 * occupied bit and a reserved bit, and an id equal to the index of the descriptor slot that holds
 * it. RecordFile reads and writes these fields, and BlockTable caches and edits the objects.
 */
package lordevio;

public class Block {


    private static final byte OCCUPIED_FLAG = 1;
    private static final byte RESERVED_FLAG = 2;

    private long offset;
    private int size;
    /**
     * Holds OCCUPIED_FLAG and RESERVED_FLAG. Each setter below changes only its own bit and leaves
     * the other bits as setFlags loaded them.
     */
    private byte flags;        
    private int id;
        
    public int getId() {
        return id;
    }
    
    void setId(int id) {
        this.id = id;
    }
    
    /**
     * Skips the reserved check in getOffset, so a reserved descriptor can still be written to
     * disk.
     */
    long getRawOffset() {
        return offset;
    }
     
    public long getOffset()
    {
        assert !isReserved();
        return offset;
    }

    void setOffset(long offset)
    {
        assert !isReserved();
        this.offset = offset;
    }

    
    public int getSize()
    {
        return size;
    }

    void setSize(int size)
    {
        this.size = size;
    }

    void setFlags(byte flags)  {
        this.flags = flags;
    }

   
    public boolean isOccupied()
    {
        if ((flags & OCCUPIED_FLAG) == OCCUPIED_FLAG)
            return true;
        else
            return false;
    }
    
    public boolean isReserved()
    {
        if ((flags & RESERVED_FLAG) == RESERVED_FLAG)
            return true;
        else
            return false;
    }

    /**
     * A descriptor with zero offset and zero flags counts as an empty slot whatever its size, and
     * clear produces exactly that state.
     */
    public boolean isInitialized() {
        return  offset != 0 || flags != 0;
    }

    public void clear()
    { 
        offset = 0;
        flags = 0;
        size = 0;
    }

    void setReserved(boolean reserved)    {
        if (reserved) {
            flags |= RESERVED_FLAG;
        } else {
            flags &= ~RESERVED_FLAG;
        }
    }

    void setOccupied(boolean value) {
        if (value) {
            flags |= OCCUPIED_FLAG;
        } else {
            flags &= ~OCCUPIED_FLAG;
        }
    }

    byte getFlags() { return flags; }

}
