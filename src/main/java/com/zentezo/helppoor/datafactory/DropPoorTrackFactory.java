/*
 * Builds the poverty-exit trajectory list for either a village or a single household.
 * onActivityCreate reads the page type and household id from the launching intent;
 * getRequestEntity sends them in a JSON body, carrying the village code or the household id
 * depending on that type; readItems parses the reply into one DropPoorTrackIndexDataItem per
 * indicator, preceded by a DropPoorTrackScoreItem when the reply carries scores. The same type
 * value drives both the request and the rows built from the reply, so the two always follow the
 * same branch. When the reply's result is not 1, the list holds only a NothingItemData
 * placeholder.
 */
package com.zentezo.helppoor.datafactory;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.json.stream.JsonObjectReader;
import com.zentezo.helppoor.R;
import com.zentezo.helppoor.common.config.URLConfig;
import com.zentezo.helppoor.entity.CountryLatestScore;
import com.zentezo.helppoor.entity.DropPoorTrajectoryEntiry;
import com.zentezo.helppoor.entity.ResideLatestScore;
import com.zentezo.helppoor.entity.TrajectoryEntiry;
import com.zentezo.helppoor.login.LoginUtil;
import com.zentezo.helppoor.uiitem.DropPoorTrackIndexDataItem;
import com.zentezo.helppoor.uiitem.DropPoorTrackScoreItem;
import com.zentezo.helppoor.uiitem.NothingItemData;
import com.zentezo.helppoor.utils.CalculateUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import elmero.uiframe.activity.ListBrowserActivity;
import elmero.uiframe.datafactory.AbstractJsonListDataFactory;
import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.proto.UniformErrorException;

/**
 * 脱贫轨迹
 */
public class DropPoorTrackFactory extends AbstractJsonListDataFactory {

    /**
     * Value of mType that selects the village view; any other value, including the default 0 when
     * no type extra was passed, is handled as the household view by getRequestEntity and
     * readItems.
     */
    public static int DROPPOORTRACK_TYPE_VILLAGE = 1;    //脱贫轨迹页面的村页面类型Type
    /**
     * Household view type; the code below only tests for the village value, so this type is
     * reached through the else branches rather than by a direct comparison.
     */
    public static int DROPPOORTRACK_TYPE_RESIDENCE = 2;    //脱贫轨迹页面的户页面类型Type

    /**
     * Same Activity object as mCallerActivity, passed to every row item built in readItems.
     */
    private Activity mActivity;

    private List<TrajectoryEntiry> trajectoryList;    //指标数据

    /**
     * Page type taken from the intent extra; it stays 0 when onActivityCreate found no extra,
     * which sends requests and parsing down the household branches.
     */
    private int mType;
    /**
     * Household id from the intent; it is sent as residenceId only for non-village requests and is
     * null when the extra is absent.
     */
    private String residence_id;//户ID

    public DropPoorTrackFactory(Activity callerActivity, Collection lobjList) {
        super(callerActivity, lobjList);
        mActivity = callerActivity;
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        if (mCallerActivity != null && ((ListBrowserActivity) mCallerActivity)
                .getAbsListView() != null) {// 已被初始化
            super.onActivityCreate(savedInstanceState);
        }

        ((ListBrowserActivity) (mCallerActivity)).getAbsListView().setVerticalScrollBarEnabled(false);// 取消滚动条
        View nameTv = mCallerActivity.findViewById(R.id.title);
        if (nameTv != null) {
            ((TextView) nameTv).setText("脱贫轨迹");
        }
        // mType and residence_id are assigned only here, so a request built before this method has
        // run would use type 0 and a null household id.
        if (mCallerActivity.getIntent() != null) {
            // The extra is read as Serializable and unboxed to Integer, which works when the
            // caller stored an int or Integer; when the extra is missing, mType keeps its current
            // value.
            Serializable obj = mCallerActivity.getIntent().getSerializableExtra("key_intent_droppoor_TYPE");
            if (obj != null) {
                mType = (Integer) obj;
            }
            residence_id = mCallerActivity.getIntent().getStringExtra("key_intent_residence_id");
        }
    }

    @Override
    public PageInfo getPageInfo() {
        // No paging information is supplied for this list.
        return null;
    }

    @Override
    public HttpEntity getRequestEntity(String url, int curpageno) {
        // The body always carries requestId and tk, then either countryPac (the logged-in user's
        // country id) for the village view or residenceId for any other type; the url and page
        // number arguments are not used.
        JSONObject obj = new JSONObject();
        try {
            obj.put("requestId", URLConfig.generateRequestID());
            obj.put("tk", LoginUtil.getLoginInfo().getTk());
            if (mType == DROPPOORTRACK_TYPE_VILLAGE) {
                obj.put("countryPac", LoginUtil.getLoginInfo().getCountry_id());
            } else {
                obj.put("residenceId", residence_id);
            }
        } catch (JSONException e) {
            // On a JSONException the partly filled object is still serialized and sent.
            e.printStackTrace();
        }

        HttpEntity entity = null;
        try {
            entity = new StringEntity(obj.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Null when the StringEntity could not be built.
        return entity;
    }

    @Override
    public List<AbstractListItemData> readItems(JsonObjectReader reader)
            throws UniformErrorException, IOException, Exception {
        List<AbstractListItemData> dataList = new ArrayList<AbstractListItemData>();

        // The reader fills this entity in place from the response object.
        DropPoorTrajectoryEntiry entiry = new DropPoorTrajectoryEntiry();
        reader.readObject(entiry);
        // Rows are built only when result is 1.
        if (entiry != null && entiry.getResult() == 1) {
            //有综合评分
            if (entiry.getScore() != null && entiry.getScore().size() > 0) {
                // The score item goes first, above the indicator rows, and is left out when the
                // score list is null or empty.
                dataList.add(new DropPoorTrackScoreItem(mActivity, entiry.getScore()));
            }

            if (mType == DROPPOORTRACK_TYPE_VILLAGE) {
                //村一级
                int sequence = 0;
                //扶贫评分
                CountryLatestScore countryLatestScore = entiry.countryLatestScore;
                // sequence numbers the indicator rows from 1; the village view ends at 8.
                sequence++;
                TrajectoryEntiry trajectoryEntiry = new TrajectoryEntiry();
                trajectoryEntiry.setName("贫困发生率");
                DecimalFormat decimalFormat = new DecimalFormat("#.00");
                // Rates are fractions scaled to percent and formatted with "#.00": 0.0312 becomes
                // "3.12" and 0.005 becomes ".50", because "#" drops a leading zero before the
                // point.
                String realPoorRate = decimalFormat.format(countryLatestScore.poorRate * 100.0);
                String goalPoorRage = decimalFormat.format(countryLatestScore.poorRateTarget * 100.0);
                trajectoryEntiry.setReal(realPoorRate + "%");
                trajectoryEntiry.setGoal(goalPoorRage + "%");
                trajectoryEntiry.setWeight(entiry.weight.poorRateWeight + "%");
                boolean poorRateDabiao;
                // Lower is better for this indicator: the row is marked met only when the rate is
                // strictly below target, so 0.03 against a target of 0.03 counts as not met.
                if (countryLatestScore.poorRate < countryLatestScore.poorRateTarget) {
                    poorRateDabiao = true;
                } else {
                    poorRateDabiao = false;
                }
                dataList.add(new DropPoorTrackIndexDataItem(mActivity, trajectoryEntiry, sequence, poorRateDabiao));

                sequence++;
                TrajectoryEntiry trajectoryEntiry2 = new TrajectoryEntiry();
                trajectoryEntiry2.setName("自筹扶贫资金");
                trajectoryEntiry2.setReal(CalculateUtil.changeTotenthousand(countryLatestScore.ownCapital));
                trajectoryEntiry2.setGoal(CalculateUtil.changeTotenthousand(countryLatestScore.ownCapitalTarget));
                trajectoryEntiry2.setWeight(entiry.weight.ownCapitalWeight + "%");
                // Capital must strictly exceed its target to be marked met; equal amounts count as
                // not met.
                boolean ownCapital = countryLatestScore.ownCapital > countryLatestScore.ownCapitalTarget;
                dataList.add(new DropPoorTrackIndexDataItem(mActivity, trajectoryEntiry2, sequence, ownCapital));

                sequence++;
                TrajectoryEntiry trajectoryEntiry3 = new TrajectoryEntiry();
                trajectoryEntiry3.setName("道路硬底化");
                trajectoryEntiry3.setWeight(entiry.weight.roadWeight + "%");
                // The road, water, power, TV, broadband and health rows carry no real or goal
                // text; only name, weight and the score object's own status field are passed.
                dataList.add(new DropPoorTrackIndexDataItem(mActivity, trajectoryEntiry3, sequence, countryLatestScore.road));

                sequence++;
                TrajectoryEntiry trajectoryEntiry4 = new TrajectoryEntiry();
                trajectoryEntiry4.setName("农村饮水保障");
                trajectoryEntiry4.setWeight(entiry.weight.waterWeight + "%");
                dataList.add(new DropPoorTrackIndexDataItem(mActivity, trajectoryEntiry4, sequence, countryLatestScore.water));

                sequence++;
                TrajectoryEntiry trajectoryEntiry5 = new TrajectoryEntiry();
                trajectoryEntiry5.setName("贫困村通电");
                trajectoryEntiry5.setWeight(entiry.weight.electrifyWeight + "%");
                dataList.add(new DropPoorTrackIndexDataItem(mActivity, trajectoryEntiry5, sequence, countryLatestScore.electrify));

                sequence++;
                TrajectoryEntiry trajectoryEntiry6 = new TrajectoryEntiry();
                trajectoryEntiry6.setName("贫困村通广播电视");
                trajectoryEntiry6.setWeight(entiry.weight.tvWeight + "%");
                dataList.add(new DropPoorTrackIndexDataItem(mActivity, trajectoryEntiry6, sequence, countryLatestScore.tv));

                sequence++;
                TrajectoryEntiry trajectoryEntiry8 = new TrajectoryEntiry();
                trajectoryEntiry8.setName("贫困村通宽带网络");
                trajectoryEntiry8.setWeight(entiry.weight.netWeight + "%");
                dataList.add(new DropPoorTrackIndexDataItem(mActivity, trajectoryEntiry8, sequence, countryLatestScore.net));

                sequence++;
                TrajectoryEntiry trajectoryEntiry9 = new TrajectoryEntiry();
                trajectoryEntiry9.setName("贫困村医疗设施建设");
                trajectoryEntiry9.setWeight(entiry.weight.healthWeight + "%");
                dataList.add(new DropPoorTrackIndexDataItem(mActivity, trajectoryEntiry9, sequence, countryLatestScore.health));


            } else {
                int sequence = 0;
                //扶贫评分
                ResideLatestScore resideLatestScore = entiry.resideLatestScore;
                // Household rows are numbered 1 to 7.
                sequence++;
                TrajectoryEntiry trajectoryEntiry = new TrajectoryEntiry();
                trajectoryEntiry.setName("家庭人均可支配收入");
                // Income is set as the raw value; DropPoorTrackIndexDataItem shows this row with
                // two decimals and a unit.
                trajectoryEntiry.setReal("" + resideLatestScore.famDpi);
                trajectoryEntiry.setGoal("" + resideLatestScore.famDpiTarget);
                trajectoryEntiry.setWeight(entiry.weight.famDpi + "%");
                boolean hehe1;
                // Income must strictly exceed the target; famDpi 4000 against a target of 4000
                // gives false.
                if (resideLatestScore.famDpi > resideLatestScore.famDpiTarget) {
                    hehe1 = true;
                } else {
                    hehe1 = false;
                }
                dataList.add(new DropPoorTrackIndexDataItem(mActivity, trajectoryEntiry, sequence, hehe1));

                sequence++;
                TrajectoryEntiry trajectoryEntiry2 = new TrajectoryEntiry();
                trajectoryEntiry2.setName("低保五保政策落实");
                trajectoryEntiry2.setWeight(entiry.weight.basicLiving + "%");
                dataList.add(new DropPoorTrackIndexDataItem(mActivity, trajectoryEntiry2, sequence, resideLatestScore.basicLiving));

                sequence++;
                TrajectoryEntiry trajectoryEntiry3 = new TrajectoryEntiry();
                trajectoryEntiry3.setName("住房保障");
                trajectoryEntiry3.setWeight(entiry.weight.house + "%");
                dataList.add(new DropPoorTrackIndexDataItem(mActivity, trajectoryEntiry3, sequence, resideLatestScore.house));

                sequence++;
                TrajectoryEntiry trajectoryEntiry4 = new TrajectoryEntiry();
                trajectoryEntiry4.setName("义务教育");
                trajectoryEntiry4.setReal("" + resideLatestScore.education);
                trajectoryEntiry4.setGoal("" + resideLatestScore.educationTarget);
                trajectoryEntiry4.setWeight(entiry.weight.education + "%");
                boolean hehe2;
                // Same strict rule as income: education equal to its target is not marked met.
                if (resideLatestScore.education > resideLatestScore.educationTarget) {
                    hehe2 = true;
                } else {
                    hehe2 = false;
                }
                dataList.add(new DropPoorTrackIndexDataItem(mActivity, trajectoryEntiry4, sequence, hehe2));

                sequence++;
                TrajectoryEntiry trajectoryEntiry5 = new TrajectoryEntiry();
                trajectoryEntiry5.setName("医疗保障");
                trajectoryEntiry5.setWeight(entiry.weight.medical + "%");
                // Unlike the other status rows, medical and social are narrowed to int before
                // being handed to the row item.
                dataList.add(new DropPoorTrackIndexDataItem(mActivity, trajectoryEntiry5, sequence, (int) resideLatestScore.medical));

                sequence++;
                TrajectoryEntiry trajectoryEntiry6 = new TrajectoryEntiry();
                trajectoryEntiry6.setName("社会保障");
                trajectoryEntiry6.setWeight(entiry.weight.social + "%");
                dataList.add(new DropPoorTrackIndexDataItem(mActivity, trajectoryEntiry6, sequence, (int) resideLatestScore.social));

                sequence++;
                TrajectoryEntiry trajectoryEntiry7 = new TrajectoryEntiry();
                trajectoryEntiry7.setName("帮扶到户");
                trajectoryEntiry7.setWeight(entiry.weight.helpFam + "%");
                dataList.add(new DropPoorTrackIndexDataItem(mActivity, trajectoryEntiry7, sequence, resideLatestScore.helpFam));
            }

        }
        // Both branches above always add rows, so the list can only be empty here when result was
        // not 1; the placeholder then fills the list.
        if (dataList.size() == 0) {
            dataList.add(new NothingItemData(mCallerActivity));
        }
        return dataList;
    }

}
