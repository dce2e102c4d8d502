// Stand-in for com.tencent.mm.sdk.modelmsg.WXImageObject of Tencent's WeChat (WX) open SDK, which is
// not on the class path: a plain data holder with only the members elmero.uiframe.util.ShareUtil
// uses.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public String imageUrl;
}
