/*
 * Holds one byte range of a download: a start offset, an end offset and the position written so
 * far. Only the three offsets are serialized, as three 8-byte longs through DataOutputStream, so
 * each record is 24 bytes. That record size is measured once in the static initializer and then
 * used by DownloadBlocks for file layout. The error control and retry count live only in memory.
 * Accessors are synchronized, but the static helpers, cloneFrom and equals read the fields without
 * locking.
 */
package elmero.download;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class DownloadBlock {
    /**
     * Filled by the static block below by serializing an empty block; with three longs it comes to
     * 24 bytes.
     */
    public static int SIZE = 0;
    private long mStartOffset;
    private long mEndOffset;
    private long mCurrentOffset;
    /**
     * Not serialized and not copied by cloneFrom, so every restored or cloned block gets a fresh
     * ErrorControl and a retry count of 0.
     */
    private DownloadParser.ErrorControl mErrorControl = new DownloadParser.ErrorControl();  //错误控制
    private int mRetryCount;  //块的重连次数
    static {
        byte[] tmp = toByteArray(new DownloadBlock());
        SIZE = tmp.length;
    }
    /**
     * With start 100 and current 150 this gives 50 written bytes.
     */
    public synchronized long getWroteLength() {
        return mCurrentOffset - mStartOffset;
    }
    
    public synchronized long getBlockSize() {
        return mEndOffset - mStartOffset;
    }
    
    /**
     * Uses >=, so a write position that overran the end still counts as complete.
     */
    public synchronized boolean isComplete() {
        return mCurrentOffset >= mEndOffset;
    }
    
    public synchronized long getStartOffset() {
        return mStartOffset;
    }
    
    public synchronized void setStartOffset(long startOffset) {
        mStartOffset = startOffset;
    }
    
    public synchronized long getEndOffset() {
        return mEndOffset;
    }
    
    public synchronized void setEndOffset(long endOffset) {
        mEndOffset = endOffset;
    }
    
    public synchronized long getCurrentOffset() {
        return mCurrentOffset;
    }
    
    public synchronized void setCurrentOffset(long currentOffset) {
        mCurrentOffset = currentOffset;
    }
    
    /**
     * Goes negative when the write position has passed the end offset.
     */
    public synchronized long getLeftBytes() {
        return mEndOffset - mCurrentOffset;
    }

    public synchronized DownloadParser.ErrorControl getErrorControl() {
        return mErrorControl;
    }
    
    public synchronized int getRetryCount() {
        return mRetryCount;
    }
    
    public synchronized void setRetryCount(int retryCount) {
        this.mRetryCount = retryCount;
    }
    
    /**
     * Field order start, end, current must match fromByteArray. Returns null if writing fails.
     */
    public static byte[] toByteArray(DownloadBlock obj) {
        byte[] bytes = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream oos = new DataOutputStream(bos);
        try {
            oos.writeLong(obj.mStartOffset);
            oos.writeLong(obj.mEndOffset);
            oos.writeLong(obj.mCurrentOffset);
            bytes = bos.toByteArray();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                bos.close();
                oos.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    /**
     * Fewer than 24 bytes makes readLong throw, and the result is null; bytes beyond the first 24
     * are ignored.
     */
    public static DownloadBlock fromByteArray(byte[] bytes) {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        DataInputStream ois = new DataInputStream(bis);
        DownloadBlock obj = null;
        try {
            obj = new DownloadBlock();
            obj.mStartOffset = ois.readLong();
            obj.mEndOffset = ois.readLong();
            obj.mCurrentOffset = ois.readLong();
        }
        catch (Exception e) {
            obj = null;
        }
        finally {
            try {
                bis.close();
                ois.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return  obj;
    }

    /**
     * Returns null, not an empty array, for null or empty input.
     */
    public static DownloadBlock[] cloneFrom(DownloadBlock[] blocks) {
        if(blocks == null || blocks.length == 0) return null;
        int blockNum = blocks.length;
        DownloadBlock[] retBlocks = new DownloadBlock[blockNum];
        for(int i = 0; i < blockNum; i++) {
            retBlocks[i] = blocks[i].cloneFrom();
        }
        return retBlocks;
    }

    /**
     * Copies offsets only; the copy starts with its own ErrorControl and a retry count of 0.
     */
    public DownloadBlock cloneFrom() {
        DownloadBlock obj = new DownloadBlock();
        obj.mStartOffset = mStartOffset;
        obj.mCurrentOffset = mCurrentOffset;
        obj.mEndOffset = mEndOffset;
        return obj;
    }

    /**
     * Compares only start and end, so two blocks for the same range are equal whatever their
     * progress.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof DownloadBlock) || obj == null) return false;
        if (this == obj) {
            return true;
        }
        DownloadBlock other = (DownloadBlock) obj;
        if(this.mStartOffset != other.mStartOffset || this.mEndOffset != other.mEndOffset) {
            return false;
        }
        return true;
    }

    public String toString() {
        String readable = "{start=" + mStartOffset + ",end="+ mEndOffset + ",cur=" + mCurrentOffset + "}";
        return "" + readable;
    }
}
