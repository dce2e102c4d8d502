// Stand-in for com.tencent.mm.sdk.modelmsg.WXMusicObject of Tencent's WeChat (WX) open SDK, which is
// not on the class path: a plain data holder with only the members elmero.uiframe.util.ShareUtil
// uses.
package com.tencent.mm.sdk.modelmsg;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
	public String musicUrl;
}
