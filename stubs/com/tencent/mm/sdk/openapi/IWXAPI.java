// Stand-in for com.tencent.mm.sdk.openapi.IWXAPI of Tencent's WeChat (WX) open SDK, which is not on
// the class path: only the members elmero.uiframe.util.ShareUtil calls.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	int getWXAppSupportAPI();

	boolean sendReq(SendMessageToWX.Req req);
}
