/*
 * Flat-list factories that parse items from a JSON stream extend this base. The two-argument
 * readItems ignores the cache flag and delegates to the abstract one-argument readItems. The
 * no-argument readItems and getPageInfo return null. When canReplaceCache is enabled,
 * onHttpResponse gives successful responses a fixed cache lifetime, and createBottomHint supplies
 * the hint item shown at the list's end.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;

import com.android.json.stream.JsonObjectReader;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

import elmero.uiframe.item.AbstractListItemData;
import elmero.uiframe.item.ListDownToBottomHintItem;
import elmero.uiframe.proto.PageInfo;
import elmero.uiframe.proto.UniformErrorException;
import elmero.util.Utils;

public abstract class AbstractJsonListDataFactory extends AbstractMemListDataFactory {

    public AbstractJsonListDataFactory(Activity activity, @SuppressWarnings("rawtypes") Collection list) {
        super(activity, list);
    }
    
    public AbstractJsonListDataFactory(Activity activity) {
        super(activity, null);
    }

    /**
     * The cachedata flag is dropped here; subclasses that need to tell cached from fresh data must
     * override this overload.
     */
    public List<AbstractListItemData> readItems(JsonObjectReader jsonReader, boolean cachedata) 
                throws UniformErrorException, IOException, Exception {
        return readItems(jsonReader);
    }
    
    public abstract List<AbstractListItemData> readItems(JsonObjectReader jsonReader) 
            throws UniformErrorException, IOException, Exception;

    public boolean canReplaceCache() {
        return false;
    }

    public JumpRule getNextJumpRuleIfNoData() {
        return null;
    }
    
    /**
     * Returns null because items come from the JSON readers above rather than from memory.
     */
    @Override
    public List<AbstractListItemData> readItems() {
        return null;
    }
    
    @Override
    public PageInfo getPageInfo() {
        return null;
    }
    
    @Override
    public void onHttpResponse(HttpResponse httpresp, boolean ispost) {
        // Applies only when a response exists, canReplaceCache is true (default false), the status
        // is 200 and Utils.getCacheTime returns 0 or less. In that case any Cache-Control headers
        // are replaced with max-age of 8*60*60 = 28800 seconds.
        if (httpresp!=null && canReplaceCache()) {
            StatusLine status = httpresp.getStatusLine();
            if (status!=null && status.getStatusCode()==200) {
                long cachetime = Utils.getCacheTime(httpresp);
                if (cachetime<=0) {
                    //覆盖原有的缓存
                    httpresp.removeHeaders("Cache-Control");
                    httpresp.addHeader("Cache-Control", "max-age="+(8*60*60));
                }
            }
        }
    }

    /**
     * Creates a new hint item on each call, bound to the host activity.
     */
    @Override
    public ListDownToBottomHintItem createBottomHint() {
        return new ListDownToBottomHintItem(mCallerActivity);
    }

}
