/*
 * Carries paging counters and sends them through a Parcel in the fixed order curPage, totalPage,
 * totalRows. cloneFromParcel reads them back in that same order, so it and writeToParcel must
 * always change together.
 */
package elmero.uiframe.proto;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;

import elmero.proguard.IProguard;

/**
 * 用来表示分页相关
 */
public class PageInfo implements Parcelable, IProguard.ProtectMembers {
    /**
     * 当前在第几页
     */
    public int curPage;

    /**
     * 总共有多少页
     */
    public int totalPage;

    /**
     * 总共有多少行
     */
    public int totalRows;

    /**
     * Looks up the three public fields by name so they come back in a fixed order. The array is
     * sized from getDeclaredFields, which also counts the static CREATOR, so slots after the third
     * stay null. If any lookup fails, the declared fields are returned unordered.
     */
    public Field[] getOrderedFields() {
        Class<?> clazz = getClass();
        Field[] fields = clazz.getDeclaredFields();
        Field[] orderedfields = new Field[fields.length];
        try {
            orderedfields[0] = clazz.getField("curPage");
            orderedfields[1] = clazz.getField("totalPage");
            orderedfields[2] = clazz.getField("totalRows");
        } catch (Exception e) {
            return fields;
        }
        return orderedfields;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{curPage=" + curPage).append(",totalPage=" + totalPage).append(",totalRows=" + totalRows).append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(curPage);
        dest.writeInt(totalPage);
        dest.writeInt(totalRows);
    }

    public static final Parcelable.Creator<PageInfo> CREATOR = new Parcelable.Creator<PageInfo>() {
        public PageInfo createFromParcel(Parcel in) {
            PageInfo memberInfo = new PageInfo();
            // Builds an empty instance, then fills it through cloneFromParcel, so the read order
            // lives in one place.
            memberInfo.cloneFromParcel(in);
            return memberInfo;
        }

        public PageInfo[] newArray(int size) {
            return new PageInfo[size];
        }
    };

    public void cloneFromParcel(Parcel in) {
        curPage = in.readInt();
        totalPage = in.readInt();
        totalRows = in.readInt();
    }
}
