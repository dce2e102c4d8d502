/*
 * Adapts a list of group items, each holding its own list of child items, to an
 * ExpandableListView, with an optional header and footer view in the first and last group slots
 * while they are VISIBLE. Each position-based method first subtracts one for a visible header,
 * then indexes mDataList, and treats any position past the data as the footer. View types are
 * class names numbered in first-seen order in mItemViewTypes, and each built view stores its
 * number under the R.id.viewtype tag. getGroupView and getChildView reuse a view only when that
 * tag matches the item's type. Views come from an optional AbstractListViewRecycler, then from
 * convertView, then from the inner Recycler that pulls matching views out of the list view's own
 * scrap lists by reflection. addGroupItem and removeGroupItem neither notify nor refresh the type
 * table, so the list sees their changes only after a later notifyDataSetChanged.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import elmero.uiframe.R;
import elmero.uiframe.item.AbstractExpandableListItemData;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.util.IntentUtil;
import elmero.util.AspLog;
import elmero.util.ReflectHelper;

public class SimpleExpandableListAdapter <T extends AbstractExpandableListItemData> extends BaseExpandableListAdapter{
	final String TAG = SimpleExpandableListAdapter.class.getSimpleName();
	private View mHeaderView;
	private View mFooterView;
	/**
	 * The group items, possibly null. This is the caller's own list object, not a copy, so outside
	 * changes to it show up here.
	 */
	private List<T> mDataList;
	/**
	 * Class names of groups and children in one table; an entry's index is the number stored in
	 * the R.id.viewtype tag of views built for that class.
	 */
	private List<String> mItemViewTypes;
	/**
	 * Filled lazily by getChildType and getGroupType, and emptied by every updateItemViewTypes
	 * call, so the numbers the list view receives can change after a data update.
	 */
	private List<String> mChildViewTypes;
	private List<String> mGroupViewTypes;
	/**
	 * Set by getGroupView; mRecycler is rebuilt whenever a different list view is passed in as
	 * parent.
	 */
	private ExpandableListView mListView = null;
    private Recycler mRecycler = null;
    /**
     * While this is set, getChildType and getGroupType return -1, so the list view's own recycling
     * is bypassed in favour of this object.
     */
    private AbstractListViewRecycler mListViewRecycler;
    private int mMaxViewTypeCount = SimpleListAdapter.MAX_SUPPORT_VIEWTYPE;

	/**
	 * Drops null entries in place: the list is copied, cleared and refilled, so [a, null, b]
	 * becomes [a, b] in the caller's list, which the adapter then keeps.
	 */
	public SimpleExpandableListAdapter(List<T> datalist){
		if(datalist != null){
			List<T> copylist = new CopyOnWriteArrayList<T>(datalist);
			datalist.clear();
			for(T m:copylist){
				if(m != null) datalist.add(m);
			}
		}
		mListViewRecycler = null;
		mDataList = datalist;
		mItemViewTypes = new ArrayList<String>();
		mChildViewTypes = new ArrayList<String>();
		mGroupViewTypes = new ArrayList<String>();
		updateItemViewTypes(true);
	}
	public void setListViewRecycler(AbstractListViewRecycler recycler) {
		mListViewRecycler = recycler;
	}

	public AbstractListViewRecycler getListViewRecycler() {
		return mListViewRecycler;
	}
	/**
	 * Notifies only when a different View object is set; passing the same instance again does
	 * nothing.
	 */
	public void setHeaderView(View headerview){
		boolean visible_changed = mHeaderView != headerview;
		mHeaderView = headerview;
		if(visible_changed)this.notifyDataSetChanged();
	}
	/**
	 * Only VISIBLE counts as a header slot, yet a switch between INVISIBLE and GONE also notifies
	 * even though the group count stays the same.
	 */
	public void setHeaderViewVisible(int visible){
		if(mHeaderView != null){
			boolean visible_changed = mHeaderView.getVisibility() != visible;
			mHeaderView.setVisibility(visible);
			if(visible_changed)this.notifyDataSetChanged();
		}
	}

	private boolean headerViewIsVisible(){
		if(mHeaderView != null && mHeaderView.getVisibility() == View.VISIBLE)return true;
		return false;
	}
	public View getFooterView() {
		return mFooterView;
	}

	public void setFooterView(View footerview){
		boolean visible_changed = mFooterView != footerview;
		mFooterView = footerview;
		if(visible_changed)this.notifyDataSetChanged();
	}
	public void setFooterViewVisible(int visible){
		if(mFooterView != null){
			boolean visible_changed = mFooterView.getVisibility() != visible;
			mFooterView.setVisibility(visible);
			if(visible_changed)this.notifyDataSetChanged();
		}
	}
	private boolean footerViewIsVisible(){
		if(mFooterView != null && mFooterView.getVisibility() == View.VISIBLE)return true;
		return false;
	}
	/**
	 * Each existing item absorbs the first incoming item whose mergeFrom returns true, and that
	 * incoming item is removed, so it merges at most once. Whatever is left is appended. Example:
	 * existing [A, B] and incoming [B2, C], where B.mergeFrom(B2) is true, gives [A, B, C]. The
	 * caller's list is modified. With replaceALL the existing list is emptied first, so every
	 * incoming item is appended.
	 */
	public void addDataList(List<T> datalist,boolean replaceALL){
		if(mDataList == null){
			// With no list yet, the incoming list is adopted as is, without the null filtering the
			// constructor does.
			mDataList = datalist;
		}else if(datalist != mDataList){
			if(replaceALL)mDataList.clear();
			if(datalist != null){
				for(T m:mDataList){
					if(datalist.size() == 0)break;
						for(T n:datalist){
							if(m.mergeFrom(n)){
								// Removing from datalist inside its own for-each is followed at
								// once by break, so the iteration never continues over the changed
								// list.
								datalist.remove(n);
								break;
							}
						}
				}
				if(datalist.size() > 0){
					mDataList.addAll(datalist);
				}
			}
		}
		// When replaceALL is false the existing numbering is kept, so tags on live views stay
		// valid; new classes get numbers after the old ones.
		updateItemViewTypes(replaceALL);
		notifyDataSetChanged();
	}

	/**
	 * Notifies only when items were actually removed, but the type table is reset in either case.
	 */
	public void clearDataList(){
		if(mDataList != null && mDataList.size() > 0){
			mDataList.clear();
			this.notifyDataSetChanged();
		}
		updateItemViewTypes(true);
	}

	/**
	 * A position that is negative or not below the size appends the item at the end.
	 */
	public void addGroupItem(T item,int position){
		if(mDataList == null){
			mDataList = new ArrayList<T>();
			mDataList.add(item);
		}else if(position >= 0 && position < mDataList.size()){
			mDataList.add(position, item);
		}else{
			mDataList.add(item);
		}
	}

	public void removeGroupItem(T item){
		if(mDataList != null){
			mDataList.remove(item);
		}
	}

	/**
	 * Numbers are given in walk order, each group class and then its children's classes. Example:
	 * a group of class G with children of C1 and C2 gives G=0, C1=1, C2=2. When clearall is false,
	 * numbers already given are kept and only unseen classes are appended.
	 */
	private void updateItemViewTypes(boolean clearall){
		if(clearall)mItemViewTypes.clear();
		if(mDataList != null){
			for(T d:mDataList){
				if(!mItemViewTypes.contains(d.getClass().getName())){
					mItemViewTypes.add(d.getClass().getName());
				}
				List<AbstractListItemData> childrendata = d.getDataList();
				if(childrendata != null){
					for(AbstractListItemData c:childrendata){
						if(!mItemViewTypes.contains(c.getClass().getName())){
							mItemViewTypes.add(c.getClass().getName());
						}
					}
				}
			}
		}
		mGroupViewTypes.clear();
		mChildViewTypes.clear();
	}

	/**
	 * A class not yet in the table, such as one added through addGroupItem since the last update,
	 * gets -1.
	 */
	private int getItemViewType(AbstractListItemData d) {
		int index = mItemViewTypes.indexOf(d.getClass().getName());
        if(index  < 0)index = -1;
        return index;
    }

	/**
	 * Header and footer slots return their View rather than a data item. Example: header visible
	 * and 3 items: 0 is the header, 1 to 3 are items 0 to 2, and 4 is the footer. An invalid child
	 * position or a null group gives null.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		int numheader = 0;
		if(headerViewIsVisible())numheader ++;
		int numdata = 0;
		if(mDataList != null) numdata = mDataList.size();
		
		//做参数合法性验证
		if(groupPosition < numheader)return mHeaderView;
		
		groupPosition -= numheader;
		if(groupPosition >= numdata){
			return mFooterView;
		}
		
		T groupitem = mDataList.get(groupPosition);
		if(groupitem == null)return null;
		List<AbstractListItemData> childlist = groupitem.getDataList();
		if(childlist == null || childPosition >= childlist.size() || childPosition < 0)return null;
		
		return childlist.get(childPosition);
	}

	/**
	 * The id is the child's index within its group; header, footer and invalid positions give -1.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		int numheader = 0;
		if(headerViewIsVisible())numheader ++;
		int numdata = 0;
		if(mDataList != null) numdata = mDataList.size();
		
		//做参数合法性验证
		if(groupPosition < numheader)return -1;
		
		groupPosition -= numheader;
		if(groupPosition >= numdata){
			return -1;
		}
		
		T groupitem = mDataList.get(groupPosition);
		if(groupitem == null)return -1;
		List<AbstractListItemData> childlist = groupitem.getDataList();
		if(childlist == null || childPosition >= childlist.size() || childPosition < 0)return -1;
		
		return childPosition;
	}

	/**
	 * Header and footer slots give null, since getChildrenCount reports no children for them.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
		int numheader = 0;
		if(headerViewIsVisible())numheader ++;
		int numdata = 0;
		if(mDataList != null) numdata = mDataList.size();
		
		//做参数合法性验证
		if(groupPosition < numheader)return null;
		
		int adjgroup = groupPosition - numheader;
		if(adjgroup >= numdata){
			return null;
		}
		
		T groupdata = mDataList.get(adjgroup);
		if(groupdata == null)return null;
		List<AbstractListItemData> childlist = groupdata.getDataList();
		// Marks views freshly inflated by getView; only those are handed to the external recycler
		// at the end.
		boolean viewcreated = false;
		// The get below cannot succeed for such a position, so the context and the screen's
		// factory class are logged first to trace where it came from.
		if(childPosition >= childlist.size()){
			AspLog.e(TAG, "getChildView fatal , context=" + parent.getContext() + ",factoryName="
					+(parent.getContext() instanceof Activity ? IntentUtil.getContentFactoryClass(((Activity)parent.getContext()).getIntent()) : "")
					+ ",group=" + groupPosition + ",childPos=" + childPosition );
		}
		AbstractListItemData childdata = childlist.get(childPosition);
		Integer viewtype = Integer.valueOf(-1);
		
		boolean needcallinvalite = false;
		// With an external recycler the passed convertView is dropped for a view cached for this
		// item and position; a hit is refreshed by postInvalidate instead of updateView.
		if(this.mListViewRecycler != null){
			convertView = mListViewRecycler.getScrapView(childdata, childPosition);
			needcallinvalite = convertView !=null ? true:false;
		}else{
			needcallinvalite = false;
			// Without it, a convertView still attached to a parent is not reused.
			if(convertView !=null && convertView.getParent() != null)convertView = null;
		}
		
		if(convertView == null){
			convertView = childdata.getView(childPosition, parent);
			viewcreated = true;
			viewtype = getItemViewType(childdata);
			if(viewtype != -1){
				convertView.setTag(R.id.viewtype, viewtype);
			}else{
				// A class with no number gets a null tag, so its view never matches in later reuse
				// checks.
				convertView.setTag(R.id.viewtype, null);
			}
		}else{
			Integer vt = (Integer)convertView.getTag(R.id.viewtype);
			// Reuse requires the stored number to equal this item's number and not be -1;
			// otherwise the view is discarded and the lookup below runs.
			if(vt != null && (vt.intValue() == getItemViewType(childdata)) && vt.intValue() != -1){
				if(!needcallinvalite){
					childdata.updateView(convertView, childPosition, parent);
				}else if(this.mListViewRecycler!=null){					
					this.mListViewRecycler.postInvalidate(childdata, convertView, parent, childPosition);
				}
			}else{
				// Fallback order: external recycler, then the list view's scrap lists, then a
				// fresh getView; the view is retagged afterwards.
				convertView = null;
				if(this.mListViewRecycler != null){
					convertView = mListViewRecycler.getScrapView(childdata, childPosition);
					needcallinvalite = convertView !=null ? true:false;
				}
				if(convertView == null){
					if(mRecycler != null){
						View v = mRecycler.getScrapView(childdata, false);
						if(v != null){
							convertView = v;
							if(!needcallinvalite){
								childdata.updateView(convertView, childPosition, parent);
							}else if(this.mListViewRecycler!=null){					
								this.mListViewRecycler.postInvalidate(childdata, convertView, parent, childPosition);
							}
						}else{
							convertView = childdata.getView(childPosition, parent);
							viewcreated = true;
						}
					}else{
						convertView = childdata.getView(childPosition, parent);
						viewcreated = true;
					}
				}else{
					if(!needcallinvalite){
						childdata.updateView(convertView, childPosition, parent);
					}else if(this.mListViewRecycler!=null){					
						this.mListViewRecycler.postInvalidate(childdata, convertView, parent, childPosition);
					}
				}
				viewtype = getItemViewType(childdata);
				if(viewtype != -1){
					convertView.setTag(R.id.viewtype, viewtype);
				}else{
					convertView.setTag(R.id.viewtype, null);
				}
			}
		}
		
		if(viewcreated && this.mListViewRecycler != null)this.mListViewRecycler.addScrapView(childdata, convertView, childPosition);
		
		return convertView;
	}

	/**
	 * Header, footer, a null group and a null child list all report zero children.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		int numheader = 0;
		if(headerViewIsVisible())numheader ++;
		int numdata = 0;
		if(mDataList != null) numdata = mDataList.size();
		
		//做参数合法性验证
		if(groupPosition < numheader)return 0;
		
		groupPosition -= numheader;
		if(groupPosition >= numdata){
			return 0;
		}
		
		T groupdata = mDataList.get(groupPosition);
		if(groupdata == null)return 0;
		List<AbstractListItemData> childlist = groupdata.getDataList();
		if(childlist == null )return 0;
		return childlist.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		int numheader = 0;
		if(headerViewIsVisible())numheader ++;
		int numdata = 0;
		if(mDataList != null) numdata = mDataList.size();
		
		//做参数合法性验证
		if(groupPosition < numheader)return mHeaderView;
		
		groupPosition -= numheader;
		if(groupPosition >= numdata){
			return mFooterView;
		}
		
		return mDataList.get(groupPosition);
	}
	/**
	 * Removes every old item from mDataList, then inserts the new items at the front in their
	 * given order, not at the old positions. Example: [X, O1, Y] with old [O1] and new [N1]
	 * becomes [N1, X, Y]. When a new item equals an old one, each of its children that equals an
	 * old child is replaced by the old child object, so existing child instances are kept.
	 */
	public void replaceWith(List<T> oldDatas,List<T> newDatas)
	{
		if(oldDatas==null || newDatas==null ||mDataList==null)
			return;
		List<T> copyArray = new ArrayList<T>();
		copyArray.addAll(oldDatas);
		for(T o : copyArray){
			mDataList.remove(o);
		}
		List<T> newCopyArray = new ArrayList<T>();
		for(T o1 : newDatas){
			T found = null;
			for(T o2:copyArray){
				if(o2.equals(o1)){
					found =o2 ;
					// Removing the match means each old item pairs with at most one new item; the
					// break ends the loop over the changed list.
					copyArray.remove(o2);
					break;
				}
			}
			List<AbstractListItemData> child1 = o1.getDataList();
			newCopyArray.add(o1);
			if(found==null || child1==null || found.getDataList()==null)
				continue;
			
			List<AbstractListItemData> child2 = found.getDataList();
			for(int k1 = 0;k1<child1.size();k1++){
				AbstractListItemData m1 = child1.get(k1);
				for(int k2 = 0;k2<child2.size();k2++){
					AbstractListItemData m2 = child2.get(k2);
					if(m1.equals(m2)){ 
						// Remove then add at k1 swaps in the old object without changing size or
						// order. The matched old child is then dropped from the old item's list,
						// so it can pair only once.
						child1.remove(k1); 
						child1.add(k1, m2);
						child2.remove(k2);  
						break;}
				}
			}
		}
		// The type table is not refreshed here, so a new class gets -1 until the next update.
		mDataList.addAll(0, newCopyArray);
		this.notifyDataSetChanged();
	}

	/**
	 * Example: header visible, 3 items and footer GONE give 4.
	 */
	@Override
	public int getGroupCount() {
		int numheader = 0;
		if(headerViewIsVisible())numheader ++;
		int numdata = 0;
		int numfooter = 0;
		if(mDataList != null) numdata = mDataList.size();
		if(footerViewIsVisible())numfooter ++;
		
		return (int)(numheader + numdata + numfooter);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The raw position, which shifts as items change; hasStableIds reports false to match.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
		int numheader = 0;
		if(headerViewIsVisible())numheader ++;
		int numdata = 0;
		if(mDataList != null) numdata = mDataList.size();
		
		// Done before the header and footer checks, so any call with a new parent rebinds the
		// scrap-view source.
		if(parent instanceof ExpandableListView){
			if(mListView == null || mListView != parent){
				mListView = (ExpandableListView)parent;
				mRecycler = new Recycler(mListView);
			}
		}
		
		//做参数合法性验证
		if(groupPosition < numheader)return mHeaderView;
		
		int adjgroup = groupPosition - numheader;
		if(adjgroup >= numdata){
			return mFooterView;
		}
		
		T groupdata = mDataList.get(adjgroup);
		Integer viewtype = -1;
		boolean viewcreated = false;
		boolean needcallinvalite = false;
		if(this.mListViewRecycler != null){
			convertView = mListViewRecycler.getScrapView(groupdata, groupPosition);
			needcallinvalite = convertView !=null ? true:false;
		}else{
			needcallinvalite = false;
			if(convertView !=null && convertView.getParent() != null)convertView = null;
		}
		
		// A header or footer passed back as convertView is never bound to data; a new view is
		// built instead.
		if(convertView == null || convertView == mHeaderView || convertView == mFooterView){
			viewcreated = true;
			convertView = groupdata.getView(groupPosition, parent);
			viewtype = getItemViewType(groupdata);
			if(viewtype != -1){
				convertView.setTag(R.id.viewtype, viewtype);
			}else{
				convertView.setTag(R.id.viewtype, null);
			}
		}else{
			Integer vt = (Integer)convertView.getTag(R.id.viewtype);
			if(vt != null && (vt.intValue() == getItemViewType(groupdata)) && vt.intValue() != -1 ){
				if(!needcallinvalite){
					groupdata.updateView(convertView, groupPosition, parent);
				}else if(this.mListViewRecycler!=null){					
					this.mListViewRecycler.postInvalidate(groupdata, convertView, parent, groupPosition);
				}
			}else{
				convertView = null;
				if(this.mListViewRecycler != null){
					convertView = mListViewRecycler.getScrapView(groupdata, groupPosition);
					needcallinvalite = convertView !=null ? true:false;
				}
				if(convertView == null){
					if(mRecycler != null){
						View v = mRecycler.getScrapView(groupdata, true);
						if(v != null){
							convertView = v;
							if(!needcallinvalite){
								groupdata.updateView(convertView, groupPosition, parent);
							}else if(this.mListViewRecycler!=null){					
								this.mListViewRecycler.postInvalidate(groupdata, convertView, parent, groupPosition);
							}
						}else{
							viewcreated = true;
							convertView = groupdata.getView(groupPosition, parent);
						}
					}else{
						viewcreated = true;
						convertView = groupdata.getView(groupPosition, parent);
					}
				}else{
					if(!needcallinvalite){
						groupdata.updateView(convertView, groupPosition, parent);
					}else if(this.mListViewRecycler!=null){					
						this.mListViewRecycler.postInvalidate(groupdata, convertView, parent, groupPosition);
					}
				}
				viewtype = getItemViewType(groupdata);
				if(viewtype != -1 ){
					convertView.setTag(R.id.viewtype, viewtype);
				}else{
					convertView.setTag(R.id.viewtype, null);
				}
			}
		}
		
		if(viewcreated && this.mListViewRecycler != null)this.mListViewRecycler.addScrapView(groupdata, convertView, groupPosition);
		
		// An expandable group's row is made non-clickable and disabled, so the row itself does not
		// take the click.
		boolean isexpandable = isGroupdExpandable(groupPosition);
		convertView.setClickable(!isexpandable);
		convertView.setEnabled(!isexpandable);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childpos) {
		int numheader = 0;
		if(headerViewIsVisible())numheader ++;
		int numdata = 0;
		if(mDataList != null) numdata = mDataList.size();
		
		//做参数合法性验证
		if(groupPosition < numheader)return false;
		
		groupPosition -= numheader;
		if(groupPosition >= numdata){
			return false;
		}
		
		T groupdata = mDataList.get(groupPosition);
		if(groupdata == null)return false;
		List<AbstractListItemData> listdata = groupdata.getDataList();
		if(listdata == null || listdata.size() ==0)return false;
		// childpos is used as given, without a range check.
		AbstractListItemData item =  listdata.get(childpos);
		return item.isEnabled();
	}
	/**
	 * Numbers child classes in the order first asked for, separately from mItemViewTypes. A class
	 * whose getItemViewType() is negative, or a header or footer View, gets -1. Example: with a
	 * maximum of 3, the fourth class gets 3, which is logged and turned into -1.
	 */
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		int index = -1;
		if(this.mListViewRecycler == null){
			Object childobj = getChild(groupPosition, childPosition);
			if(childobj == null)return index;
			if(!(childobj instanceof AbstractListItemData))return index;
			index = mChildViewTypes.indexOf(childobj.getClass().getName());
			if(index < 0){
				AbstractListItemData itemdata = (AbstractListItemData)childobj;
				if(itemdata.getItemViewType() >= 0){
					mChildViewTypes.add(itemdata.getClass().getName());
					index = mChildViewTypes.size()-1;
				}else{
					index = -1;
				}
			}
			
			if(index >= mMaxViewTypeCount){
				AspLog.e(TAG, "Warning! Please override AbstractExpandableListDataFactory.getSupportedViewTypeCount(),"
						+ "or lead to leak memory!(maxtypecount=" + mMaxViewTypeCount 
						+ ",index=" + index);
				index = -1;
			}
		}
		return index;
	}
	@Override
	public int getChildTypeCount() {
		return mMaxViewTypeCount;
	}
	/**
	 * Works like getChildType, but over the group slots and mGroupViewTypes.
	 */
	@Override
	public int getGroupType(int groupPosition) {
		int index = -1;
		if(this.mListViewRecycler == null){
			Object groupobj = getGroup(groupPosition);
			if(groupobj == null)return index;
			if(!(groupobj instanceof AbstractExpandableListItemData))return index;
			index = mGroupViewTypes.indexOf(groupobj.getClass().getName());
			if(index < 0){
				AbstractExpandableListItemData itemdata = (AbstractExpandableListItemData)groupobj;
				if(itemdata.getItemViewType() >= 0){
					mGroupViewTypes.add(itemdata.getClass().getName());
					index = mGroupViewTypes.size()-1;
				}else{
					index = -1;
				}
			}
			
			if(index >= mMaxViewTypeCount){
				AspLog.e(TAG, "Warning! Please override AbstractExpandableListDataFactory.getSupportedViewTypeCount(),"
						+ "or lead to leak memory!(maxtypecount=" + mMaxViewTypeCount 
						+ ",index=" + index);
				index = -1;
			}
		}
		return index;
	}
	@Override
	public int getGroupTypeCount() {
		return mMaxViewTypeCount;
	}
	/**
	 * Values below 3 are raised to 3; the same count is reported for both groups and children.
	 */
	public void setViewTypeCount(int supportViewType)
	{
		mMaxViewTypeCount = supportViewType;
		if(mMaxViewTypeCount < 3)mMaxViewTypeCount = 3;
	}

	/**
	 * Mirrors getGroup's position mapping; header and footer slots are never expandable, and for a
	 * data group the item's isEnabled decides.
	 */
	public boolean isGroupdExpandable(int grouppos){
		int numheader = 0;
		if(headerViewIsVisible())numheader ++;
		int numdata = 0;
		if(mDataList != null) numdata = mDataList.size();
		
		//做参数合法性验证
		if(grouppos < numheader)return false;
		
		grouppos -= numheader;
		if(grouppos >= numdata){
			return false;
		}
		T groupdata = mDataList.get(grouppos);
		if(groupdata == null)return false;
		return groupdata.isEnabled();
	}
	
	/**
	 * Same mapping as isGroupdExpandable; the group item's needExpandMe decides.
	 */
	public boolean needExpandGroup(int grouppos){
		int numheader = 0;
		if(headerViewIsVisible())numheader ++;
		int numdata = 0;
		if(mDataList != null) numdata = mDataList.size();
		
		//做参数合法性验证
		if(grouppos < numheader)return false;
		
		grouppos -= numheader;
		if(grouppos >= numdata){
			return false;
		}
		T groupdata = mDataList.get(grouppos);
		if(groupdata == null)return false;
		return groupdata.needExpandMe();
	}
	

	 /**
	  * Holds the list view's per-type scrap lists, reached through the private fields mRecycler
	  * and mScrapViews; if either is missing or of another type, mScrapViews stays null and no
	  * scrap view is ever returned.
	  */
	 final class Recycler {
        @SuppressWarnings("rawtypes")
        ArrayList[] mScrapViews;
       
        /** The list view's internal recycler, read by reflection */
        Object mRecyclerObj;

        @SuppressWarnings("rawtypes")
        Recycler(ExpandableListView listview) {
        	mRecyclerObj = ReflectHelper.getDeclaredFieldValue(listview, "android.widget.AbsListView", "mRecycler");
        	
        	if(mRecyclerObj != null){
        		Object obj = ReflectHelper.getDeclaredFieldValue(mRecyclerObj, "mScrapViews");
        		if(obj != null && obj instanceof ArrayList[]){
        			mScrapViews =(ArrayList[])obj;
        		}
        	}
        }

        /**
         * Takes a view of the same view type as the given item out of the
         * list view's scrap views.
         *
         * @return A view that maybe previously used. NULL if there is no such
         *  item.
         */
        @SuppressWarnings("unchecked")
        View getScrapView(AbstractListItemData itemdata,boolean isgroup) {
        	if( mScrapViews == null){
        		return null;
        	}
        	
        	if( mScrapViews.length == 0){
        		return null;
        	}

            // Matching uses the mItemViewTypes number stored in the tag, not the getChildType or
            // getGroupType number.
            int viewtype = getItemViewType(itemdata);
            
        	// Every scrap list is searched whatever type slot it belongs to; the first view with a
        	// matching tag wins.
        	for(ArrayList al:mScrapViews){
        		List<View> views = (List<View>)al;
        		if(views == null) continue;
        		
        		for(View v:views){
        			Integer vt = (Integer)v.getTag(R.id.viewtype);
        			if(vt != null && vt.intValue()==viewtype){
        				AspLog.i(TAG, "getScrapView for class=" + itemdata.getClass().getSimpleName() + ",isgroup=" + isgroup);
        				// The view is taken out of the list view's scrap list so it is not handed
        				// out twice; returning at once avoids iterating the changed list.
        				views.remove(v);
        				return v;
        			}
        		}
        	}
        	
            return null;
        }
    }
}
