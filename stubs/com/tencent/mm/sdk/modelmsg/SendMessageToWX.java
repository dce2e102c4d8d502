// Stand-in for com.tencent.mm.sdk.modelmsg.SendMessageToWX of Tencent's WeChat (WX) open SDK, which is
// not on the class path: a plain data holder with only the members elmero.uiframe.util.ShareUtil
// uses.
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {
	/** A request to send a message to a WeChat chat or to the timeline. */
	public static class Req {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
