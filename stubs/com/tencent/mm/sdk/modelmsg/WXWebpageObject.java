// Stand-in for com.tencent.mm.sdk.modelmsg.WXWebpageObject of Tencent's WeChat (WX) open SDK, which is
// not on the class path: a plain data holder with only the members elmero.uiframe.util.ShareUtil
// uses.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
