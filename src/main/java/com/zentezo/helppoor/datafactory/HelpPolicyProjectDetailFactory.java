/*
 * Builds the list for a help-project detail screen from a project entity passed in the launching
 * intent, along with a residence-type flag and a residence id taken from the same intent.
 * readItems returns two rows: a picture strip over the project's pictures and a detail row.
 * onActivityCreate fills the title bar and wires the header icon to open a photo-gathering page.
 * initView must run before initVar, because initVar writes to the title view that initView looks
 * up.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.entity.HelpProjectItemEntity;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.uiitem.HelpPolicyProjectDetailItemData;
import com.zentezo.helppoor.uiitem.HelpPolicyProjectPicItemData;
import com.zentezo.helppoor.widget.scrollview.ViewDrawableLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import elmero.imageloader.IViewDrawableLoader;
import elmero.uiframe.datafactory.AbstractMemListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.util.LaunchUtil;

public class HelpPolicyProjectDetailFactory extends AbstractMemListDataFactory {
	private HelpProjectItemEntity mProjectEntity;
	private TextView mTitle;
	private IViewDrawableLoader mImgLoader;
	private boolean isResidence;
	private String familyId;

	public HelpPolicyProjectDetailFactory(Activity activity, Collection data) {
		super(activity, data);
		mImgLoader = new ViewDrawableLoader(activity);
		// The entity must be present in the intent, because readItems, initVar and the click
		// handler all dereference it directly.
		mProjectEntity = (HelpProjectItemEntity) mCallerActivity.getIntent()
				.getSerializableExtra("key_intent_help_project_item");
		isResidence = activity.getIntent().getBooleanExtra("key_intent_help_project_is_residence_type", false);
		familyId = activity.getIntent().getStringExtra("key_intent_residence_id");
	}

	@Override
	public List<AbstractListItemData> readItems() {
		// The list always holds exactly two rows, pictures above details. Nothing is fetched; both
		// rows come from the entity read in the constructor.
		List<AbstractListItemData> datalist = new ArrayList<AbstractListItemData>();
		datalist.add(new HelpPolicyProjectPicItemData(mCallerActivity, null, mImgLoader, mProjectEntity.getPictures()));
		datalist.add(new HelpPolicyProjectDetailItemData(mCallerActivity, mProjectEntity, isResidence));
		return datalist;
	}

	@Override
	public PageInfo getPageInfo() {
		return null;
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		initView();
		initVar();
	}

	private void initView() {
		mTitle = (TextView) mCallerActivity.findViewById(R.id.title);
		View right_icon = mCallerActivity.findViewById(R.id.shareicon);
		// The icon has just been set GONE, so isShown() is false below. When the view exists, it
		// is made visible again and gets the click listener.
		right_icon.setVisibility(View.GONE);
		if (null != right_icon && !right_icon.isShown()) {
			right_icon.setVisibility(View.VISIBLE);
			right_icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = "helpPoor://path_planpolice_gatherphoto";
					LaunchUtil launchUtil = new LaunchUtil(mCallerActivity);
					Intent infoIntent = launchUtil.getLaunchIntent(mCallerActivity
							.getString(R.string.tab_village_basic_info), url, null, false);
					// Residence projects pass the residence id, photo type 200003 and the hpId
					// under residenceProjectId. Other projects pass the logged-in user's country
					// id, photo type 100003 and the vpId under villageProjectId.
					if (isResidence) {
						infoIntent.putExtra("key_intent_residence_id", familyId);
						infoIntent.putExtra("key_intent_photo_type_class", 200003);
						infoIntent.putExtra("residenceProjectId",
								mProjectEntity.getHpId());
					} else {
						infoIntent.putExtra("key_intent_country_id", LoginUtil.getLoginInfo()
								.getCountry_id());
						infoIntent.putExtra("key_intent_photo_type_class", 100003);
						infoIntent.putExtra("villageProjectId",
								mProjectEntity.getVpId());
					}
					// Both kinds also carry the expected investment and the whole entity, which
					// goes out as the same serializable extra type it arrived as.
					infoIntent.putExtra("expectInvested", mProjectEntity.getExpectInvested());
					infoIntent.putExtra("projectEntity", mProjectEntity);
					mCallerActivity.startActivity(infoIntent);

				}
			});
		}

	}

	private void initVar() {
		mTitle.setText(mProjectEntity.getProjectName());
	}
}
