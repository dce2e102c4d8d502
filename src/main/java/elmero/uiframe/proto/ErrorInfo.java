/*
 * Describes an error either as a list-item view or as a code with a reason. Each constructor fills
 * only its own fields, so the others stay null or zero.
 */
package elmero.uiframe.proto;

import elmero.uiframe.item.AbstractListItemData;

public class ErrorInfo {
	/**
	 * The negative codes mark network conditions, while 404 and 503 match the HTTP status numbers.
	 */
	public final static int ERR_NETWORK_POOR = -100;
	public final static int ERR_NETWORK_TIMEOUT = -101;
	public final static int ERR_HTTP_404 = 404;
	public final static int ERR_HTTP_503 = 503;
	public ErrorInfo(AbstractListItemData errdata) {
		mErrorViewData = errdata;
	}
	public ErrorInfo(int errCode, String reason) {
		setErrorCode(errCode);
		setReason(reason);
	}
	 public void setErrorCode(int errCode) {
		mErrorCode = errCode;
	}
	 public void setReason(String reason) {
		 mReason = reason;
	 }
	
	public int getErrorCode() {
		return mErrorCode;
	}
	public String getReason(){
		return mReason;
	}
	public AbstractListItemData getErrorListItemData(){
		return mErrorViewData;
	}
	AbstractListItemData mErrorViewData;
	int mErrorCode;
	String mReason;
}
