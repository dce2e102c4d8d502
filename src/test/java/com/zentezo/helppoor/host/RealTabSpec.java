package com.zentezo.helppoor.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Goes with {@link RealTabHost}: TabHost.TabSpec runs the platform's own code. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
