/*
 * Ties the "helpPoor" scheme to HPPathBrowserLauncher in a static initializer, so the scheme
 * reaches that class's path table.
 */
package com.zentezo.helppoor.base;

import android.content.Context;

import elmero.uiframe.activity.SchemeBrowserLauncher;

public class HPSchemeBrowserLauncher extends SchemeBrowserLauncher {
    static {
        registerScheme("helpPoor", HPPathBrowserLauncher.class);
    }

    public HPSchemeBrowserLauncher(Context context) {
        super(context);
    }
}
