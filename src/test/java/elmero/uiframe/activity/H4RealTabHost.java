package elmero.uiframe.activity;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class H4RealTabHost extends ShadowViewGroup {
}
