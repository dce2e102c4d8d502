// Stand-in for com.tencent.mm.sdk.openapi.WXAPIFactory of Tencent's WeChat (WX) open SDK, which is
// not on the class path. WeChat is not on the device, and the API it makes answers so: not
// installed, no supported API level, nothing registered or sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return false;
			}

			@Override
			public boolean isWXAppInstalled() {
				return false;
			}

			@Override
			public int getWXAppSupportAPI() {
				return 0;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				return false;
			}
		};
	}
}
