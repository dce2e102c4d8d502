// Stand-in for com.tencent.mm.sdk.modelmsg.WXMediaMessage of Tencent's WeChat (WX) open SDK, which is
// not on the class path: a plain data holder with only the members elmero.uiframe.util.ShareUtil
// uses.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	/** What the message carries: text, image, music, video or web page. */
	public interface IMediaObject {
	}

	public IMediaObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject object) {
		mediaObject = object;
	}
}
