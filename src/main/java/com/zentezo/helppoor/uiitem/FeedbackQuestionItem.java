/*
 * Feedback text box that posts its full current text as a FeedbackTextEvent after every edit, and
 * clears itself when a CleanTextEvent with isClear set arrives on the main thread.
 */
package com.zentezo.helppoor.uiitem;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zentezo.helppoor.R;
import com.zentezo.helppoor.event.CleanTextEvent;
import com.zentezo.helppoor.event.FeedbackTextEvent;

import elmero.eventbus.EventThread;
import elmero.eventbus.ManagedEventBus;
import elmero.eventbus.ObserverCallback;
import elmero.uiframe.item.AbstractListItemData;

public class FeedbackQuestionItem extends AbstractListItemData {

	private Activity mActivity;
	private EditText editText;
	ManagedEventBus managedEventBus;

	public FeedbackQuestionItem(Activity activity) {
		this.mActivity = activity;
		managedEventBus = new ManagedEventBus(activity);
	}

	@Override
	public View getView(int position, ViewGroup parent) {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.feedback_item_question, parent, false);
		updateView(view, position, parent);
		return view;
	}

	@Override
	public void updateView(View view, int position, ViewGroup parent) {
		editText = (EditText) view.findViewById(R.id.et_feedback_question);
		editText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Fires on every change, including the clearing below: setText("") in the
				// CleanTextEvent handler also posts an empty FeedbackTextEvent.
				ManagedEventBus.postEvent(new FeedbackTextEvent(s.toString()));
			}
		});
		// Subscribed under the activity rather than this item, and only after editText is bound,
		// so the handler has a field to clear.
		managedEventBus.subscribeEvent(mActivity, CleanTextEvent.class, EventThread.MAIN_THREAD, new ObserverCallback() {
			@Override
			public void handleBusEvent(Object sender, Object data) {
				CleanTextEvent cleanTextEvent = (CleanTextEvent) data;
				if (cleanTextEvent.isClear) {
					editText.setText("");
				}
			}
		});
	}
}
