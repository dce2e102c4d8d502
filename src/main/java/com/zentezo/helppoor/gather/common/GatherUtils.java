/*
 * Static helpers for photo gathering. They store picked photos as UploadpicVO rows in the local
 * database, keep per-owner locations and flags in shared preferences through SPUtils, and map
 * picture type codes to titles. Both save methods write rows in updateState 0.
 * updateUploadStateByVillageId later moves an id's rows whose state isn't 2 to a state the caller
 * gives, and fills in descriptions, fund, year and month. getTempUnUploadPicDataById reads back
 * the rows in state 1. saveLocation feeds the location cache, whose entries are addressed by owner
 * id.
 */
package com.zentezo.helppoor.gather.common;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.zentezo.helppoor.HelpPoorApplication;
import com.zentezo.helppoor.common.db.DbUtils;
import com.zentezo.helppoor.common.db.exception.DbException;
import com.zentezo.helppoor.common.db.sqlite.Selector;
import com.zentezo.helppoor.gather.type.GatherPicType;
import com.zentezo.helppoor.gather.vo.PhotoVO;
import com.zentezo.helppoor.gather.vo.UploadpicVO;
import com.zentezo.helppoor.uploadlocation.vo.LocationInfo;
import com.zentezo.helppoor.utils.SPUtils;
import com.baidu.location.BDLocation;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 采集数据存储操作类
 */
public class GatherUtils {

    public static final String SP_KEY_LOCATION_INFO = "baidu_location";


    /**
     * 获取编辑照片记录的图片名称
     *
     * @param picPath
     * @return
     */
    public static String getPicNameFromPath(String picPath) {
        // Starts at "error", so a null or empty path, or any exception, still yields a name.
        // Otherwise it keeps the text after the last File.separator: with "/" as separator,
        // "a/b/p1.jpg" gives "p1.jpg". A path with no separator comes back whole, because
        // lastIndexOf returns -1 and the start becomes 0.
        String photoName = "error";
        try {
            if (!TextUtils.isEmpty(picPath)) {
                photoName = picPath.substring(picPath.lastIndexOf(File.separator) + 1, picPath.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return photoName;
    }

    /**
     * 采集照片路径
     *
     * @param picName
     * @return
     */
    public static File getGahterFileByName(String picName) {
        // Only builds a path, and constructing the File creates nothing on disk. picName is given
        // without its extension, so "p1" maps to <external storage>/helppoor/p1.jpg.
        File file = new File(Environment.getExternalStorageDirectory() + "/helppoor", picName + ".jpg");
        return file;
    }


    /**
     * @param typeId    照片归属类型 (1:户, 2:村, 4:村项目, 5:户项目, 其他:家庭成员)
     * @param projectId 项目Id
     */
    public static void saveOrUpdatePhoto(ArrayList<PhotoVO> images, String id, String memberId, int typeId, String describe, String projectId) {
        // One try wraps the whole loop, so an exception on any image stops the rest and is only
        // printed. A null or empty list writes nothing.
        try {
            if (images != null && !images.isEmpty()) {
                for (PhotoVO imageVO : images) {
                    UploadpicVO uploadVo = new UploadpicVO();
                    uploadVo.setPicId(imageVO.getPicId());
                    uploadVo.setAnnual("2016");
                    uploadVo.setFile(imageVO.getFileUrl());

                    // typeId chooses the owning id column: 2 and 4 fill villagerfId, and 1 and 5
                    // fill householdhfId. Types 4 and 5 also store projectId. Any other value,
                    // such as 3, is stored as a family member row with householdhfId plus
                    // memberId. memberId is ignored for 1, 2, 4 and 5.
                    if (typeId == 2) {
                        uploadVo.setVillagerfId(id);
                    } else if (typeId == 1) {
                        uploadVo.setHouseholdhfId(id);
                    } else if (typeId == 4) {
                        uploadVo.setVillagerfId(id);
                        uploadVo.setProjeceId(projectId);
                    } else if (typeId == 5) {
                        uploadVo.setHouseholdhfId(id);
                        uploadVo.setProjeceId(projectId);
                    } else {
                        uploadVo.setHouseholdhfId(id);
                        uploadVo.setMemberId(memberId);
                    }
                    uploadVo.setPictureDescribe(describe);
                    // Appending "" gives the picture type its string form.
                    // updateUploadStateByVillageId compares that string against A03000 and A02000.
                    uploadVo.setPictureType(imageVO.getType() + "");
                    // New rows start in state 0, one of the states that
                    // updateUploadStateByVillageId selects and rewrites.
                    uploadVo.setUpdateState(0);
                    // The picture type overrides typeId for the tag: A03000 always gets 7, and
                    // A02000 or B04000 get 6. So a village photo (typeId 2) of type A03000 is
                    // stored with tag 7, not 2.
                    if ("A03000".equals(imageVO.getType())) {
                        uploadVo.setTag(7);
                    } else if ("A02000".equals(imageVO.getType()) || "B04000".equals(imageVO.getType())) {
                        uploadVo.setTag(6);
                    } else {
                        uploadVo.setTag(typeId); // 1:户扶贫，2村扶贫
                    }

                    DbUtils db = DbUtils.create(HelpPoorApplication.getAppContext());
                    db.saveOrUpdate(uploadVo);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * @param id         户id
     * @param memberId   家庭成员id
     * @param memberName 家庭成员姓名
     * @param describe   描述
     */
    public static void saveOrUpdatePhotoForFMemer(ArrayList<PhotoVO> images, String id, String memberId, String memberName, String describe) {
        // Every row gets householdhfId and memberId, the member name in annual, updateState 0 and
        // tag 3 whatever the picture type. The tag overrides in saveOrUpdatePhoto don't apply
        // here. As there, a single try means one failing image stops the rest.
        try {
            if (images != null && !images.isEmpty()) {

                for (PhotoVO imageVO : images) {

                    UploadpicVO uploadVo = new UploadpicVO();
                    uploadVo.setPicId(imageVO.getPicId());
                    uploadVo.setAnnual(memberName);
                    uploadVo.setFile(imageVO.getFileUrl());
                    uploadVo.setHouseholdhfId(id);
                    uploadVo.setMemberId(memberId);
                    uploadVo.setPictureDescribe(describe);
                    uploadVo.setPictureType(imageVO.getType() + "");
                    uploadVo.setUpdateState(0);
                    uploadVo.setTag(3);
                    DbUtils db = DbUtils.create(HelpPoorApplication.getAppContext());
                    db.saveOrUpdate(uploadVo);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 保存经纬度数据
     *
     * @param info
     */
    public static void saveLocationCacheData(LocationInfo info) {
        // The key is info.getOwenerId(), the same id that getLocationCacheData and
        // clearLocationCacheData take. A null info throws NullPointerException here, before
        // SPUtils is reached.
        SPUtils.put(HelpPoorApplication.getAppContext(), info.getOwenerId(), info);
    }

    /**
     * 获取经纬度数据
     *
     * @return
     */
    public static LocationInfo getLocationCacheData(String id) {
        // An absent key comes back as the null default. The reassignment below changes nothing.
        // The cast at the return turns a stored value of any other type into a ClassCastException
        // for the caller.
        Object obj = SPUtils.get(HelpPoorApplication.getAppContext(), id, null);
        if (obj != null) {
            obj = (LocationInfo) obj;
        } else {
            obj = null;
        }
        return (LocationInfo) obj;
    }

    /**
     * 清楚经纬度数据
     *
     * @return
     */
    public static void clearLocationCacheData(String id) {
        // Removes whatever is stored under id, the key saveLocationCacheData used for that owner.
        SPUtils.remove(HelpPoorApplication.getAppContext(), id);
    }

    /**
     * 是否存于本地缓存数据
     *
     * @param typeId
     * @param id
     * @return
     */
    public static boolean isHaveGatherCacheDataById(int typeId, String id) {
        // The key is typeId and id joined as text, e.g. typeId 2 and id "abc" give "2abc". An
        // unset key reads as false through the default.
        return (Boolean) SPUtils.get(HelpPoorApplication.getAppContext(), typeId + id, false);
    }

    /**
     * 设置是否存于本地缓存数据
     *
     * @param id
     * @return
     */
    public static void setGatherCacheStatus(int typeId, String id, boolean isSave) {
        // Writes the flag under the same typeId + id key that isHaveGatherCacheDataById reads.
        SPUtils.put(HelpPoorApplication.getAppContext(), typeId + id, isSave);
    }

    /**
     * @param isNeed
     */
    public static void setFamilyIsNeedLoadTempPic(boolean isNeed) {
        // One app-wide flag under the fixed key "familyIsNeed", not one per family.
        // isNeedLoadTempPic reads it back and defaults to false.
        SPUtils.put(HelpPoorApplication.getAppContext(), "familyIsNeed", isNeed);
    }

    /**
     * 家庭信息进来判断是否要加载图片
     */
    public static boolean isNeedLoadTempPic() {
        return (Boolean) SPUtils.get(HelpPoorApplication.getAppContext(), "familyIsNeed", false);
    }


    /**
     * 数据库中查询还有那些数据没上传
     *
     * @param id
     * @return
     */
    public static List<UploadpicVO> getTempUnUploadPicDataById(int tag, String id) {
        // The result is never null: it starts empty and stays empty when the query finds nothing
        // or throws.
        List<UploadpicVO> list = new ArrayList<>();
        try {
            Selector selector = null;
            // tag 2 filters by villagerfId, and any other tag by householdhfId. Only rows in
            // updateState 1 match, so rows still in state 0 from the save methods are not
            // returned.
            if (tag == 2) {
                // 收集村中的数据
                selector = Selector.from(UploadpicVO.class).where("villagerfId", "=", id).and("updateState",
                        "=", Integer.valueOf(1));
            } else {
                // 收集户中的数据
                selector = Selector.from(UploadpicVO.class).where("householdhfId", "=", id).and("updateState",
                        "=", Integer.valueOf(1));
            }
            DbUtils db = DbUtils.create(HelpPoorApplication.getAppContext());
            List<UploadpicVO> temList = db.findAll(selector);
            if (temList != null) {
                list.addAll(temList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * 保存当前位置的经纬度
     *
     * @param bdLoc
     * @param id
     */
    public static void saveLocation(BDLocation bdLoc, String id) {
        // A null location is skipped silently. Otherwise latitude and longitude are copied into a
        // LocationInfo owned by id and cached through saveLocationCacheData.
        if (bdLoc != null) {
            LocationInfo info = new LocationInfo();
            info.setLatitude(bdLoc.getLatitude());
            info.setLongitude(bdLoc.getLongitude());
            info.setOwenerId(id);
            saveLocationCacheData(info);
        }
    }

    /**
     * Maps a six-digit type id to a GatherPicType nested class. 300001 falls through into default,
     * which only breaks, so it keeps FamilyMemberInfoClass. An unlisted id leaves c null;
     * getDeclaredFields then throws, the empty catch swallows the exception, and an empty list is
     * returned.
     */
    public static ArrayList getAllGatherPicTypeArray(int typeId) {
        Class c = null;
        switch (typeId) {
            case 100001:
                c = GatherPicType.VillageInfoClass.class;
                break;
            case 100002:
                c = GatherPicType.VillagePlanPolicyClass.class;
                break;
            case 100003:
                c = GatherPicType.VillagePlanPolicyProjectClass.class;
                break;
            case 200001:
                c = GatherPicType.FamilyInfoClass.class;
                break;
            case 200002:
                c = GatherPicType.FamilyPlanPolicyClass.class;
                break;
            case 200003:
                c = GatherPicType.FamilyPlanPolicyProjectClass.class;
                break;
            case 300001:
                c = GatherPicType.FamilyMemberInfoClass.class;
            default:
                break;
        }
        ArrayList<String> typeArray = new ArrayList<String>();
        try {
            // getDeclaredFields lists every field, in no guaranteed order. getStaticProperty finds
            // only public fields, and reading an instance field without an instance fails; either
            // way it returns null and the field is skipped. A non-String value makes the cast
            // throw, which ends the loop with the codes gathered so far.
            Field[] fields = c.getDeclaredFields();
            for (Field field : fields) {
                String name = field.getName();
                // 跳过字段typeId
                if (TextUtils.isEmpty(name) || TextUtils.equals("typeId", name)) {
                    continue;
                }
                Object object = getStaticProperty(c.getName(), name);
                if (object != null) {
                    typeArray.add((String) object);
                }
            }
        } catch (Exception e) {
        }

        return typeArray;
    }

    /**
     * 通过反射获取静态的对象值
     *
     * @param className
     * @param fieldName
     * @return
     * @throws Exception
     */
    public static Object getStaticProperty(String className, String fieldName) throws Exception {
        // Class.forName loads the class by name, and getField finds only public fields. For a
        // static field the argument to get is ignored, so passing the Class works. Every failure
        // is caught and gives null, so callers see null rather than an exception.
        Object o = null;
        try {
            Class ownerClass = Class.forName(className);
            Field field = ownerClass.getField(fieldName);
            o = field.get(ownerClass);
        } catch (Exception e) {

        }
        return o;
    }

    /**
     * 根据不同的类型返回不同的界面标题
     *
     * @param type
     * @return
     */
    public static String getGatherPicTitleNameByType(String type) {
        // Unknown codes give "". Switching on a String throws NullPointerException for a null
        // type. Some codes share a title, e.g. A04001 and B0601 return the same text.
        String villageName = "";
        switch (type) {
            // 村信息
            case "A01001"://村干部照片
                villageName = "村干部照片";
                break;
            case "C02000"://干部照片管理
                villageName = "干部照片管理";
                break;
            case "A03000"://扶贫会议照片
                villageName = "扶贫会议照片";
                break;
            case "A02000"://驻村动态照片
                villageName = "驻村动态照片";
                break;
            case "A01099"://村貌照片
                villageName = "村貌照片";
                break;
            // 村规划
            case "A04001"://事前
                villageName = "事前";
                break;
            case "A04002"://事中
                villageName = "事中";
                break;
            case "A04003"://事后
                villageName = "事后";
                break;
            case "A06000":
                villageName = "村项目共有佐证材料";
                break;

            //扶贫户信息
            case "B03003"://户主照片
                villageName = "户主照片";
                break;
            case "B03001"://户主身份证
                villageName = "户主身份证";
                break;
            case "B03002"://户口本
                villageName = "户口本";
                break;
            case "B03099"://其他
                villageName = "其他";
                break;
            case "B01000"://新识别户佐证材料
                villageName = "新识别户佐证材料";
                break;
            case "B02000"://危房等级佐证资料
                villageName = "危房等级佐证资料";
                break;
            case "B04000"://户帮扶动态照片
                villageName = "户帮扶动态照片";
                break;
            case "B05000"://终止帮扶佐证资料
                villageName = "终止帮扶佐证资料";
                break;
            case "B08000"://户项目共有佐证材料
                villageName = "户项目共有佐证材料";
                break;
            case "B0601"://事前
                villageName = "事前";
                break;
            case "B0602"://事中
                villageName = "事中";
                break;
            case "B0603"://事后
                villageName = "事后";
                break;

            /**********家庭成员信息***********/
            case "C01001"://残疾证
                villageName = "残疾证";
                break;
            case "C01002"://低保证
                villageName = "低保证";
                break;
            case "C01003"://低保金存折
                villageName = "低保金存折";
                break;
            case "C01004"://五保证
                villageName = "五保证";
                break;
            case "C01005"://五保金存折
                villageName = "五保金存折";
                break;
            case "C01006"://学生证
                villageName = "学生证";
                break;
            case "C01007"://个人照片
                villageName = "个人照片";
                break;
            case "C01008"://个人身份证
                villageName = "个人身份证";
                break;
            case "C01009"://社保卡
                villageName = "社保卡";
                break;
            case "C01010"://养老金领取存折
                villageName = "养老金领取存折";
                break;
            case "C01099"://其他
                villageName = "其他";
                break;
            default:
                break;
        }
        return villageName;
    }

    /**
     * 更新数据库中缓存数据的状态
     *
     * @param id
     */
    public static void updateUploadStateByVillageId(Context context, String id, int status,
                                                    String desContent, String fund, String year, String month) {
        // The database handle comes from the passed context and is closed in finally, whether or
        // not the update succeeds.
        DbUtils db = DbUtils.create(context);
        try {
            // Rows not yet queued: picked (0) and drafts (1), so a draft loaded back is submitted
            // too.
            Selector selector = Selector.from(UploadpicVO.class).where("villagerfId", "=", id).or("householdhfId",
                    "=", id).and("updateState", "!=", Integer.valueOf(2));
            List<UploadpicVO> list = db.findAll(selector);
            if (list != null) {
                for (UploadpicVO picVo : list) {
                    // Every selected row moves to the caller's status; rows given status 1 are the
                    // ones getTempUnUploadPicDataById returns.
                    picVo.setUpdateState(status);
                    // Meeting (A03000) and record (A02000) photos take their descriptions from
                    // shared preferences and ignore desContent. If the key is missing, the default
                    // "" replaces the old description. Other types change only when desContent is
                    // non-empty.
                    if ("A03000".equals(picVo.getPictureType())) {
                        String descContent = (String) SPUtils.get(context, "key_meeting_photo_describle", "");
                        picVo.setPictureDescribe(descContent);
                    } else if ("A02000".equals(picVo.getPictureType())) {
                        String descContent = (String) SPUtils.get(context, "key_record_photo_describle", "");
                        picVo.setPictureDescribe(descContent);
                    } else if (!TextUtils.isEmpty(desContent)) {
                        picVo.setPictureDescribe(desContent);
                    }

                    // fund, year and month each overwrite only when non-empty, so passing null or
                    // "" keeps what the row holds. year goes into annual, where
                    // saveOrUpdatePhotoForFMemer stored the member name.
                    if (!TextUtils.isEmpty(fund)) {
                        picVo.setFund(fund);
                    }
                    if (!TextUtils.isEmpty(year)) {
                        picVo.setAnnual(year);
                    }
                    if (!TextUtils.isEmpty(month)) {
                        picVo.setMonth(month);
                    }
                }
                // The changes so far live only on the loaded objects, and this one batch call
                // writes them back. A DbException is printed and the method returns normally.
                db.saveOrUpdateAll(list);
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
