/*
 * Stores download progress in a side file whose layout is an 8-byte header holding the total
 * download length, followed by fixed-size DownloadBlock records. The constructor opens the file
 * and sizes it for the requested block count, then zeroes it if it is new. readFromStorage works
 * out the block count from the file size and reads each record. It then rebuilds any ranges that
 * do not match an even split of the stored length. syncToStorage and updateDownloadBlock write
 * records back by index. I/O errors are printed and swallowed, so callers see null, 0 or no change
 * instead of exceptions.
 */
package elmero.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import elmero.download.db.DownloadField;

public class DownloadBlocks {
    //头部用来存放下载文件的大小
    private final int LONG_BYTE_SIZE = 8;
    /**
     * The header is a single long, the total length written by setFileLength.
     */
    private final int HEADSIZE = LONG_BYTE_SIZE;
    private RandomAccessFile mRandomAccessFile;
    private String mBlockFileName = "";
    /**
     * Always 0 here; every header and record position is computed relative to it.
     */
    private int mDataOffset = 0;
    
    public DownloadBlocks(String blkfilename, int blocknum) {
        try {
            mDataOffset = 0;
            mBlockFileName = blkfilename;
            File myTempFile = new File(blkfilename);
            // Checked before RandomAccessFile in "rw" mode creates the file, so it reflects
            // whether the file existed beforehand.
            boolean isExist = myTempFile.exists();
            mRandomAccessFile = new RandomAccessFile(blkfilename, "rw");
            // For 3 blocks this is 0 + 8 + 24 * 3 = 80 bytes. setLength also truncates or extends
            // an existing file, so a file written for a different block count is reshaped to this
            // one.
            int filelength = mDataOffset + HEADSIZE + DownloadBlock.SIZE * blocknum;
            mRandomAccessFile.setLength(filelength);
            if(!isExist) {// 没文件则创建并且初始化
                // reset zeroes the header and every record, so the stored length and all offsets
                // start at 0.
                myTempFile.createNewFile();
                reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "/sdcard/a.apk" becomes "/sdcard/.a.apk", a bare "a.apk" becomes the download directory plus
     * "/.a.apk", and with a null context it becomes "./.a.apk". A name whose only slash is at
     * index 0 also takes the bare-name branch.
     */
    public static String createBlockName(Context context, String downloadfilename) {
        String filepath = "";
        String filename = "";
        int lastIndex = downloadfilename.lastIndexOf("/");
        if(lastIndex <= 0) {
            if(context == null) {
                filepath = "./";
            } else {
                filepath = DownloadField.getDownloadDirPath(context) + "/";
            }
            filename = downloadfilename;
        } else {
            filepath = downloadfilename.substring(0, lastIndex+1);
            filename = downloadfilename.substring(lastIndex+1);
        }
        return filepath + "." + filename;
    }

    public void reset() {
        try {
            // Writes zeros from the current file pointer, which is 0 right after the constructor
            // opens the file.
            int len = (int)mRandomAccessFile.length();
            byte[] buffer = new byte[len];
            for (int i = 0; i < len; i++) {
                buffer[i] = 0;
            }
            mRandomAccessFile.write(buffer);
            flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DownloadBlock[] readFromStorage() {
        if(mRandomAccessFile == null) return null;
        long filelength = 0;
        try {
            filelength = mRandomAccessFile.length();
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }
        // A file too short to hold even one record gives null.
        long leftblocklen = filelength - mDataOffset - HEADSIZE;
        if(leftblocklen < DownloadBlock.SIZE) return null;

        // Any leftover bytes beyond whole records are ignored here, unlike getBlockNum, which
        // returns 0 in that case.
        int blocknum = (int)leftblocklen / DownloadBlock.SIZE;
        filelength = getFileLength();
        // With a stored length of 1000 and 3 blocks, blocksize is 333 and the last block is 334,
        // giving [0,333), [333,666) and [666,1000).
        long blocksize = (int)(filelength / blocknum);
        long lastblocksize = filelength - (blocknum -1) * blocksize;
        long startoffset = 0;
        long endoffset = 0;
        
        DownloadBlock[] blocks = new DownloadBlock[blocknum];
        DownloadBlock tempblock;
        DownloadBlock lastblock;
        int lastblockindex = blocknum - 1;

        // 先把所有block读进来
        for(int i = 0; i < blocknum; i++) {
            blocks[i] = getDownloadBlock(i);
        }
        lastblock = blocks[lastblockindex];
        // 检查所有block正确性
        for(int i = 0; i < blocknum; i++) {
            tempblock = blocks[i];
            startoffset = (i) * blocksize;
            endoffset = 0;
            if(i<(blocknum-1)) {
                endoffset = startoffset + blocksize;
            } else {
                endoffset = startoffset + lastblocksize;
            }
            // When the last record's end differs from the stored length, every block is rebuilt
            // and its progress reset to its start. For example, after setFileLength(1000) on
            // freshly zeroed records, the last end is 0, so all three ranges above are written in.
            if(startoffset!=tempblock.getStartOffset() || filelength!=lastblock.getEndOffset())
            {
                blocks[i].setStartOffset(startoffset);
                blocks[i].setCurrentOffset(startoffset);
                blocks[i].setEndOffset(endoffset);
            }
        }
        return blocks;
    }

    /**
     * Array index i goes to record i; each write is followed by flush.
     */
    public void syncToStorage(DownloadBlock[] blocks) {
        if(blocks == null || mRandomAccessFile == null)
            return;
        for(int i = 0; i < blocks.length; i++) {
            updateDownloadBlock(i, blocks[i]);
        }
    }

    /**
     * Gives 0 when the file is closed or when its body is not an exact multiple of the record
     * size.
     */
    public int getBlockNum() {
        int blocknum = 0;
        if(mRandomAccessFile != null) {
            try {
                long leng = mRandomAccessFile.length();
                long blocklen = leng - mDataOffset - HEADSIZE;
                blocknum = (int)(blocklen / DownloadBlock.SIZE);
                if(blocklen%DownloadBlock.SIZE != 0) {
                    blocknum = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return blocknum;
    }

    public void close() {
        if (mRandomAccessFile != null) {
            try {
                mRandomAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Nulling the field turns every later read or write into a no-op through the null
            // checks.
            mRandomAccessFile = null;
        }
    }

    /**
     * Rebuilds the name with createBlockName, so it finds the file only if it was created under
     * that same name.
     */
    public static void deleteBlkFile(Context context, String downloadfile) {
        String blkname = createBlockName(context, downloadfile);
        File file = new File(blkname);
        if(file.exists()) {
            file.delete();
        }
    }

    public void deleteFile() {
        File file = new File(mBlockFileName);
        file.delete();
    }

    
    
    /**
     * Writes the header at mDataOffset, which readFromStorage later uses to check and rebuild the
     * block ranges.
     */
    public void setFileLength(long length) {
        if (mRandomAccessFile != null) {
            try {
                long destOffset = mDataOffset;
                mRandomAccessFile.seek(destOffset);
                mRandomAccessFile.writeLong(length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when the file is closed or the read fails, which readFromStorage cannot tell apart
     * from a real length of 0.
     */
    public long getFileLength() {
        long length = 0;
        if (mRandomAccessFile == null) {
            return length;
        } else {
            long destOffset = mDataOffset;
            try {
                mRandomAccessFile.seek(destOffset);
                length = mRandomAccessFile.readLong();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return length;
    }

    public DownloadBlock getDownloadBlock(int blockindex) {
        DownloadBlock block = null;
        if(mRandomAccessFile != null) {
            try {
                byte[] buffer = new byte[DownloadBlock.SIZE];
                // Block 2 sits at 0 + 8 + 24 * 2 = 56.
                long srcOffset = mDataOffset + HEADSIZE + DownloadBlock.SIZE * blockindex;
                mRandomAccessFile.seek(srcOffset);
                mRandomAccessFile.read(buffer, 0, DownloadBlock.SIZE);
                block = DownloadBlock.fromByteArray(buffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return block;
    }

    public void updateDownloadBlock(int blockindex, DownloadBlock downloadBlock) {
        if(mRandomAccessFile != null) {
            // Write failures are silently ignored, so a record may stay stale without any sign.
            byte[] buffer = DownloadBlock.toByteArray(downloadBlock);
            long destOffset = mDataOffset + HEADSIZE + DownloadBlock.SIZE * blockindex;
            try {
                mRandomAccessFile.seek(destOffset);
                mRandomAccessFile.write(buffer, 0, DownloadBlock.SIZE);
                flush();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Empty, so the flush calls after writes add no extra syncing.
     */
    public void flush() {
    }
    
    /**
     * Closes the file when the object is collected without close having been called.
     */
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
