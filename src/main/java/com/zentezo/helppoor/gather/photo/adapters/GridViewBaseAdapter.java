/*
 * Shows a list of PhotoVO entries as grid cells of thumbnails, followed by one extra cell drawn
 * with a fixed bitmap, and puts a delete mark on each photo cell. getView loads each photo from
 * its file path through LocalImageLoader. It wires the delete mark to one shared listener, which
 * finds the entry from the position stored in the view's tag. Deleting removes the entry from the
 * caller's list and refreshes the grid at once, then removes the image file and its UploadpicVO
 * database row on VillageGatherPhotoFactory's executor.
 */
package com.zentezo.helppoor.gather.photo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.db.DbUtils;
import com.zentezo.helppoor.common.db.sqlite.WhereBuilder;
import com.zentezo.helppoor.gather.datafactory.VillageGatherPhotoFactory;
import com.zentezo.helppoor.gather.vo.PhotoVO;
import com.zentezo.helppoor.gather.vo.UploadpicVO;
import com.zentezo.helppoor.utils.DisplayUtils;
import com.zentezo.helppoor.utils.LocalImageLoader;

import java.io.File;
import java.util.ArrayList;

import elmero.util.AspLog;

public class GridViewBaseAdapter extends BaseAdapter {
    private static final String TAG = GridViewBaseAdapter.class.toString();
    private Context mContext;
    private ArrayList<PhotoVO> photoVOList;
    private ViewHolder holder;
    private int mWidth;
    private boolean isShowDelete = true;
    private final class ViewHolder {
        public ImageView showImg;
        public ImageView delImg;
    }
    
    private Bitmap defaultBitMap;
    /**
     * The list is kept by reference rather than copied, so removals made by the delete listener
     * change the caller's list too; rfBitmap is drawn in the trailing extra cell.
     */
    public GridViewBaseAdapter(Context context, ArrayList<PhotoVO> photoVOList, Bitmap rfBitmap){
        this.mContext =context;
        this.photoVOList = photoVOList;
        defaultBitMap = rfBitmap;
        // Thumbnails are requested at 70dp converted to pixels, used as both target width and
        // height.
        mWidth = DisplayUtils.dip2px(context, 70);
    }
    
    public void setIsShowDelete(boolean isShowDelete){
        this.isShowDelete = isShowDelete;
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount(){
        // One more than the number of photos, because the last position is the extra cell; an
        // empty list still yields that one cell.
        return photoVOList.size() + 1;
    }

    @Override
    public Object getItem(int item) {
        return photoVOList.get(item);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call, so no tag, listener or image carries over from a
        // recycled view.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.gather_gv_item, parent,false);
        final ImageView showImg = (ImageView) convertView.findViewById(R.id.img);
        ImageView delImg = (ImageView) convertView.findViewById(R.id.delete_markView);
       
        // A position equal to the list size is the trailing extra cell, which never shows a delete
        // mark.
        if(position == photoVOList.size()){
            delImg.setVisibility(View.GONE);
            showImg.setImageBitmap(defaultBitMap);
            
        }else{
            delImg.setVisibility(isShowDelete ? View.VISIBLE : View.GONE);
            final PhotoVO photoVo = photoVOList.get(position);
            // A null entry, or one with no file path, keeps its delete mark setting but gets no
            // click listener and no image.
            if(photoVo != null && !TextUtils.isEmpty(photoVo.getFileUrl())){
                // One listener serves all cells, so the position goes in the tag and onClick reads
                // it back to find the entry.
                delImg.setTag(position);
                delImg.setOnClickListener(delOnClick);
                LocalImageLoader.getInstance().display(photoVo.getFileUrl(),
                        showImg, mWidth, mWidth);
            }
        }
        return convertView;

    }
    
   View.OnClickListener delOnClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            int postion = (Integer) v.getTag();
            // Drops a stale tag: the position must still lie inside the list, e.g. with 3 photos a
            // tag of 2 passes (3 >= 3) and a tag of 3 is ignored.
            if (photoVOList.size() >= (postion + 1)) {
                // The entry is captured before removal so the background task can still read its
                // path and picId once the list no longer holds it.
                final PhotoVO photoVo = photoVOList.get(postion);
                photoVOList.remove(photoVo);
                // The grid refreshes before any file or database work runs, so the cell disappears
                // even if the later cleanup fails.
                notifyDataSetChanged();
                VillageGatherPhotoFactory.threadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // The file goes first; an exception from it or from the database
                            // delete is logged and ends the rest of this cleanup.
                            if (!TextUtils.isEmpty(photoVo.getFileUrl())) {
                                File file = new File(photoVo.getFileUrl());
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                            DbUtils db = DbUtils.create(mContext);
                            // 删除对应本地图片数据库数据
                            db.delete(
                                    UploadpicVO.class,
                                    WhereBuilder.b("picId", "==",
                                            photoVo.getPicId()));
                       
                        }catch(Exception e){
                            AspLog.e(TAG,e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };
}
