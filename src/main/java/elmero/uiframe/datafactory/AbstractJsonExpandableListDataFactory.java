/*
 * Expandable-list factories that parse their items from a JSON stream extend this base. Subclasses
 * implement readItems. They may opt in through canReplaceCache, in which case onHttpResponse gives
 * successful responses that have no usable cache lifetime a fixed one.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;

import com.android.json.stream.JsonObjectReader;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

import elmero.uiframe.item.AbstractExpandableListItemData;
import elmero.util.Utils;

public abstract class AbstractJsonExpandableListDataFactory extends AbstractMemExpandableListDataFactory {

    public AbstractJsonExpandableListDataFactory(Activity activity) {
        super(activity, null);
    }
    
    public AbstractJsonExpandableListDataFactory(Activity activity, @SuppressWarnings("rawtypes") Collection list) {
        super(activity, list);
    }
    
    public abstract List<AbstractExpandableListItemData> readItems(JsonObjectReader jsonReader) throws Exception, IOException;
    
    /**
     * Defaults to false, which leaves onHttpResponse with nothing to do.
     */
    public boolean canReplaceCache() {
        return false;
    }

    public JumpRule getNextJumpRuleIfNoData() {
        return null;
    }
    
    @Override
    public void onHttpResponse(HttpResponse httpresp, boolean ispost) {
        // Rewrites headers only when a response exists, the subclass allows it, the status is 200
        // and Utils.getCacheTime yields 0 or less. The new lifetime is 8*60*60 = 28800 seconds.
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

}
