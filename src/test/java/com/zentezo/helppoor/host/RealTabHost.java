package com.zentezo.helppoor.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting (robolectric.properties): Robolectric's own ShadowTabHost keeps a list of tab specs
 * and never builds a tab's content, so a tab screen would show its indicators and nothing else.
 * This shadow implements nothing, so TabHost runs the platform's own code.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
