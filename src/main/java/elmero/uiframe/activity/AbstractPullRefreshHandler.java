/*
 * Drives the header views of a PullRefreshLayout (progress icon, hint and last-refresh time)
 * through a pull-to-refresh cycle. Dragging shows the hint and elapsed time. onRefresh starts the
 * spinner and calls the subclass's doRefreshBackground. The subclass must then call
 * onRefreshComplete, which records the time on success and closes the header. mLastRefreshTime is
 * the state shared between those calls.
 */
package elmero.uiframe.activity;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import elmero.uiframe.R;
import elmero.uiframe.widget.PullRefreshLayout;

public abstract class AbstractPullRefreshHandler implements PullRefreshLayout.RefreshListener {

	/**
	 * Wall-clock millis of the last successful refresh; 0 means none yet and shows the initial
	 * time text.
	 */
	protected long mLastRefreshTime;
	
	@Override
	public void dragDown(int diff_y) {
		// Same steps as dragUp except for the hint text; the spinner is stopped and hidden in case
		// a refresh animation is still attached.
		PullRefreshLayout view = getPullRefreshLayout();
		if(view != null){
			View progress = view.findViewById(R.id.progress_icon);
			View refreshhint = view.findViewById(R.id.refresh_hint);
			View refreshtime = view.findViewById(R.id.refresh_time);
			if(progress!=null){
				progress.clearAnimation();
				progress.setVisibility(View.GONE);
			}
			if(refreshhint != null){
				refreshhint.setVisibility(View.VISIBLE);
				if(refreshhint instanceof TextView){
					((TextView) refreshhint).setText("");
				}
			}
			if(refreshtime!=null && refreshtime instanceof TextView){
				refreshtime.setVisibility(View.VISIBLE);
				if(mLastRefreshTime == 0)
					((TextView) refreshtime).setText("");
				else{
					// Elapsed seconds pick a bucket: under a minute, whole minutes, whole hours or
					// whole days. For example, 125s gives 2 minutes and 5400s gives 1 hour by
					// integer division.
					long diff_sec = (System.currentTimeMillis() - mLastRefreshTime)/1000;
					String reftext;
					if(diff_sec < 60)
						reftext = "";
					else if(diff_sec < 60*60)
						reftext = String.format("", diff_sec/60);
					else if(diff_sec < 24*3600)
						reftext = String.format("", diff_sec/3600);
					else
						reftext = String.format("", diff_sec/86400);
					((TextView) refreshtime).setText(reftext);
				}
			}
		}			
	}

	@Override
	public void dragUp(int diff_y) {
		PullRefreshLayout view = getPullRefreshLayout();
		if(view != null){
			View progress = view.findViewById(R.id.progress_icon);
			View refreshhint = view.findViewById(R.id.refresh_hint);
			View refreshtime = view.findViewById(R.id.refresh_time);
			if(progress!=null){
				progress.clearAnimation();
				progress.setVisibility(View.GONE);
			}
			if(refreshhint != null){
				refreshhint.setVisibility(View.VISIBLE);
				if(refreshhint instanceof TextView){
					((TextView) refreshhint).setText("松开立即刷新");
				}
			}
			if(refreshtime!= null && refreshtime instanceof TextView){
				refreshtime.setVisibility(View.VISIBLE);
				if(mLastRefreshTime == 0)
					((TextView) refreshtime).setText("");
				else{
					long diff_sec = (System.currentTimeMillis() - mLastRefreshTime)/1000;
					String reftext;
					if(diff_sec < 60)
						reftext = "";
					else if(diff_sec < 60*60)
						reftext = String.format("", diff_sec/60);
					else if(diff_sec < 24*3600)
						reftext = String.format("", diff_sec/3600);
					else
						reftext = String.format("", diff_sec/86400);
					((TextView) refreshtime).setText(reftext);
				}
			}
		}	
		
	}
	
	@Override
	public void onRefresh(PullRefreshLayout container) {
		PullRefreshLayout view = getPullRefreshLayout();
		if(view != null){
			View progress = view.findViewById(R.id.progress_icon);
			View refreshhint = view.findViewById(R.id.refresh_hint);
			View refreshtime = view.findViewById(R.id.refresh_time);
			if(progress!=null){
				Animation anim = progress.getAnimation();
				// Reuses an animation already attached to the icon, loading the rotate animation
				// only on the first refresh; start() restarts it each time.
				if(anim==null){
					anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.uif_scan_rotate);
					progress.setAnimation(anim);
				}
				anim.start();
				progress.setVisibility(View.VISIBLE);
			}
			if(refreshhint != null){
				refreshhint.setVisibility(View.GONE);
			}
			if(refreshtime!= null && refreshtime instanceof TextView){
				((TextView) refreshtime).setText("正在刷新,请稍候...");
			}
		}
		// Runs after the header update, even when no layout is available.
		doRefreshBackground();
	}

	
	
	@Override
	public void onRefreshComplete(boolean load_success){
		// A failed load keeps the previous time, so the elapsed text still counts from the last
		// success.
		if(load_success)
			mLastRefreshTime = System.currentTimeMillis();
		PullRefreshLayout view = getPullRefreshLayout();
		if(view != null){
			View progress = view.findViewById(R.id.progress_icon);
			if(progress!=null){
				progress.clearAnimation();
				progress.setVisibility(View.GONE);
			}
			view.finishRefresh(null);
		}
	}
	
	protected abstract PullRefreshLayout getPullRefreshLayout();
	
	protected abstract void doRefreshBackground();
}
