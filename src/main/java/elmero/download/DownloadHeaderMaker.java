/*
 * Builds the HTTP headers for one download request, chiefly its byte Range. The range comes either
 * from a start offset and file length or from a DownloadBlock's current and end offsets. On CMWAP
 * or other WAP networks each request is limited to one chunk: 100 KiB when starting at offset 0,
 * otherwise up to MAX_PARTIAL_LENGTH, cut to the known end. On other networks the range is
 * open-ended or runs to the block end.
 */
package elmero.download;

import android.content.Context;
import android.net.NetworkInfo;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpRequestBase;

import elmero.loader.dataloader.DefaultHttpHeaderMaker;
import elmero.util.NetworkManager;

public class DownloadHeaderMaker extends DefaultHttpHeaderMaker
{
    private Context mContext;
    private int mResType;
    private long mStartOffset;
    private long mFileLength;
    private DownloadBlock mDownloadBlock;

    /**
     * 1024000 bytes, so a chunk that starts at S ends at S + 1023999.
     */
    private final static long MAX_PARTIAL_LENGTH = 1000 * 1024L; // cmwap分块下载，最大分1块的长度

    /**
     * A length of 0 or less is treated as unknown, so chunked ranges are not cut to the file end.
     */
    public DownloadHeaderMaker(Context context, long startOffset, long length, int resType, int resSubType, String referer)
    {
        super(context);
        mContext = context;
        mStartOffset = startOffset;
        mResType = resType;
        mFileLength = length;
    }

    public DownloadHeaderMaker(Context context, long startOffset, long length, int resType, int resSubType)
    {
        this(context, startOffset, length, resType, resSubType, null);
    }

    /**
     * Offsets are read from the block each time makeHeader runs, so the mStartOffset and
     * mFileLength fields stay unused here.
     */
    public DownloadHeaderMaker(Context context, DownloadBlock block, int resType, int resSubType, String referer)
    {
        super(context);
        mResType = resType;
        mDownloadBlock = block;
        mContext = context;
    }

    @Override
    public void makeHeader(HttpRequestBase request, boolean isgzip)
    {
        super.makeHeader(request, isgzip);
        // Removes any Range left on the request so that only the one computed below is sent.
        request.removeHeaders("Range");
        if (mResType == 5)
        {
            request.removeHeaders("X-Up-Calling-Line-ID");
            request.addHeader("Accept", "*/*");

        }
        else if (mResType == 3)
        {
            request.addHeader("accept", "*/*");
        }

        if (mDownloadBlock == null)
        {
            if (mStartOffset >= 0L)
            {
                NetworkInfo info = NetworkManager.getActiveNetworkInfo(mContext);
                if (NetworkManager.isCMWAPNetwork(info) || NetworkManager.isOtherWAPNetwork(info))
                {
                    // For example, a start of 2048000 gives an end of 3071999.
                    long endOffset = mStartOffset + MAX_PARTIAL_LENGTH - 1;
                    if (mStartOffset == 0)
                    {
                        // 片头请求100k
                        endOffset = 100 * 1024L - 1;
                    }
                    // 做个防范，防止无端发生长度较长的请求
                    if (endOffset >= mFileLength && mFileLength > 0)
                    {
                        // For example, a 50000-byte file starting at 0 would ask for 0-102399,
                        // which is cut to 0-49999.
                        endOffset = mFileLength - 1;
                    }

                    request.addHeader("Range", "bytes=" + mStartOffset + "-" + endOffset);
                }
                else if (mStartOffset > 0)
                {
                    // At offset 0 no Range is added, so the whole file is requested.
                    request.addHeader("Range", "bytes=" + mStartOffset + "-");
                }
            }
        }
        else
        {
            NetworkInfo info = NetworkManager.getActiveNetworkInfo(mContext);
            long startoffset = mDownloadBlock.getCurrentOffset();
            long endoffset = mDownloadBlock.getEndOffset();

            if (NetworkManager.isCMWAPNetwork(info) || NetworkManager.isOtherWAPNetwork(info))
            {
                long endOffset = startoffset + MAX_PARTIAL_LENGTH - 1;
                if (startoffset == 0)
                {
                    // 片头请求100k
                    endOffset = 100 * 1024L - 1;
                }
                // 做个防范，防止无端发生长度较长的请求
                if (endOffset >= endoffset && endoffset > 0)
                {
                    // The block's end offset is exclusive, so the last byte requested is one
                    // before it.
                    endOffset = endoffset - 1;
                }
                request.addHeader("Range", "bytes=" + startoffset + "-" + endOffset);
            }
            else
            {
                // An end offset of 0 or less means the block has no fixed end.
                if (endoffset <= 0)
                {
                    // 从起始偏移到文件尾
                    request.addHeader("Range", "bytes=" + startoffset + "-");
                }
                else
                {
                    request.addHeader("Range", "bytes=" + startoffset + "-" + (endoffset - 1));
                }
            }
        }
    }

    @Override
    public HttpHost getProxy(String url)
    {
        return super.getProxy(url);
    }
}
