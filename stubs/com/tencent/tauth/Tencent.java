// Stand-in for com.tencent.tauth.Tencent of Tencent's QQ open SDK, which is not on the class path:
// only the members elmero.uiframe.util.ShareUtil calls. QQ is not on the device, so a share is
// answered at once with an error to the listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {
	private final String mAppId;

	private Tencent(String appId) {
		mAppId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		if (listener != null) {
			listener.onError(new UiError(-1, "QQ is not installed", "appid=" + mAppId));
		}
	}
}
