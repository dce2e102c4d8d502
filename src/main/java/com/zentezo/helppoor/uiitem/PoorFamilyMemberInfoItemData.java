/*
 * Shows one household member at a time from a shared member list inside a single list row, with
 * left and right arrow images that page through the members. getView inflates the layout and
 * passes it to updateView, which looks up each child view into fields and then calls updateData
 * with the remembered index. updateData wraps that index into range, fills the member text fields
 * from the chosen entity, and passes the entity to updateAvatarAndStatus for the picture and
 * collection status. onClick calls updateData again with the index shifted by one, so the arrows
 * act on whichever views were bound most recently. The list must hold at least one member, because
 * updateData reads an element without checking for emptiness.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.entity.PhotoEntity;
import com.zentezo.helppoor.entity.PoorFamilyMemberEntity;
import com.zentezo.helppoor.gather.type.GatherPicType;
import com.zentezo.helppoor.utils.PicUitls;
import com.zentezo.helppoor.widget.scrollview.ViewDrawableLoader;

import java.util.List;

import elmero.uiframe.item.AbstractListItemData;

public class PoorFamilyMemberInfoItemData extends AbstractListItemData implements View.OnClickListener{
	private Activity mActivity;
	private List<PoorFamilyMemberEntity> mList;
	/**
	 * Index of the member currently shown; it survives rebinds, so updateView shows the same
	 * member again instead of jumping back to the first.
	 */
	private int mPosition = 0;
	private ViewDrawableLoader mImgLoader;
	
	/**
	 * These view fields point at the children of the most recently bound row; each updateView call
	 * repoints them, and later arrow clicks then update that row.
	 */
	private ImageView mBtnLeft;
	private ImageView mBtnRight;
	private ImageView mAvatar;
	private ImageView mBorder;
	private TextView mMemberName;
	private TextView mMemberPosition;
	private TextView mCollectStatus;
	private TextView mMemberSex;
	private TextView mIdentityNo;
	private TextView mRelative;
	private TextView mNationality;
	private TextView mProtical;
	private TextView mEducation;
	private TextView mInschool;
	private TextView mHealthStatus;
	private TextView mWorkAbility;
	private TextView mWorkStatus;
	private TextView mWorkMonth;
	private TextView mInArmy;
	private TextView mHaveIllnessIns;
	private TextView mSkillSchoolWill;
	private TextView mTrainingReq;
	private TextView mSkillInfo;
	private TextView mWorkWill;
	private TextView mWorkExpect;
	private TextView mHaveEmployeeIns;
	private TextView mHaveCountryMedIns;
	private TextView mHaveResidentIns;
	private TextView mPensonLevel;
	
	public PoorFamilyMemberInfoItemData(Activity activity, List<PoorFamilyMemberEntity> list,ViewDrawableLoader loader){
		mActivity = activity;
		mList = list;
		mImgLoader = loader;
	}
	
	@Override
	public View getView(int position, ViewGroup parent) {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.view_poor_family_member, parent, false);
		updateView(view, position, parent);
		return view;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {
		mBtnLeft = (ImageView)view.findViewById(R.id.iv_left);
		mBtnLeft.setOnClickListener(this);
		mBtnRight = (ImageView)view.findViewById(R.id.iv_right);
		mBtnRight.setOnClickListener(this);
		mAvatar = (ImageView)view.findViewById(R.id.iv_pic_in);
		mBorder = (ImageView)view.findViewById(R.id.iv_pic_out);
		mMemberName = (TextView)view.findViewById(R.id.tv_housename);
		mMemberPosition = (TextView)view.findViewById(R.id.tv_position);
		mCollectStatus = (TextView)view.findViewById(R.id.tv_collect_status);
		mMemberSex = (TextView)view.findViewById(R.id.tv_memberSex);
		mIdentityNo = (TextView)view.findViewById(R.id.tv_identityno);
		mRelative = (TextView)view.findViewById(R.id.tv_relative);
		mNationality = (TextView)view.findViewById(R.id.tv_nationality);
		mProtical = (TextView)view.findViewById(R.id.tv_protical);
		mEducation =  (TextView)view.findViewById(R.id.tv_education);
		mInschool =  (TextView)view.findViewById(R.id.tv_in_school);
		mHealthStatus = (TextView)view.findViewById(R.id.tv_health_staus);
		mWorkAbility  = (TextView)view.findViewById(R.id.tv_work_ability);
		mWorkStatus = (TextView)view.findViewById(R.id.tv_work_status);
		mWorkMonth = (TextView)view.findViewById(R.id.tv_work_month);
		mInArmy = (TextView)view.findViewById(R.id.tv_in_Army);
		mHaveIllnessIns = (TextView)view.findViewById(R.id.tv_have_illness);
		mSkillSchoolWill = (TextView)view.findViewById(R.id.tv_skill_school_will);
		mTrainingReq = (TextView)view.findViewById(R.id.tv_training_req);
		mSkillInfo = (TextView)view.findViewById(R.id.tv_skill_info);
		mWorkWill = (TextView)view.findViewById(R.id.tv_work_will);
		mWorkExpect = (TextView)view.findViewById(R.id.tv_work_expect);
		mHaveEmployeeIns = (TextView)view.findViewById(R.id.tv_have_employee_ins);
		mHaveCountryMedIns = (TextView)view.findViewById(R.id.tv_have_country_medins);
		mHaveResidentIns = (TextView)view.findViewById(R.id.tv_have_resident_ins);
		mPensonLevel = (TextView)view.findViewById(R.id.tv_person_level);
		
		// Binds from the stored mPosition rather than the adapter's position argument, because
		// this single row pages through the members itself.
		updateData(mPosition);
	}
	
	private void updateData(int position){
		// Wraps around at both ends: with 3 members, stepping left from index 0 passes -1 and
		// shows index 2, and stepping right from index 2 passes 3 and shows index 0.
		if( position < 0){ 
			mPosition = mList.size() -1;
		}else if(position > mList.size() -1){
			mPosition = 0;
		}else{
			mPosition = position;
		}
		
		// With zero or one member both arrows get the disabled images, matching onClick, which
		// ignores taps in that case.
		if(mList.size() <= 1){
			mBtnLeft.setImageResource(R.drawable.member__pic_left_btn_unable);
			mBtnRight.setImageResource(R.drawable.member__pic_right_btn_unable);
		}
		
		PoorFamilyMemberEntity data = mList.get(mPosition);
		mMemberName.setText(data.getMeneber_name());
		// Shows a 1-based counter, e.g. index 1 of 5 members displays "(2/5)".
		mMemberPosition.setText("("+(mPosition+1)+"/"+mList.size()+")");
		mMemberSex.setText(data.getMember_sex());
		mIdentityNo.setText(data.getIdentity_no());
		mRelative.setText(data.getRelative());
		mNationality.setText(data.getNationality());
		mProtical.setText(data.getProtical());
		mEducation.setText(data.getEducation());
		mInschool.setText(data.getIn_school());
		mHealthStatus.setText(data.getHealth_status());
		mWorkAbility.setText(data.getWork_ability());
		mWorkStatus.setText(data.getWork_status());
		mWorkMonth.setText(data.getWork_years());
		mInArmy.setText(data.getIn_army());
		mHaveIllnessIns.setText(data.getHave_illness_ins());
		mSkillSchoolWill.setText(data.getSkill_school_will());
		mTrainingReq.setText(data.getTraining_req());
		mSkillInfo.setText(data.getSkill_info());
		mWorkWill.setText(data.getWork_will());
		mWorkExpect.setText(data.getWork_expect());
		mHaveEmployeeIns.setText(data.getHave_employee_ins());
		mHaveCountryMedIns.setText(data.getHave_country_med_ins());
		mHaveResidentIns.setText(data.getHave_resident_ins());
		mPensonLevel.setText(data.getPenson_level());

		
		updateAvatarAndStatus(data);
	}

	/**
	 * Uses the first picture whose type parses to the server type returned for "C01007" as the
	 * avatar inside the frame image; without such a picture the avatar is hidden and the frame
	 * shows the default image. The status text depends only on whether the member has any picture
	 * at all.
	 */
	private void updateAvatarAndStatus(PoorFamilyMemberEntity data){
		List<PhotoEntity> picList = data.getPictures();
		if(picList != null && picList.size() > 0){
			boolean havePic = false;
			for (PhotoEntity pic : picList) {
				// Empty or non-digit types are skipped before parsing, so Integer.valueOf is not
				// handed text it would reject with a NumberFormatException.
				if(TextUtils.isEmpty(pic.getPictureType()) || !TextUtils.isDigitsOnly(pic.getPictureType())){
					continue;
				}
				int picTypeInt = Integer.valueOf(pic.getPictureType());
				if (picTypeInt != GatherPicType.getServerPicType("C01007")) {
					continue;
				}
				havePic = true;
				String path = pic.getPath();
				mAvatar.setVisibility(View.VISIBLE);
				mBorder.setImageResource(R.drawable.member_pic_bg_out);
				PicUitls.displayNetworkImage(mAvatar, mImgLoader,
						R.drawable.member_pic_error, path, URLConfig.getBaseUrl());
				// Stops at the first match, so only one image is requested from the loader.
				break;
			}
			// Pictures exist but none has the avatar type: the avatar view is hidden and the frame
			// shows the default member image.
			if(!havePic){
				mAvatar.setVisibility(View.GONE);
				mBorder.setImageResource(R.drawable.member_default_pic);
			}
			
			// Marked finished whenever the member has any picture, even when none of them matched
			// the avatar type.
			mCollectStatus.setText(mActivity.getResources().getString(R.string.pic_collect_finish));
			mCollectStatus.setTextColor(mActivity.getResources().getColor(R.color.pic_collect_finish));
		}else{
			mAvatar.setVisibility(View.GONE);
			mBorder.setImageResource(R.drawable.member_default_pic);
			mCollectStatus.setText(mActivity.getResources().getString(R.string.pic_collect_unfinish));
			mCollectStatus.setTextColor(mActivity.getResources().getColor(R.color.pic_collect_unfinish));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left:
			// Only moves when there is more than one member; updateData handles the wrap past
			// either end.
			if(mList.size() > 1){
				updateData(mPosition - 1);
			}
			break;
		case R.id.iv_right:
			if(mList.size() > 1){
				updateData(mPosition + 1);
			}
			break;
		default:
			break;
		}
	}

}
