/*
 * Event-bus observer that finishes the Activity given at construction when a FinishFactoryEvent
 * arrives with isFinish set.
 */
package com.zentezo.helppoor.common.hpinterface;

import android.app.Activity;
import android.content.Context;

import com.zentezo.helppoor.event.FinishFactoryEvent;

import elmero.eventbus.ObserverCallback;

public class UploadAndFinishFactoryCallback implements ObserverCallback {
    private Context context = null;
    public UploadAndFinishFactoryCallback(Context context) {
        this.context = context;
    }

    @Override
    public void handleBusEvent(Object sender, Object message) {
        // Assumes every message is a FinishFactoryEvent and the stored context is an Activity;
        // otherwise these casts throw ClassCastException.
        FinishFactoryEvent event = (FinishFactoryEvent) message;
        if (event.isFinish) {
            ((Activity) context).finish();
        }
    }
}
