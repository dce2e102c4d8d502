// Stand-in for com.tencent.tauth.IUiListener of Tencent's QQ open SDK, which is not on the class
// path: the result listener of a QQ share, as elmero.uiframe.util.ShareUtil implements it.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
