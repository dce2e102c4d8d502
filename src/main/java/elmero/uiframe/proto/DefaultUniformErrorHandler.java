/*
 * Looks up the name of an error handler class, first in the Activity's intent and then in the
 * application meta-data. It creates that handler by reflection with the given Context and forwards
 * every handle call to it. When no name is found, or the created object is not a
 * UniformErrorHandler, handle does nothing.
 */
package elmero.uiframe.proto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import elmero.uiframe.util.IntentUtil;
import elmero.util.ReflectHelper;
import elmero.util.Utils;

/**
* This handler only delegates to your own handler,
* which is named in the Activity intent or the Application meta-data.
*/
public class DefaultUniformErrorHandler implements UniformErrorHandler {

	public DefaultUniformErrorHandler(Context context) {
		mContext = context.getApplicationContext();
		Intent intent = null;
		if (context instanceof Activity) {
			Activity activity = (Activity)context;
			intent = activity.getIntent();
		}
		String errhandler = null;
		
		if (intent != null) {
			errhandler = IntentUtil.getUniformErrHandler(intent);
		}
		
		if (TextUtils.isEmpty(errhandler)) {
			Bundle meta = Utils.getMetaData(mContext);
			if (meta != null) {
				errhandler = IntentUtil.getUniformErrHandler(meta);
			}
		}

		if (!TextUtils.isEmpty(errhandler)) {
			// The created handler receives the context passed in, which may be the Activity, while
			// mContext keeps only the application context.
			Object obj = ReflectHelper.newInstance(errhandler,
					new Class[] { Context.class }, new Object[] { context });
			if (obj instanceof UniformErrorHandler) {
				mDefaultHandler = (UniformErrorHandler) obj;
			}
		}
	}

	@Override
	public void handle(String requrl, UniformErrorResponse error) {
		if (mDefaultHandler != null) {
			mDefaultHandler.handle(requrl, error);
		}
	}
	Context mContext;
	UniformErrorHandler mDefaultHandler;
}
