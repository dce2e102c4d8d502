/*
 * Binds each screen path key from PathsUtils to the launcher class that handles it, on top of the
 * base PathBrowserLauncher. The bindings run once in the static initializer when the class is
 * first initialized. They are therefore in place before any instance is constructed and are shared
 * by all instances. Paths resolve by the constants' string values, so changing a value changes
 * which key reaches its launcher. HPSchemeBrowserLauncher ties its "helpPoor" scheme to this
 * class.
 */
package com.zentezo.helppoor.base;

import android.content.Context;

import com.zentezo.helppoor.gather.launcher.FamilyMemberGatherPhotoLauncher;
import com.zentezo.helppoor.gather.launcher.FamilyMemberListGatherLauncher;
import com.zentezo.helppoor.gather.launcher.HouseholdPhotoLauncher;
import com.zentezo.helppoor.gather.launcher.PlanPolicyGatherPhotoLauncher;
import com.zentezo.helppoor.gather.launcher.VillageGatherPhotoLauncher;
import com.zentezo.helppoor.launcher.AllPolicyLauncher;
import com.zentezo.helppoor.launcher.ContactDepartmentLauncher;
import com.zentezo.helppoor.launcher.ContactDetailLauncher;
import com.zentezo.helppoor.launcher.ContactPoorLauncher;
import com.zentezo.helppoor.launcher.DataReportLauncher;
import com.zentezo.helppoor.launcher.DataReportOfPoorFamilyLauncher;
import com.zentezo.helppoor.launcher.FeedbackLauncher;
import com.zentezo.helppoor.launcher.HelpPlanAndPolicyLaucher;
import com.zentezo.helppoor.launcher.HelpPolicyProjectDetailLauncher;
import com.zentezo.helppoor.launcher.MainLauncher;
import com.zentezo.helppoor.launcher.MainPageLauncher;
import com.zentezo.helppoor.launcher.PersonalCenterLauncher;
import com.zentezo.helppoor.launcher.PlanPolicyLauncher;
import com.zentezo.helppoor.launcher.PoorFamilyBasicInfoLauncher;
import com.zentezo.helppoor.launcher.PoorFamilyListLauncher;
import com.zentezo.helppoor.launcher.PoorFamilyMemberLauncher;
import com.zentezo.helppoor.launcher.PoorFamilySearchLauncher;
import com.zentezo.helppoor.launcher.UploadingLauncher;
import com.zentezo.helppoor.launcher.VillageBasicInfoLauncher;
import com.zentezo.helppoor.launcher.VillageInputFundDetailLauncher;
import com.zentezo.helppoor.launcher.VillageInputFundLauncher;
import com.zentezo.helppoor.launcher.VillageListLauncher;
import com.zentezo.helppoor.launcher.WorkMapLauncher;
import com.zentezo.helppoor.launcher.WorkTaskLauncher;
import com.zentezo.helppoor.launcher.YearHelpPlanLauncher;
import com.zentezo.helppoor.uploadlocation.launcher.UploadLocationLauncher;
import com.zentezo.helppoor.uploadlocation.launcher.UploadVillageLocationLauncher;

import elmero.uiframe.activity.PathBrowserLauncher;

public class HPPathBrowserLauncher extends PathBrowserLauncher {
	static {
		// Top-level entry screens: the main tab host and the main page. All 32 keys registered
		// here have distinct string values, so no two registrations share a path.
		registerPath(PathsUtils.PATH_MAIN_TAB, MainLauncher.class);
		registerPath(PathsUtils.PATH_MAIN_PAGE, MainPageLauncher.class);
		// Contact detail and the task list, followed by the data report pair: one general report
		// and one per poor family.
		registerPath(PathsUtils.PATH_CONTACT_DETAIL, ContactDetailLauncher.class);
		registerPath(PathsUtils.PATH_WORK_TASK, WorkTaskLauncher.class);
		registerPath(PathsUtils.PATH_DATA_REPORT, DataReportLauncher.class);
		registerPath(PathsUtils.PATH_DATA_REPORT_OF_POOR_FAMILY,
				DataReportOfPoorFamilyLauncher.class);
		// Department and poor-family contact directories.
		registerPath(PathsUtils.PATH_CONTACT_DEPARTMENT,
				ContactDepartmentLauncher.class);
		registerPath(PathsUtils.PATH_CONTACT_POOR, ContactPoorLauncher.class);
		// Village list, work map, and the poor-family list and search screens.
		registerPath(PathsUtils.PATH_VILLAGE_LIST, VillageListLauncher.class);
		registerPath(PathsUtils.PATH_WORK_MAP, WorkMapLauncher.class);
		registerPath(PathsUtils.PATH_POOR_FAMILY_LIST,
				PoorFamilyListLauncher.class);
		registerPath(PathsUtils.PATH_POOR_FAMILY_SEARCH,
				PoorFamilySearchLauncher.class);
		registerPath(PathsUtils.PATH_VILLAGE_BASEIC_INFO,
				VillageBasicInfoLauncher.class);
		// Key names and launcher names differ here: PATH_POOR_HELP_PLAN opens YearHelpPlanLauncher
		// and PATH_HELP_POLICY_TAB opens HelpPlanAndPolicyLaucher, so trace entries by constant
		// rather than by name.
		registerPath(PathsUtils.PATH_POOR_HELP_PLAN,
				YearHelpPlanLauncher.class);
		registerPath(PathsUtils.PATH_HELP_POLICY_TAB, HelpPlanAndPolicyLaucher.class);
		// Plan and policy libraries, the plan photo gatherer and the project detail screen.
		registerPath(PathsUtils.PATH_PLAN_POLICY_FACTORY,
				PlanPolicyLauncher.class);
        registerPath(PathsUtils.PATH_ALL_POLICY_FACTORY,
                AllPolicyLauncher.class);
		registerPath(PathsUtils.PATH_PLANPOLICE_GATHER_PHOTO,
				PlanPolicyGatherPhotoLauncher.class);
		registerPath(PathsUtils.PATH_HELP_POLICY_PROJECT_DETAIL,
				HelpPolicyProjectDetailLauncher.class);
		// Village fund input list and its detail screen, then poor-family basic info and members.
		registerPath(PathsUtils.PATH_VILLAGE_INPUT_FUND,
				VillageInputFundLauncher.class);
		registerPath(PathsUtils.PATH_VILLAGE_INPUT_FUND_DETAIL,
				VillageInputFundDetailLauncher.class);
		registerPath(PathsUtils.PATH_POOR_FAMILY_BASIC_INFO,
				PoorFamilyBasicInfoLauncher.class);
		registerPath(PathsUtils.PATH_POOR_FAMILY_MEMBER,
				PoorFamilyMemberLauncher.class);
		// Photo and location gathering screens for villages, households and family members; their
		// launchers come from the gather and uploadlocation packages.
		registerPath(PathsUtils.PATH_VILLAGE_GATHER_PHOTO,VillageGatherPhotoLauncher.class);
		registerPath(PathsUtils.PATH_UPLOAD_LOCATION_INFO,UploadLocationLauncher.class);
		registerPath(PathsUtils.PATH_HOUSEHOLD_GATHER_PHOTO, HouseholdPhotoLauncher.class);
		registerPath(PathsUtils.PATH_FAMILYMEMBER_GATHER_PHOTO, FamilyMemberGatherPhotoLauncher.class);
		registerPath(PathsUtils.PATH_GATHER_FAMILYMEMBER_LIST, FamilyMemberListGatherLauncher.class);
		// Remaining screens: background upload progress, personal center, feedback and village
		// location gathering.
		registerPath(PathsUtils.PATH_UPLOADING, UploadingLauncher.class);
		registerPath(PathsUtils.PATH_PERSON_CENTER, PersonalCenterLauncher.class);
		registerPath(PathsUtils.PATH_FEEDBACK, FeedbackLauncher.class);
		registerPath(PathsUtils.PATH_VILLAGE_LOCATION_GATHER,UploadVillageLocationLauncher.class);
	}

	/**
	 * Construction only forwards the context, because the static block has already filled the path
	 * table.
	 */
	public HPPathBrowserLauncher(Context context) {
		super(context);
	}
}
