/*
 * Shows a dialog with a title, an optional highlighted line, an editing field and positive and
 * negative buttons, and hands the typed text to a ButtonListener. Views are built in onCreate, so
 * setters for hot text, input type, preset content, length limits and button captions must be
 * called before the first show. The dialog watches its own field: afterTextChanged enables the
 * positive button only for acceptable lengths and trims overlong input. The keyboard is raised
 * when the dialog is created and hidden when either button closes it.
 */
package com.zentezo.helppoor.common.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentezo.helppoor.R;

import java.lang.reflect.Field;

/**
 * 输入对话框，布局input_dialog
 */
public class InputDialog extends BaseDialog implements TextWatcher {

	private Context mContext;
	private Button positiveBtn;
	private Button negativeBtn;
	private EditText etContent;
	private TextView hotView;
	private String mHints;
	private String mTitle;
	private ButtonListener mListener;
	private String positiveName;
	private String negativeName;
	private NegativeButtonListener mNegativeButtonListener;
	/**
	 * -1 leaves the layout's input type unchanged.
	 */
	private int inputType = -1;
	private String editContent;
	private String hotContent;
	private int maxSize;
	private int minSize;
	/**
	 * When false, any non-empty text enables the positive button; when true, minSize and maxSize
	 * decide, and text is truncated to maxSize.
	 */
	private boolean limitSize = false;
	/**
	 * When true, after each edit the positive caption turns green while the button is enabled and
	 * grey while it is disabled.
	 */
	private boolean isDisablePostionBtnWhenoutLimit;

	/**
	 * 设置是否按positive按钮的可用状态改变其文字颜色
	 */
	public void setDisablePostionBtnWhenoutLimit(
			boolean isDisablePostionBtnWhenoutLimit) {
		this.isDisablePostionBtnWhenoutLimit = isDisablePostionBtnWhenoutLimit;
	}
	
	public InputDialog(Context context, String title, String hints) {
		super(context);
		this.mContext = context;
		this.mTitle = title;
		this.mHints = hints;
	}

	/**
	 * The positive button starts disabled and only afterTextChanged enables it; the watcher is
	 * attached before preset content is set, so a preset value can enable the button right away.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.input_dialog);
		hotView = (TextView) findViewById(R.id.hot);
		if (!TextUtils.isEmpty(hotContent)) {
			hotView.setText(hotContent);
			hotView.setVisibility(View.VISIBLE);
		}
		TextView tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(mTitle);
		positiveBtn = (Button) findViewById(R.id.dialog_btn_positive);
		negativeBtn = (Button) findViewById(R.id.dialog_btn_negative);
		positiveBtn.setEnabled(false);
		etContent = (EditText) findViewById(R.id.content);
		etContent.addTextChangedListener(this);
		if (inputType != -1) {
			etContent.setInputType(inputType);
		}
		etContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					etContent.setBackgroundResource(R.drawable.edittext_pressed);
				} else {
					etContent.setBackgroundResource(R.drawable.edittext_normal);
				}
			}
		});

		// Focus is first parked on the title, then handed back to the field by showSoftKeyBord
		// below, which also drives the focus listener's background swap.
		tvTitle.setFocusableInTouchMode(true);// 让控件可以被伪触摸
		tvTitle.setFocusable(true);// 让控件可以获得焦点
		tvTitle.requestFocus();// 取得焦点
		etContent.clearFocus();// 取消焦点

		if (TextUtils.isEmpty(editContent)) {
			etContent.setHint(mHints);
		} else {
			etContent.setText(editContent);
		}

		init();
		setButton();
		showSoftKeyBord(etContent);

		// super.onCreate runs last, after this dialog has set its content and handlers.
		super.onCreate(savedInstanceState);

	}

	private void init() {
		setDefaultListenerIfNeed();
		setDefaultButtonNameIfNeed();
	}

	private void setDefaultListenerIfNeed() {
		if (mListener == null) {
			BaseDialog.ButtonListener listener = new ButtonListener() {

				@Override
				public void OnPositiveButtonClickListener(String data) {

					dismiss();
				}
			};
			setButton(listener);
		}
	}

	/**
	 * Null or empty captions fall back to the save and cancel strings.
	 */
	private void setDefaultButtonNameIfNeed() {
		if (TextUtils.isEmpty(positiveName)) {
			positiveName = mContext.getString(R.string.dialog_btn_save);
		}
		if (TextUtils.isEmpty(negativeName)) {
			negativeName = mContext.getString(R.string.cancel);
		}
	}

	/**
	 * Both ids are resolved without a zero check, so each must be a valid string resource.
	 */
	public void setButton(BaseDialog.ButtonListener listener, int positiveId,
			int negativeId) {
		mListener = listener;
		positiveName = mContext.getString(positiveId);
		negativeName = mContext.getString(negativeId);

	}

	public void setButton(BaseDialog.ButtonListener listener) {
		mListener = listener;
	}

	public void setNegativeButton(NegativeButtonListener listener) {
		mNegativeButtonListener = listener;
	}

	private void setButton() {
		positiveBtn.setText(positiveName);
		negativeBtn.setText(negativeName);

		positiveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the listener sees the text; the field is then
				// cleared, which runs the watcher again for the empty text.
				dismiss();
				// mListener is non-null here, because init installs a dismissing default before
				// the handlers are bound.
				mListener.OnPositiveButtonClickListener(etContent.getText()
						.toString());
				etContent.setText(null);
				hideSoftInput(getCurrentFocus());
			}
		});
		negativeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mNegativeButtonListener != null) {
					mNegativeButtonListener.OnNegativeButtonClickListener();
				}
				dismiss();
				if (getCurrentFocus() != null) {
					hideSoftInput(getCurrentFocus());
				}
			}
		});
	}

	/**
	 * The view must be an EditText; any failure, including the cast, is printed and swallowed so
	 * creation continues.
	 */
	private void showSoftKeyBord(final View v) {
		try {
			if (v != null) {
				EditText mEtSearch = (EditText) v;
				mEtSearch.setFocusableInTouchMode(true);
				mEtSearch.requestFocus();
				InputMethodManager imm = (InputMethodManager) mEtSearch
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEtSearch, 0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A null view falls back to the input field's window token; if both are null, nothing is
	 * hidden.
	 */
	public void hideSoftInput(View v) {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View target = v != null ? v : etContent;
		if (target != null) {
			imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
		}
	}

	/**
	 * 获取输入框
	 */
	public EditText getInputEditText() {
		return etContent;
	}

	public Button getNegativeButton() {
		return negativeBtn;
	}

	/**
	 * 通过反射修改mShowing，控制对话框在dismiss时是否真正关闭
	 */
	public void setDialogNotClosing(boolean isNotClosing) {
		// Writes the platform Dialog's private mShowing field: false when isNotClosing is true,
		// true otherwise; if reflection fails, the error is printed and the field is left as it
		// was.
		try {
			Field field = Dialog.class.getDeclaredField("mShowing");
			field.setAccessible(true);
			if (isNotClosing) {// 当点击确定时不关闭对话框
				field.set(this, false);
			} else {// 正常的关闭当前对话框，
				field.set(this, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置editText的inputType
	 */
	public void setEditInputType(int inputType) {
		this.inputType = inputType;
	}

	/**
	 * 设置Dialog的EidtText默认显示的内容
	 */
	public void setEditContent(String content) {
		// Null or empty content is ignored, so an earlier preset value cannot be cleared through
		// this method.
		if (!TextUtils.isEmpty(content)) {
			this.editContent = content;
		}
	}

	/**
	 * 对editText限定最大和最小字符数
	 */
	public void setLimitedSize(boolean flag, int min, int max) {
		// min and max are character counts, enforced in afterTextChanged.
		limitSize = flag;
		minSize = min;
		maxSize = max;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Example with min 2 and max 5: one character disables the button, two enable it, and
		// pasting seven characters deletes the last two, which fires this watcher again with five
		// characters and no further change. A min of 0 enables the button even for empty text.
		if (limitSize) {
			if (s != null && s.length() > minSize - 1) {
				positiveBtn.setEnabled(true);
			} else {
				positiveBtn.setEnabled(false);
			}
			if (s != null && s.length() > maxSize) {
				s.delete(maxSize, s.length());
			}
		} else {
			if (s != null && s.length() > 0) {
				positiveBtn.setEnabled(true);
			} else {
				positiveBtn.setEnabled(false);
			}
		}
		if (isDisablePostionBtnWhenoutLimit) {
			positiveBtn
					.setTextColor(positiveBtn.isEnabled() ? (Color
							.parseColor("#00c966")) : (Color
							.parseColor("#a6a6a6")));// 符合要求才可用
		}

	}

	public void setHotText(String hot) {
		hotContent = hot;
	}

	private void resetlistener(Editable s) {
		if (s.length() < 6) {
			positiveBtn.setEnabled(false);
			positiveBtn.setTextColor(Color.RED);
		} else {
			positiveBtn.setEnabled(true);
			positiveBtn.setTextColor(Color.parseColor("#00c966"));
		}
	}
}
