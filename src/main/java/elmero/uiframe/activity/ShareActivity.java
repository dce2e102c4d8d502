/*
 * Shows a share panel for one link and, when one of four options is tapped, passes the link, text,
 * icon and description to ShareUtil and finishes. The data comes from a ShareInfo parcelable under
 * "share.info" when present, otherwise from four string extras. A touch outside the panel or the
 * menu key closes the screen, and each resume broadcasts ACTION_HIDE_FLOAT_WINDOWN_VIEW_SPE.
 */
package elmero.uiframe.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

import elmero.uiframe.R;
import elmero.uiframe.proto.ShareInfo;
import elmero.uiframe.util.ShareUtil;
import elmero.util.UriBuilder;
import elmero.util.Utils;

public class ShareActivity extends Activity implements android.view.View.OnClickListener
{

	public static final String ACTION_HIDE_FLOAT_WINDOWN_VIEW_SPE = "ACTION_hide_float_windown_view_spe";
	
	protected String mShareJumpUrl;
	protected String mShareContent;
	protected String mShareIconUrl;
	protected String mShareDesc;
	protected ShareInfo mShareInfo;
	protected RelativeLayout mShareLayout;
	
	/**
	 * Sends a broadcast with only the action set, so any receiver registered for that action gets
	 * it.
	 */
	public void sendFloatWindownState(String actionName)
	{
		Intent intent = new Intent();
		intent.setAction(actionName);
		sendBroadcast(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.uif_share_activity_layout);
		Intent intent = getIntent();
		// When ShareInfo is present, the four separate extras are ignored even if they are set.
		mShareInfo = (ShareInfo) intent.getParcelableExtra("share.info");
		if( mShareInfo != null )
		{
			mShareJumpUrl = mShareInfo.shareurl;
			mShareContent = mShareInfo.message;
			mShareIconUrl = mShareInfo.iconurl;
			mShareDesc = mShareInfo.desc;
		}
		else
		{
			mShareJumpUrl = intent.getStringExtra("share.jumpurl");
			mShareContent = intent.getStringExtra("share.content");
			mShareIconUrl = intent.getStringExtra("share.iconurl");
			mShareDesc = intent.getStringExtra("share.desc");
		}
		
		//http或https开头的前缀转为小写
		if (Utils.isHttpUrl(mShareJumpUrl) || Utils.isHttpsUrl(mShareJumpUrl)) {
			mShareJumpUrl = mShareJumpUrl.substring(0, 7).toLowerCase(Locale.getDefault()) + mShareJumpUrl.substring(7);
		}
		if (Utils.isHttpUrl(mShareIconUrl) || Utils.isHttpsUrl(mShareIconUrl)) {
			mShareIconUrl = mShareIconUrl.substring(0, 7).toLowerCase(Locale.getDefault()) + mShareIconUrl.substring(7);
		}
	       
        RelativeLayout layWx1 = (RelativeLayout) findViewById(R.id.container1);
        layWx1.setOnClickListener(this);
        RelativeLayout layWx2 = (RelativeLayout) findViewById(R.id.container2);
        layWx2.setOnClickListener(this);
        RelativeLayout layCopy = (RelativeLayout) findViewById(R.id.container3);
        layCopy.setOnClickListener(this);
        RelativeLayout layMore = (RelativeLayout) findViewById(R.id.container4);
        layMore.setOnClickListener(this);
        
        // Kept so onTouchEvent can tell whether a touch falls inside the panel.
        mShareLayout = (RelativeLayout) findViewById(R.id.share);
	}

	@Override
	public void onClick(View v)
	{
		// The first three options differ only in the final int passed to shareUrlWithIcon;
		// container4 builds one line of text instead. Every click finishes the activity
		// afterwards.
		int id = v.getId();
		if (id == R.id.container1) {
			ShareUtil.shareUrlWithIcon(this, mShareJumpUrl, mShareContent, mShareIconUrl,mShareDesc, 1);
		}

		else if (id == R.id.container2) {
			ShareUtil.shareUrlWithIcon(this, mShareJumpUrl, mShareContent, mShareIconUrl,mShareDesc, 0);
		}

		else if (id == R.id.container3) {
			ShareUtil.shareUrlWithIcon(this, mShareJumpUrl, mShareContent,mShareIconUrl,mShareDesc, 2);
		}

		if (id == R.id.container4)
		{
			// Present parts are joined with single spaces and null parts skipped. Example: content
			// "Hi", no description and a link give "Hi" followed by a space and the link; with
			// null content the text starts with a space.
			StringBuffer buf = new StringBuffer();
			if(mShareContent != null){
				buf.append(mShareContent);
			}
			if(mShareDesc != null){
				buf.append(" "+ mShareDesc);
			}
			if(mShareJumpUrl != null)
			{
				try {
					// A sharefrom parameter is added only when the link lacks one or has it empty,
					// and the result is stored back into the field. Any parse or build failure
					// leaves the link unchanged.
					String shareval = Uri.parse(mShareJumpUrl).getQueryParameter("sharefrom");
					if(TextUtils.isEmpty(shareval)) {
						mShareJumpUrl = UriBuilder.buildUri(mShareJumpUrl, new BasicNameValuePair[] { new BasicNameValuePair("sharefrom", "3") }).toString();
					}
				} catch (Exception e) {
				}
				buf.append(" "+ mShareJumpUrl);
			}
			ShareUtil.shareText(this,buf.toString(),mShareIconUrl,null,4);
		}
		finish();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		sendFloatWindownState(ACTION_HIDE_FLOAT_WINDOWN_VIEW_SPE);
		
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch outside the panel's rectangle closes the screen and consumes the event. Example:
		// with the panel spanning 0,600 to 1080,1200, a tap at y=300 finishes.
		int left = mShareLayout.getLeft();
		int top = mShareLayout.getTop();
		int right = mShareLayout.getRight();
		int bottom = mShareLayout.getBottom();
		float x = event.getX();
		float y = event.getY();
		if (x < left || x >right || y < top || y > bottom) {
			finish();
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The menu key closes the share screen instead of opening a menu.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
