/*
 * Provides a title bar with title text, a back icon that replays the back key, and a share icon.
 * The bar is inflated from uif_normal_titlebar or taken from a passed layout. Colours and the back
 * drawable come from TitleBarHolder entries on vStack, a static stack shared by every instance;
 * push and pop restyle the bar with the top entry. UI changes run through the caller activity's
 * runOnUiThread.
 */
package elmero.uiframe.widget;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Stack;

import elmero.proguard.IProguard;
import elmero.uiframe.R;
import elmero.uiframe.baseactivity.FrameActivityGroup;
import elmero.uiframe.baseactivity.ITitleBar;
import elmero.uiframe.baseactivity.TitleBarHolder;
import elmero.uiframe.proto.ShareInfo;
import elmero.uiframe.util.ShareUtil;

public class NormalTitleBar implements ITitleBar,View.OnClickListener,IProguard.ProtectClassAndMembers{
	private ViewGroup mLayout;
	/**
	 * Static, so holders from all title bars share one stack; each owner activity keeps at most
	 * one entry.
	 */
	private static Stack<TitleBarHolder> vStack=new Stack<TitleBarHolder>();
	protected Activity mCallerActivity=null;
	private ShareInfo mShareinfo;

	public NormalTitleBar(Context context){
		this(context,null);
	}

	public NormalTitleBar(Context context,ViewGroup layout) {
		super();
		// The context must be an Activity; any other type throws ClassCastException here.
		this.mCallerActivity=(Activity)context;
		initLayout(layout);
	}

	private void initLayout(ViewGroup layoutView) {
		if(layoutView==null){
			LinearLayout ll=new LinearLayout(mCallerActivity);
			// The throwaway LinearLayout only supplies layout params for inflation; the view is
			// not attached to it.
			mLayout=(ViewGroup) LayoutInflater.from(mCallerActivity).inflate(R.layout.uif_normal_titlebar, ll, false);
		}
		else
			mLayout=layoutView;
		View back_icon=mLayout.findViewById(R.id.backicon);
		if(back_icon!=null){
			// Hidden when the activity is embedded as a child or is the root of its task.
			back_icon.setVisibility((mCallerActivity.isChild()||mCallerActivity.isTaskRoot())?View.GONE:View.VISIBLE);
			back_icon.setOnClickListener(this);
			back_icon.setBackgroundResource(0);
		}

		View share_icon=mLayout.findViewById(R.id.shareicon);
		if(share_icon!=null){
			share_icon.setOnClickListener(this);
		}

		// Makes the bar clickable so taps on it are consumed; onClick ignores ids other than the
		// two icons.
		mLayout.setOnClickListener(this);
	}

	public View getTitleBar(){
		return mLayout;
	}

	public void setViewId(int id){
		mLayout.setId(id);
	}

	public void setBackIconVisible(int visibility){
		View back_icon=mLayout.findViewById(R.id.backicon);
		if(back_icon!=null){
			back_icon.setVisibility(visibility);
		}
	}
	
	public View getBackIcon(){
		View back_icon=mLayout.findViewById(R.id.backicon);
		return back_icon;
	}
	
	public void setTitleText(String title){
		final String sTitle=title;

		// runOnUiThread runs this at once on the UI thread or posts it otherwise, so any thread
		// may call; null shows as empty text.
		Runnable task=new Runnable(){
			@Override
			public void run() {
				TextView tvNum=(TextView)mLayout.findViewById(R.id.title);
				if(tvNum!=null)
					tvNum.setText(sTitle==null?"":sTitle);
			}
		};

		runInUiThread(task);
	}

	public CharSequence getTitleText(){
		TextView tvNum=(TextView)mLayout.findViewById(R.id.title);
		return tvNum!=null?tvNum.getText():null;
	}

	@Override
	public void onActivityResume() {

	}

	@Override
	public void onActivityPause() {

	}

	@Override
	public void onActivityDestroy() {

	}

	private void runInUiThread(Runnable task){
		mCallerActivity.runOnUiThread(task);	
	}

	private void setTitleBar(final TitleBarHolder holder){
		mCallerActivity.runOnUiThread(new Runnable(){
			public void run(){
				// null, once the last holder is popped, leaves the bar as it is.
				if(holder==null)
					return;
				mLayout.setBackgroundColor(holder.bgColor);
				TextView tvTitle=(TextView)mLayout.findViewById(R.id.title);
				if(tvTitle!=null)
					tvTitle.setTextColor(holder.textColor);
				View back_icon=getBackIcon();
				if(back_icon!=null)
					back_icon.setBackgroundDrawable(holder.btnBack);
			}
		});
	}

	@Override
	public void pushTitleBarHolder(TitleBarHolder holder){
		if(holder!=null){
			// Drops any entry for the same owner activity or the same holder before pushing.
			// Example: pushing A1, B1, then A2 leaves [B1, A2].
			for(Iterator<TitleBarHolder> it=vStack.iterator();it.hasNext();){
				TitleBarHolder h=it.next();
				if(h.mOwnerActivity==holder.mOwnerActivity||h==holder)
					it.remove();
			}
			vStack.push(holder);
			setTitleBar(holder);
		}
	}

	@Override
	public TitleBarHolder popTitleBarHolder(){
		TitleBarHolder holder=null;
		if(!vStack.isEmpty()){
			// The popped entry is returned, while the new top, or nothing once the stack is empty,
			// is applied. Example: from [B1, A2], pop returns A2 and restyles with B1.
			holder=vStack.pop();
			TitleBarHolder holderBak=peekTitleBarHolder();
			setTitleBar(holderBak);
		}
		return holder;
	}

	@Override
	public TitleBarHolder peekTitleBarHolder(){
		TitleBarHolder holder=null;
		if(!vStack.isEmpty()){
			holder=vStack.peek();
		}
		return holder;
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.backicon){
			if(mCallerActivity!=null){
				// A synthetic down and up pair makes the icon act like the hardware back key for
				// the activity.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK);
				mCallerActivity.dispatchKeyEvent(event);
				event = KeyEvent.changeAction(event, KeyEvent.ACTION_UP);
				mCallerActivity.dispatchKeyEvent(event);
			}
		}else if(id==R.id.shareicon){
			// An explicit ShareInfo wins; otherwise a FrameActivityGroup supplies the fields, and
			// any other activity shares nothing.
			if(mShareinfo!=null)
				ShareUtil.shareContent(mCallerActivity, mShareinfo);
			else
				if(mCallerActivity instanceof FrameActivityGroup){
					FrameActivityGroup act=(FrameActivityGroup)mCallerActivity;
					ShareInfo info=new ShareInfo();
					info.iconurl=act.getShareIconUrl();
					info.message=act.getShareMsg();
					info.shareurl=act.getShareJumpUrl();
					info.desc = act.getShareDesc();
					ShareUtil.shareContent(mCallerActivity, info);
				}
		}
	}

	@Override
	public void setShareInfo(ShareInfo info) {
		mShareinfo=info;
	}

	@Override
	public View getTitleShareBar() {
		View share_icon=mLayout.findViewById(R.id.shareicon);
		return share_icon;
	}
}
