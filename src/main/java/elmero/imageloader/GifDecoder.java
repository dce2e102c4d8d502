/*
 * Decodes a GIF held in memory, or read fully from a stream into memory, into a list of
 * full-canvas ARGB bitmaps with per-frame delays. read resets all state with init, parses the
 * header and global colour table, then loops over blocks. Graphic control extensions set the
 * disposal, transparency and delay for the next image, and each image descriptor is LZW-decoded
 * into mPixels and composited by setPixels onto the shared canvas mImage. Any read past the end
 * sets STATUS_FORMAT_ERROR and stops the loop, but frames already added are kept. Work buffers are
 * dropped afterwards, so getDrawable only needs mFrames.
 */
package elmero.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import elmero.util.drawable.RecycledAnimationDrawable;

/**
 * Decodes a GIF (87a or 89a) into full-size ARGB frames with their delays: LZW image data, global
 * and local colour tables, interlacing, transparency and the frame disposal methods. read returns
 * STATUS_OK (0) when at least one frame was decoded; getDrawable then gives the animation.
 */
public class GifDecoder {

	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;
	public static final int STATUS_OPEN_ERROR = 2;

	/** Largest LZW code table size (12-bit codes). */
	private static final int MAX_STACK_SIZE = 4096;
	/** Delay used for frames that ask for 10 ms or less, as browsers do. */
	private static final int DEFAULT_DELAY = 100;

	private static class GifFrame {
		Bitmap image;
		int delay;

		GifFrame(Bitmap image, int delay) {
			this.image = image;
			this.delay = delay;
		}
	}

	// input
	private byte[] mData;
	/**
	 * Read position in mData; readByte advances it and never moves it past the end.
	 */
	private int mPos;
	/**
	 * Set to STATUS_FORMAT_ERROR by any short read; err() checks it to stop parsing.
	 */
	private int mStatus;

	// logical screen
	private int mWidth;
	private int mHeight;
	/**
	 * Global colour table with 256 ARGB entries, or null when the header has none.
	 */
	private int[] mGct;

	// current frame
	private int[] mAct;
	/**
	 * mAct, above, is the table the current image draws with: mLct when the image has one, else
	 * mGct.
	 */
	private int[] mLct;
	private boolean mInterlace;
	private int mIx, mIy, mIw, mIh;
	/**
	 * Disposal method of the current frame from its graphic control extension: 1 keep, 2 clear its
	 * area, 3 restore the previous canvas; readGraphicControlExt maps 0 to 1.
	 */
	private int mDispose = 0;
	private boolean mTransparency = false;
	private int mTransIndex;
	private int mDelay = 0;

	// previous frame
	private int mLastDispose = 0;
	/**
	 * Rectangle of the previous frame, which setPixels clears when mLastDispose is 2.
	 */
	private int mLrx, mLry, mLrw, mLrh;

	/**
	 * Canvas of mWidth*mHeight ARGB pixels carried from frame to frame; each frame bitmap is made
	 * from it.
	 */
	private int[] mImage;
	/**
	 * Canvas saved before a frame with disposal 3, copied back before the next frame is drawn.
	 */
	private int[] mPrevImage;
	/**
	 * Colour indexes of the current image in stored row order (interlaced order when mInterlace is
	 * set); reused while large enough.
	 */
	private byte[] mPixels;

	// LZW decoder working arrays
	private short[] mPrefix;
	/**
	 * With mPrefix this is the LZW table: entry n is the string of entry mPrefix[n] followed by
	 * byte mSuffix[n]. mPixelStack holds a string's bytes in reverse while it is unpacked.
	 */
	private byte[] mSuffix;
	private byte[] mPixelStack;
	/**
	 * A sub-block's size byte is at most 255, so 256 bytes always suffice.
	 */
	private final byte[] mBlock = new byte[256];
	private int mBlockSize = 0;

	private List<GifFrame> mFrames = new ArrayList<GifFrame>();

	public GifDecoder() {
	}

	/**
	 * True when data holds a GIF signature ("GIF87a" or "GIF89a") at offset.
	 */
	public static boolean isGif(byte[] data, int offset) {
		// Six bytes are needed for the signature; fewer give false rather than an index error.
		if (data == null || offset < 0 || data.length - offset < 6)
			return false;
		return isGifSignature(data, offset);
	}

	/**
	 * True when the stream holds a GIF signature offset bytes from its current position. The
	 * stream must support mark/reset and is reset to where it was; false for one without.
	 */
	public static boolean isGif(InputStream is, int offset) {
		if (is == null || offset < 0 || !is.markSupported())
			return false;
		byte[] head = new byte[6];
		// The read limit covers the skipped bytes and the signature, so reset still works
		// afterwards.
		is.mark(offset + head.length);
		try {
			if (!skipFully(is, offset))
				return false;
			int n = 0;
			while (n < head.length) {
				int r = is.read(head, n, head.length - n);
				if (r <= 0)
					break;
				n += r;
			}
			return n == head.length && isGifSignature(head, 0);
		} catch (IOException e) {
			return false;
		} finally {
			try {
				is.reset();
			} catch (IOException e) {
			}
		}
	}

	private static boolean isGifSignature(byte[] d, int o) {
		return d[o] == 'G' && d[o + 1] == 'I' && d[o + 2] == 'F' && d[o + 3] == '8'
				&& (d[o + 4] == '7' || d[o + 4] == '9') && d[o + 5] == 'a';
	}

	/**
	 * Decodes the GIF that starts at offset in data. Returns STATUS_OK, STATUS_FORMAT_ERROR (not a
	 * GIF, or no complete frame) or STATUS_OPEN_ERROR (no data).
	 */
	public int read(byte[] data, int offset) {
		init();
		if (data == null || offset < 0 || offset >= data.length) {
			mStatus = STATUS_OPEN_ERROR;
			return mStatus;
		}
		mData = data;
		mPos = offset;
		readHeader();
		if (!err()) {
			readContents();
		}
		// A file cut short after some complete frames still shows those frames.
		mStatus = mFrames.isEmpty() ? (mStatus == STATUS_OK ? STATUS_FORMAT_ERROR : mStatus) : STATUS_OK;
		// Only mFrames survives; the canvas and LZW tables are dropped to free memory.
		releaseWorkData();
		return mStatus;
	}

	/**
	 * Skips offset bytes of the stream and decodes the GIF in the rest of it. When decoding fails
	 * and the stream supports mark/reset, it is reset to where it was, so it can still be read
	 * another way.
	 */
	public int read(InputStream is, int offset) {
		init();
		if (is == null) {
			mStatus = STATUS_OPEN_ERROR;
			return mStatus;
		}
		// Marking with an unlimited read limit lets the stream be rewound even after it has been
		// read to the end.
		boolean marked = is.markSupported();
		if (marked)
			is.mark(Integer.MAX_VALUE);
		int status;
		try {
			if (!skipFully(is, offset)) {
				status = STATUS_FORMAT_ERROR;
			} else {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[16 * 1024];
				int n;
				// A read of 0 or -1 ends the copy; everything after the offset is buffered before
				// decoding.
				while ((n = is.read(buf, 0, buf.length)) > 0) {
					bos.write(buf, 0, n);
				}
				// The array overload runs init again, and its status is stored below.
				status = read(bos.toByteArray(), 0);
			}
		} catch (IOException e) {
			status = STATUS_OPEN_ERROR;
		}
		if (status != STATUS_OK && marked) {
			try {
				is.reset();
			} catch (IOException e) {
			}
		}
		mStatus = status;
		return status;
	}

	/**
	 * The decoded frames as an animation that repeats, each frame shown for its own delay; null
	 * when nothing was decoded.
	 */
	public AnimationDrawable getDrawable(Context context) {
		if (mFrames.isEmpty())
			return null;
		// With a null context the drawables are made without Resources.
		Resources res = context != null ? context.getResources() : null;
		RecycledAnimationDrawable animation = new RecycledAnimationDrawable();
		for (GifFrame frame : mFrames) {
			animation.addFrame(new BitmapDrawable(res, frame.image), frame.delay);
		}
		animation.setOneShot(false);
		return animation;
	}

	private static boolean skipFully(InputStream is, long count) throws IOException {
		while (count > 0) {
			// skip may return 0 before the end; a single read then tells end of stream (false)
			// from a stream that would not skip.
			long s = is.skip(count);
			if (s <= 0) {
				if (is.read() < 0)
					return false;
				s = 1;
			}
			count -= s;
		}
		return true;
	}

	private void init() {
		mStatus = STATUS_OK;
		// A fresh list, so a later read never adds to the list of an earlier decode.
		mFrames = new ArrayList<GifFrame>();
		mGct = null;
		mLct = null;
		mAct = null;
		mImage = null;
		mPrevImage = null;
		mWidth = 0;
		mHeight = 0;
		mDispose = 0;
		mLastDispose = 0;
		mTransparency = false;
		mDelay = 0;
	}

	private void releaseWorkData() {
		mData = null;
		mImage = null;
		mPrevImage = null;
		mPixels = null;
		mPrefix = null;
		mSuffix = null;
		mPixelStack = null;
	}

	private boolean err() {
		return mStatus != STATUS_OK;
	}

	private int readByte() {
		// Past the end this yields 0 and the error status, so callers can keep reading and check
		// err() afterwards instead of catching exceptions.
		if (mPos >= mData.length) {
			mStatus = STATUS_FORMAT_ERROR;
			return 0;
		}
		return mData[mPos++] & 0xff;
	}

	/** Little-endian unsigned 16-bit value. */
	private int readShort() {
		// Java evaluates left to right, so the first byte is the low one: bytes 0x10 0x01 give
		// 0x0110 = 272.
		return readByte() | (readByte() << 8);
	}

	/**
	 * Reads one data sub-block into mBlock and returns its size (0 for the block terminator).
	 */
	private int readBlock() {
		mBlockSize = readByte();
		if (mBlockSize > 0) {
			// A block cut short by the end of data is copied as far as it goes and flagged as an
			// error.
			int avail = mData.length - mPos;
			if (avail < mBlockSize) {
				System.arraycopy(mData, mPos, mBlock, 0, avail);
				mPos = mData.length;
				mStatus = STATUS_FORMAT_ERROR;
				mBlockSize = avail;
			} else {
				System.arraycopy(mData, mPos, mBlock, 0, mBlockSize);
				mPos += mBlockSize;
			}
		}
		return mBlockSize;
	}

	/** Skips data sub-blocks up to and including the terminator. */
	private void skip() {
		do {
			readBlock();
		} while (mBlockSize > 0 && !err());
	}

	private int[] readColorTable(int ncolors) {
		int nbytes = 3 * ncolors;
		// A table cut short fails the whole decode.
		if (mData.length - mPos < nbytes) {
			mStatus = STATUS_FORMAT_ERROR;
			return null;
		}
		// Always 256 entries, so any index in the image data is in range.
		int[] tab = new int[256];
		for (int i = 0; i < ncolors; i++) {
			int r = mData[mPos++] & 0xff;
			int g = mData[mPos++] & 0xff;
			int b = mData[mPos++] & 0xff;
			// Alpha 0xff keeps every real colour non-zero, so setPixels can use 0 to mean
			// transparent.
			tab[i] = 0xff000000 | (r << 16) | (g << 8) | b;
		}
		return tab;
	}

	private void readHeader() {
		if (mData.length - mPos < 6 || !isGifSignature(mData, mPos)) {
			mStatus = STATUS_FORMAT_ERROR;
			return;
		}
		mPos += 6;
		// logical screen descriptor
		mWidth = readShort();
		mHeight = readShort();
		int packed = readByte();
		boolean gctFlag = (packed & 0x80) != 0;
		// The table has 2^(n+1) entries for the low three bits n: 0 gives 2 entries and 7 gives
		// 256.
		int gctSize = 2 << (packed & 7);
		readByte(); // background colour index; disposal 2 clears to transparent instead
		readByte(); // pixel aspect ratio
		if (gctFlag && !err()) {
			mGct = readColorTable(gctSize);
		}
	}

	private void readContents() {
		boolean done = false;
		// Stops at the trailer or at the first error; a truncated file keeps the frames already
		// completed.
		while (!(done || err())) {
			int code = readByte();
			switch (code) {
			case 0x2C: // image descriptor
				readImage();
				break;
			case 0x21: // extension
				code = readByte();
				if (code == 0xF9) {
					readGraphicControlExt();
				} else {
					// application, comment and plain text extensions are not needed
					skip();
				}
				break;
			case 0x3B: // trailer
				done = true;
				break;
			case 0x00: // stray padding byte
				break;
			default:
				// Any other introducer means the data is not laid out as GIF blocks.
				mStatus = STATUS_FORMAT_ERROR;
			}
		}
	}

	private void readGraphicControlExt() {
		readByte(); // block size
		int packed = readByte();
		// Bits 2 to 4 of the packed byte: 0x09 gives disposal 2 and sets the transparency flag.
		mDispose = (packed & 0x1c) >> 2;
		if (mDispose == 0) {
			mDispose = 1; // unspecified: leave the frame in place
		}
		mTransparency = (packed & 1) != 0;
		// Delays are stored in hundredths of a second: 5 becomes 50 ms.
		mDelay = readShort() * 10;
		mTransIndex = readByte();
		readByte(); // block terminator
	}

	private void readImage() {
		mIx = readShort();
		mIy = readShort();
		mIw = readShort();
		mIh = readShort();
		int packed = readByte();
		boolean lctFlag = (packed & 0x80) != 0;
		mInterlace = (packed & 0x40) != 0;
		int lctSize = 2 << (packed & 7);
		if (lctFlag) {
			mLct = readColorTable(lctSize);
			mAct = mLct;
		} else {
			mAct = mGct;
		}
		// With neither a local nor a global table, colour indexes have nothing to map to.
		if (mAct == null) {
			mStatus = STATUS_FORMAT_ERROR;
		}
		if (err())
			return;

		int save = 0;
		if (mTransparency) {
			// The transparent index is zeroed in the table for this frame only and restored
			// afterwards, because the table may be the shared global one.
			save = mAct[mTransIndex];
			mAct[mTransIndex] = 0;
		}

		decodeImageData();
		// Skips any data sub-blocks the LZW decoder did not consume, up to the terminator.
		skip();
		if (!err()) {
			Bitmap frame = setPixels();
			// A stored delay of 1 (10 ms) becomes DEFAULT_DELAY; 2 (20 ms) is kept.
			int delay = mDelay > 10 ? mDelay : DEFAULT_DELAY;
			mFrames.add(new GifFrame(frame, delay));
		}

		if (mTransparency) {
			mAct[mTransIndex] = save;
		}
		// Graphic control values apply to one image only; the rectangle and disposal are kept for
		// the next setPixels.
		resetFrame();
	}

	private void resetFrame() {
		mLastDispose = mDispose;
		mLrx = mIx;
		mLry = mIy;
		mLrw = mIw;
		mLrh = mIh;
		mDispose = 0;
		mTransparency = false;
		mDelay = 0;
		mLct = null;
	}

	/**
	 * LZW-decodes the current image's data into mPixels, one colour index per pixel. Pixels the
	 * data does not reach are left at index 0.
	 */
	private void decodeImageData() {
		final int nullCode = -1;
		int npix = mIw * mIh;
		// Reused across frames while large enough.
		if (mPixels == null || mPixels.length < npix) {
			mPixels = new byte[npix];
		}
		if (mPrefix == null) {
			mPrefix = new short[MAX_STACK_SIZE];
			mSuffix = new byte[MAX_STACK_SIZE];
			mPixelStack = new byte[MAX_STACK_SIZE + 1];
		}

		int dataSize = readByte();
		if (dataSize < 1 || dataSize > 11) {
			// not a valid minimum code size
			mStatus = STATUS_FORMAT_ERROR;
			return;
		}
		// With dataSize 8, clear is 256, end of information 257 and the first new entry 258, and
		// codes start at 9 bits.
		int clear = 1 << dataSize;
		int endOfInformation = clear + 1;
		int available = clear + 2;
		int oldCode = nullCode;
		int codeSize = dataSize + 1;
		int codeMask = (1 << codeSize) - 1;
		// Codes below clear stand for themselves, as one-byte strings with no prefix.
		for (int code = 0; code < clear; code++) {
			mPrefix[code] = 0;
			mSuffix[code] = (byte) code;
		}

		int datum = 0, bits = 0, count = 0, first = 0, top = 0, pi = 0, bi = 0;
		int i = 0;
		while (i < npix) {
			// Pixels are popped from mPixelStack one at a time; a new code is read only when it is
			// empty.
			if (top == 0) {
				if (bits < codeSize) {
					// load more bytes into the bit buffer
					if (count == 0) {
						count = readBlock();
						if (count <= 0)
							break;
						bi = 0;
					}
					// Each byte goes above the bits already held, so codes come out least
					// significant bit first.
					datum += (mBlock[bi] & 0xff) << bits;
					bits += 8;
					bi++;
					count--;
					continue;
				}
				int code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;

				// A code beyond the next free entry cannot be valid and ends decoding like end of
				// information; the remaining pixels are zero-filled below.
				if (code > available || code == endOfInformation)
					break;
				if (code == clear) {
					codeSize = dataSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = nullCode;
					continue;
				}
				if (oldCode == nullCode) {
					mPixelStack[top++] = mSuffix[code];
					oldCode = code;
					first = code;
					continue;
				}
				int inCode = code;
				// The code is the entry about to be defined, so its string is the previous string
				// plus that string's own first byte.
				if (code == available) {
					mPixelStack[top++] = (byte) first;
					code = oldCode;
				}
				// Walks from the code down to a root entry, pushing suffixes, so the stack holds
				// the string reversed.
				while (code > clear) {
					mPixelStack[top++] = mSuffix[code];
					code = mPrefix[code];
				}
				first = mSuffix[code] & 0xff;
				mPixelStack[top++] = (byte) first;
				// A full table takes no new entries until the encoder sends a clear code.
				if (available < MAX_STACK_SIZE) {
					mPrefix[available] = (short) oldCode;
					mSuffix[available] = (byte) first;
					available++;
					// When the next entry no longer fits in codeSize bits, codes grow by one bit:
					// at available 512 with 9-bit codes, codeSize becomes 10 and codeMask 1023.
					if ((available & codeMask) == 0 && available < MAX_STACK_SIZE) {
						codeSize++;
						codeMask += available;
					}
				}
				oldCode = inCode;
			}
			// Popping reverses the push order, so pixels come out in string order.
			top--;
			mPixels[pi++] = mPixelStack[top];
			i++;
		}
		for (i = pi; i < npix; i++) {
			mPixels[i] = 0;
		}
	}

	/**
	 * Applies the previous frame's disposal to the canvas, draws the current frame on it and
	 * returns a copy of the canvas as the frame's bitmap.
	 */
	private Bitmap setPixels() {
		if (mImage == null) {
			// A screen size of 0 takes the first image's size.
			if (mWidth <= 0 || mHeight <= 0) {
				mWidth = Math.max(1, mIx + mIw);
				mHeight = Math.max(1, mIy + mIh);
			}
			mImage = new int[mWidth * mHeight];
		}
		int[] dest = mImage;

		if (mLastDispose == 3) {
			// restore to what was there before the previous frame
			if (mPrevImage != null) {
				System.arraycopy(mPrevImage, 0, dest, 0, dest.length);
			} else {
				// With no saved canvas, restoring falls back to clearing the previous frame's
				// area.
				mLastDispose = 2;
			}
		}
		if (mLastDispose == 2) {
			// clear the previous frame's area to transparent
			for (int y = mLry; y < mLry + mLrh && y < mHeight; y++) {
				int start = y * mWidth + mLrx;
				// Each row is cut at the canvas's right edge, so a frame wider than the screen
				// does not spill into the next row.
				int end = Math.min(y * mWidth + mWidth, start + mLrw);
				for (int k = start; k < end; k++) {
					dest[k] = 0;
				}
			}
		}

		// This frame will be undone by restoring, so the canvas as it is before the frame is drawn
		// is saved now.
		if (mDispose == 3) {
			if (mPrevImage == null) {
				mPrevImage = new int[dest.length];
			}
			System.arraycopy(dest, 0, mPrevImage, 0, dest.length);
		}

		// interlaced images store rows 0,8,16.. then 4,12.. then 2,6.. then 1,3..
		int pass = 1;
		int inc = 8;
		int iline = 0;
		for (int i = 0; i < mIh; i++) {
			int line = i;
			if (mInterlace) {
				while (iline >= mIh && pass < 4) {
					pass++;
					switch (pass) {
					case 2:
						iline = 4;
						break;
					case 3:
						iline = 2;
						inc = 4;
						break;
					case 4:
						iline = 1;
						inc = 2;
						break;
					}
				}
				line = iline;
				iline += inc;
			}
			line += mIy;
			// Rows below the canvas are dropped, and dlim cuts off columns past its right edge.
			if (line < mHeight) {
				int k = line * mWidth;
				int dx = k + mIx;
				int dlim = Math.min(dx + mIw, k + mWidth);
				int sx = i * mIw;
				while (dx < dlim) {
					int c = mAct[mPixels[sx++] & 0xff];
					// Only the transparent index maps to 0, so those pixels keep what the canvas
					// already shows.
					if (c != 0) {
						dest[dx] = c;
					}
					dx++;
				}
			}
		}
		// createBitmap copies the array, so later frames drawn into mImage do not change this
		// bitmap.
		return Bitmap.createBitmap(dest, mWidth, mHeight, Bitmap.Config.ARGB_8888);
	}
}
