/*
 * Wraps one list item's view in a RelativeLayout that paints a background colour and a
 * centre-cropped background picture behind it. getView builds the layout in a fixed order: colour,
 * then the image view, then the content view from the wrapped item; updateView then fills it. On
 * reuse, updateView keeps the content view when its tag matches mItemTag, and otherwise parks it
 * in the ListBrowserActivity scrap pool and takes a matching scrap view or a fresh one. The
 * picture comes from a URL through the image loader when one is given, or else from a resource.
 * Download progress is passed on to the wrapped item.
 */
package elmero.uiframe.item;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import elmero.download.DownloadProgressData;
import elmero.download.DownloadProgressStdReceiver;
import elmero.imageloader.IViewDrawableLoader;
import elmero.uiframe.R;
import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.widget.RecycledImageView;
import elmero.util.Utils;

public class GroupBackgroundItem extends AbstractListItemData implements
		DownloadProgressStdReceiver.DownloadProgressMatcher {
	protected Activity mActivity;
	protected AbstractListItemData mItem;
	protected IViewDrawableLoader mImageLoader;
	protected String mBgUrl;
	/**
	 * A value of -1 means no resource; displayImage only uses values above 0.
	 */
	protected int mBgRes = -1;
	protected int mBgColor = Color.TRANSPARENT;
	/**
	 * The image view's ALIGN_TOP and ALIGN_BOTTOM rules refer to this id, so the content view must
	 * carry it.
	 */
	private static final int VID_CONTENTVIEW = 101;
	public static final int VID_IMAGEVIEW = 100;
	/**
	 * The id of the white strip that addWhiteView adds.
	 */
	public static final int View_id = 14728;
	/**
	 * The tag put on the content view and used as the scrap-pool key. The resource constructor
	 * leaves it null.
	 */
	private String mItemTag;
	
	// 项目的高度，手工设置
	private int mItemHeight = -1;
	
	public GroupBackgroundItem(Activity activity, AbstractListItemData item,
			int bgres, String bgColor, IViewDrawableLoader imgloader) {

		mActivity = activity;
		mItem = item;
		mImageLoader = imgloader;
		mBgUrl = null;
		mBgRes = bgres;
		setmBgColor(bgColor);
	}
	
	public GroupBackgroundItem(Activity activity, AbstractListItemData item,
			String bgUrl, String bgColor, IViewDrawableLoader imgloader) {

		mActivity = activity;
		mItem = item;
		mImageLoader = imgloader;
		mBgUrl = bgUrl;
		mBgRes = -1;
		
		setmBgColor(bgColor);

		// A HorizontalContainerPanelItem's tag lists its children's class names, so only a content
		// view built for the same mix of children counts as a match.
		if (item instanceof HorizontalContainerPanelItem){
			mItemTag = ((HorizontalContainerPanelItem) item).getItemTag();
		}
		if (mItemTag == null){
			mItemTag = getClass().getSimpleName();
		}
	}

	/**
	 * Adds the leading '#' when it is missing, so "ff0000" is parsed as "#ff0000". A null or empty
	 * string, or one that Color.parseColor rejects, leaves mBgColor as it was, which starts as
	 * transparent.
	 */
	void setmBgColor(String _color){
		try{
			if (!TextUtils.isEmpty(_color)){
				mBgColor = Color.parseColor(_color.indexOf("#")<0?"#"+_color:_color);
			}
		}catch (IllegalArgumentException e){}
	}
	
	public int getItemHeight() {
		return mItemHeight;
	}

	public void setItemHeight(int mItemHeight) {
		this.mItemHeight = mItemHeight;
	}

	/**
	 * 建立imageview
	 * 
	 * @param rl
	 */
	protected void addImageView(RelativeLayout rl) {
		// Must be added before the content view: RelativeLayout draws its children in the order
		// they were added, so the picture stays behind the content.
		RecycledImageView imgview = new RecycledImageView(mActivity);
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		// As high as the content view; in a list row MATCH_PARENT alone takes the picture's own height.
		rp.addRule(RelativeLayout.ALIGN_TOP, VID_CONTENTVIEW);
		rp.addRule(RelativeLayout.ALIGN_BOTTOM, VID_CONTENTVIEW);
		imgview.setId(VID_IMAGEVIEW);
		imgview.setScaleType(ImageView.ScaleType.CENTER_CROP);
		rl.addView(imgview, rp);
	}

	protected void addContentView(RelativeLayout rl) {
		addContentView(rl, null);
	}

	/**
	 * 建立content
	 * 
	 * @param rl
	 * @param view
	 */
	protected void addContentView(RelativeLayout rl, View view) {
		if (view == null) {
			// With no view given, the wrapped item builds one at position 0, since it is the only
			// child.
			view = mItem.getView(0, rl);
		}
		view.setId(VID_CONTENTVIEW);
		// updateView compares this tag with mItemTag to decide whether the view can be reused.
		view.setTag(R.id.viewobj, mItemTag);
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		rl.addView(view, rp);
	}

	protected void addWhiteView(RelativeLayout rl) {
		View whiteview = new View(mActivity);
		// The strip starts with a height of 0, so it takes no space until its height is changed.
		whiteview.setId(View_id);
		whiteview.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		rl.addView(whiteview, lp);
	}

	public View getView(int position, ViewGroup parent) {
		RelativeLayout rl = new RelativeLayout(mActivity);
		rl.setBackgroundColor(mBgColor);
		
		addImageView(rl);
		addContentView(rl);
		// The image is only loaded here, through updateView, so the same code serves new and
		// reused views.
		updateView(rl, position, parent);

		return rl;
	}

	/**
	 * When mItemTag is null the tag check never matches, so each call swaps in a new content view
	 * built by mItem.getView.
	 */
	public void updateView(View view, int position, ViewGroup parent) {
		RelativeLayout rl = (RelativeLayout) view;
		ImageView imgview = (ImageView) view.findViewById(VID_IMAGEVIEW);
		View contentview = view.findViewById(VID_CONTENTVIEW);
		if (contentview != null) {
			Object viewobj = contentview.getTag(R.id.viewobj);
			if (viewobj != null && viewobj.equals(mItemTag)) {
				mItem.updateView(contentview, 0,
						(ViewGroup) contentview.getParent());
			} else {
				// remove content and imageview
				rl.removeViewInLayout(contentview);
				rl.removeViewInLayout(imgview);

				// The old content view goes into the activity's scrap pool under mItemTag, and its
				// image is recycled before a new image view is added.
				addToRecycler(mItemTag, contentview);
				Utils.recycleImage(imgview);

				addImageView(rl);
				// Look the view up again so that displayImage loads into the new, attached image
				// view and not the removed one.
				imgview = (ImageView) rl.findViewById(VID_IMAGEVIEW);
				addContentView(rl, getScrapView(mItemTag));
			}
		}

		displayImage(imgview);
	}

	private void displayImage(ImageView imgview) {
		if (imgview != null) {
			// A URL wins over a resource. mBgRes still serves as the loader's fallback resource
			// when it is positive, and 0 is passed otherwise.
			if (Utils.isUrlString(mBgUrl)) {
				elmero.loader.util.Utils.displayNetworkImage(imgview, mImageLoader,
						mBgRes > 0 ? mBgRes : 0, mBgUrl, "");
			} else if (mBgRes > 0) {
				imgview.setImageResource(mBgRes);
			} else {
				// Clears any picture left on a reused view when there is no background to show.
				imgview.setImageDrawable(null);
			}
		}
	}

	public boolean handleMyDownloadProgress(DownloadProgressData data) {
		boolean handled = false;
		if (mItem instanceof DownloadProgressStdReceiver.DownloadProgressMatcher) {
			DownloadProgressStdReceiver.DownloadProgressMatcher matcher = (DownloadProgressStdReceiver.DownloadProgressMatcher) mItem;
			handled = matcher.handleMyDownloadProgress(data);
		}
		return handled;
	}
	
	private void addToRecycler(String clazzname, View scrapview){
		if (clazzname != null && scrapview != null) {
			// Setting the top bit makes the key negative. The same key is computed in
			// getScrapView, so both must stay in step.
			int hascode = clazzname.hashCode() | 0x80000000;

			if (mActivity instanceof ListBrowserActivity) {
				ListBrowserActivity listact = (ListBrowserActivity) mActivity;
				listact.addScrapLayout(hascode, scrapview);
			}
		}
	}

	private View getScrapView(String clazzname) {
		if (clazzname == null) {
			return null;
		}
		int hascode = clazzname.hashCode() | 0x80000000;

		View view = null;
		if (mActivity instanceof ListBrowserActivity) {
			ListBrowserActivity listact = (ListBrowserActivity) mActivity;
			view = listact.getScrapView(hascode);
			if (view != null) {
				// A scrap view that is still attached to a parent cannot be added again, so it is
				// dropped.
				if (view.getParent() != null) {
					view = null;
				} else {
					Object viewobj = view.getTag(R.id.viewobj);
					// the scrap view must carry the same tag
					if (!clazzname.equals(viewobj)) {
						view = null;
					}
				}
			}
		}
		return view;
	}

}
