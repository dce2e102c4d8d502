/*
 * Shows a message dialog with a title, a scrollable hint text, an optional image, up to two check
 * boxes and zero, one or two buttons, with the layout chosen by an integer style code. The
 * constructor inflates the layout and looks up every view at once, so setters that touch views
 * work right after construction. onCreate runs on the first show: it fills in a default dismissing
 * listener and default button captions, then binds captions and click handlers. show() reapplies
 * the style on every call, so setStyle and setShowCheckBox2 take effect only if called before it.
 * autoSplitText is a static helper that hard-wraps a TextView's text to its measured width.
 */
package com.zentezo.helppoor.common.view;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentezo.helppoor.R;

public class HintsDialog extends BaseDialog {

	/**
	 * Style codes are compared in initView and again in show(); any value other than the five
	 * listed falls back to the two-button look with the default positive background.
	 */
	public static int STYLE_DEFAULT = 0;// 默认样式
	public static int STYLE_SINGLE_BUTTON = 1;// 只有单个按钮的样式
	public static int STYLE_NO_BUTTON = 2;// 无按钮的样式
	/**
	 * 默认按钮和一个checkBox
	 */
	public final static int STYLE_DEFAULT_BUTTON_CHECKBOX = 3;
	/**
	 * 单个按钮和一个checkBox
	 */
	public final static int STYLE_SINGLE_BUTTON_CHECKBOX = 4;

	private Context mContext;
	private Button positiveBtn;
	private Button negativeBtn;
	private TextView tvHints;
	private String mTitle;
	private String mHints;
	/**
	 * Positive-button callback; if it is still null when onCreate runs, it is replaced by one that
	 * just dismisses.
	 */
	private BaseDialog.ButtonListener mListener;
	/**
	 * Negative-button callback; it receives an empty string, and the dialog is dismissed after it
	 * returns.
	 */
	private BaseDialog.ButtonListener mListener1;
	private String positiveName;
	private String negativeName;

	private int style;
	private View spLine1;
	private View spLine2;
	private ImageView imageView;
	private CheckBox check_box, check_box2;
	/**
	 * Read only in show(), so setShowCheckBox2 must be called before show to reveal the second
	 * check box.
	 */
	private boolean isShowCheckBox2 = false;
	private int Tag;
	private LinearLayout dialog_line_divideimag;
	/**
	 * Window width in pixels, applied by setDialogWidth; the default 0 keeps the layout's own
	 * width, and only the four-argument constructor sets it.
	 */
	private int mCustomWidth = 0;

	public void setTag(int tag) {
		this.Tag = tag;
	}

	public int getTag() {
		return Tag;
	}

	public HintsDialog(Context context, int style, String title, String hints) {
		super(context);
		this.mContext = context;
		this.mTitle = title;
		this.mHints = hints;
		this.style = style;
		initView();
	}

	public HintsDialog(Context context, String title, String hints) {
		super(context);
		this.mContext = context;
		this.mTitle = title;
		this.mHints = hints;
		this.style = STYLE_DEFAULT;
		initView();
	}

	public HintsDialog(Context context, String title, String hints, int width) {
		super(context);
		this.mContext = context;
		this.mTitle = title;
		this.mHints = hints;
		this.style = STYLE_DEFAULT;
		this.mCustomWidth = width;
		initView();
	}

	/**
	 * Runs from every constructor, so every view field is non-null as soon as the dialog object
	 * exists, before show().
	 */
	private void initView() {
		setContentView(R.layout.hints_dialog);
		imageView = (ImageView) findViewById(R.id.image);
		TextView tvTitle = (TextView) findViewById(R.id.title);
		tvHints = (TextView) findViewById(R.id.hints);
		tvTitle.setText(mTitle);
		tvHints.setText(mHints);
		tvHints.setMovementMethod(ScrollingMovementMethod.getInstance());
		// Limits the visible hint height to twelve lines; longer text scrolls inside the view
		// through the scrolling movement method.
		tvHints.setMaxLines(12);
		tvHints.setMovementMethod(ScrollingMovementMethod.getInstance());
		positiveBtn = (Button) findViewById(R.id.dialog_btn_positive);
		negativeBtn = (Button) findViewById(R.id.dialog_btn_negative);
		check_box = (CheckBox) findViewById(R.id.merger_contacts_dialog_show);
		check_box2=(CheckBox) findViewById(R.id.merger_contacts_dialog_show2);
		spLine1 = findViewById(R.id.ll_line_sp1);
		spLine2 = findViewById(R.id.dialog_line_divideimag);

		// This is only a first pass of styling: here the checkbox-with-single-button style is
		// handled like the default one, and it only loses its negative button in show().
		if (style == STYLE_SINGLE_BUTTON) {
			// 单个按钮
			negativeBtn.setVisibility(View.GONE);
			positiveBtn.setGravity(Gravity.CENTER);
			positiveBtn.setBackgroundResource(R.drawable.hint_dialog_btn_background);
		}
		else if (style == STYLE_DEFAULT_BUTTON_CHECKBOX || style == STYLE_SINGLE_BUTTON_CHECKBOX) {
			positiveBtn.setBackgroundResource(R.drawable.sync_choose_dialog_ok);
			check_box.setVisibility(View.VISIBLE);

		} 
		else {
			positiveBtn
					.setBackgroundResource(R.drawable.sync_choose_dialog_ok);
		}
		dialog_line_divideimag = (LinearLayout) findViewById(R.id.dialog_line_divideimag);

		if (mCustomWidth > 0)
			setDialogWidth(mCustomWidth);
		
		// On the first layout pass the hint text is set again from mHints, so a setHits call made
		// before the dialog is laid out still reaches the screen; the flag keeps later passes from
		// overwriting text changed through getTvHints.
		tvHints.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			

			@Override
			public void onGlobalLayout() {
				if(isRemoveOnGlobalLayout)
				{
					tvHints.setText(mHints);
					isRemoveOnGlobalLayout = false;
				}
				
			}
		});
		
	}
	
	private boolean isRemoveOnGlobalLayout = true;

	/**
	 * The first show() triggers this: defaults are filled in only after any setButton calls made
	 * on the new dialog, then captions and click handlers are bound once; later caption changes
	 * must go through setpositive or setnegativeName.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		init();
		setButton();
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
	 * A resource id of 0 keeps the current caption, so callers can replace only one button's text;
	 * a caption that is still empty later falls back to the default.
	 */
	public void setButton(BaseDialog.ButtonListener listener,
			BaseDialog.ButtonListener listener1, int positiveId, int negativeId) {
		mListener = listener;
		mListener1 = listener1;
		if (positiveId != 0) {
			positiveName = mContext.getString(positiveId);
		}
		if (negativeId != 0) {
			negativeName = mContext.getString(negativeId);
		}
	}

	/**
	 * Null or empty captions become the localized ok and cancel strings.
	 */
	private void setDefaultButtonNameIfNeed() {
		if (TextUtils.isEmpty(positiveName)) {
			positiveName = mContext.getString(R.string.ok);
		}
		if (TextUtils.isEmpty(negativeName)) {
			negativeName = mContext.getString(R.string.cancel);
		}
	}

	public void setButton(BaseDialog.ButtonListener listener, int positiveId,
			int negativeId) {
		mListener = listener;
		if (positiveId != 0) {
			positiveName = mContext.getString(positiveId);
		}
		if (negativeId != 0) {
			negativeName = mContext.getString(negativeId);
		}
	}

	/**
	 * Ids are positional: the first sets the positive caption and the second the negative one;
	 * with no ids only the listener changes, and ids past the second are ignored.
	 */
	public void setButton(BaseDialog.ButtonListener listener, int... buttonIds) {
		mListener = listener;
		if (buttonIds.length > 0) {
			positiveName = mContext.getString(buttonIds[0]);
		}
		if (buttonIds.length > 1) {
			negativeName = mContext.getString(buttonIds[1]);
		}
		
	}

	public void setButton(BaseDialog.ButtonListener listener) {
		mListener = listener;
	}
	public void setNegtiveButton(BaseDialog.ButtonListener listener) {
		mListener1 = listener;
	}

	/**
	 * Both handlers read the listener fields at click time, so setButton or setNegtiveButton
	 * called after onCreate still changes behavior, but captions are copied only here.
	 */
	private void setButton() {
		positiveBtn.setText(positiveName);
		negativeBtn.setText(negativeName);

		positiveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A positive click passes an empty string as data, then dismisses whether or not a
				// listener is set.
				if (mListener != null) {
					mListener.OnPositiveButtonClickListener("");
				}
				dismiss();
			}
		});
		negativeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener1 != null) {
					mListener1.OnPositiveButtonClickListener("");
				} else {
					dismiss();
				}
				dismiss();
			}
		});
	}
 	
	/**
	 * Stores the caption and shows it at once, since the button exists from construction; the
	 * stored value is also what setButton() copies in onCreate.
	 */
	public void setpositive(String msg){ 
		this.positiveName=msg;
		if (positiveBtn!=null) {
			positiveBtn.setText(positiveName);
		}
	}
	public void setnegativeName(String msg){
		this.negativeName=msg;
		if (negativeBtn!=null) {
			negativeBtn.setText(negativeName);
		}
		
	}

	/**
	 * Only records the style; show() applies it, while the styling done in initView used the
	 * constructor's style.
	 */
	public void setStyle(int style) {
		this.style = style;
	}
	
	public void negativeBtn(boolean isVisible ){
		
		
		
	}

	/**
	 * Sets the image and reveals the image view.
	 */
	public void setRes(int res) {
		imageView.setImageResource(res);
		imageView.setVisibility(View.VISIBLE);

	}

	/**
	 * Updates only the stored text; it reaches the view through the first global layout callback,
	 * not immediately.
	 */
	public void setHits(String msg) {
		this.mHints = msg;
	}

	public void setCheckBoxText(String text) {
		check_box.setText(text);
	}

	public void setCheckBoxState(boolean isCheck) {
		check_box.setChecked(isCheck);
	}

	public CheckBox getCheckBox() {
		return check_box;
	}
	
	public void setCheckBox2Text(String text) {
		check_box2.setText(text);
	}


	public void setCheckBox2State(boolean isCheck) {
		check_box2.setChecked(isCheck);
	}

	public CheckBox getCheckBox2() {
		return check_box2;
	}
	public void setShowCheckBox2(){
		isShowCheckBox2 = true;
	}

	public TextView getTvHints() {
		return tvHints;
	}

	/**
	 * Styling runs after super.show() on every show, so a style change between shows is applied;
	 * the default branch only sets the positive background and does not unhide views hidden by an
	 * earlier style.
	 */
	@Override
	public void show() {
		super.show();
		if (style == STYLE_SINGLE_BUTTON) {
			// 单个按钮
			negativeBtn.setVisibility(View.GONE);
			positiveBtn.setGravity(Gravity.CENTER);
			positiveBtn.setBackgroundResource(R.drawable.hint_dialog_btn_background);
			dialog_line_divideimag.setVisibility(View.GONE);

			// The cast requires the positive button's parent to be a LinearLayout; its left margin
			// is set to zero.
			LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams) positiveBtn
					.getLayoutParams();
			lllp.leftMargin = 0;
		} else if (style == STYLE_DEFAULT_BUTTON_CHECKBOX) {
			// 加复选框
			check_box.setVisibility(View.VISIBLE);
			positiveBtn.setBackgroundResource(R.drawable.sync_choose_dialog_ok);
		} else if (style == STYLE_SINGLE_BUTTON_CHECKBOX) {
			// 加复选框，单个按钮
			check_box.setVisibility(View.VISIBLE);
			negativeBtn.setVisibility(View.GONE);
			positiveBtn.setGravity(Gravity.CENTER);
			positiveBtn.setBackgroundResource(R.drawable.hint_dialog_btn_background);
			dialog_line_divideimag.setVisibility(View.GONE);

			LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams) positiveBtn
					.getLayoutParams();
			lllp.leftMargin = 0;
		}

		else if (style == STYLE_NO_BUTTON) {
			negativeBtn.setVisibility(View.GONE);
			positiveBtn.setVisibility(View.GONE);
			spLine1.setVisibility(View.GONE);
			spLine2.setVisibility(View.GONE);
		} else {
			positiveBtn.setBackgroundResource(R.drawable.sync_choose_dialog_ok);
		}
		
		if (isShowCheckBox2) {
			check_box2.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 设置dialog的宽度
	 */
	private void setDialogWidth(int width) {
		// The width is in pixels and is written into the window's layout attributes.
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();

		lp.width = width; // 新宽度
		dialogWindow.setAttributes(lp);
	}

	/**
	 * Hard-wraps the TextView's current text to its width minus horizontal padding, measured with
	 * the view's Paint, and returns the new string without setting it; it reads getWidth at call
	 * time, so it belongs after layout. Example: available width 100, each character 30 wide, line
	 * ABCD, indent of two spaces: A, B and C reach 90, D would reach 120, so a newline and the
	 * indent are added and D is measured again, giving ABC, a newline, two spaces, then D.
	 */
	public static String autoSplitText(final TextView tv, String indent) {
		final String rawText = tv.getText().toString(); // 原始文本
		final Paint tvPaint = tv.getPaint(); // paint，包含字体等信息
		final float tvWidth = tv.getWidth() - tv.getPaddingLeft()
				- tv.getPaddingRight(); // 控件可用宽度

		// 将原始文本按行拆分
		String[] rawTextLines = rawText.split("\n");
		StringBuilder sbNewText = new StringBuilder();
		for (String rawTextLine : rawTextLines) {
			// Lines that already fit are copied whole, without per-character measuring.
			if (tvPaint.measureText(rawTextLine) <= tvWidth) {
				// 如果整行宽度在控件可用宽度之内，就不处理了

				sbNewText.append(rawTextLine);
			} else {
				// 如果整行宽度超过控件可用宽度，则按字符测量，在超过可用宽度的前一个字符处手动换行
				float lineWidth = 0;
				for (int cnt = 0; cnt != rawTextLine.length(); ++cnt) {
					char ch = rawTextLine.charAt(cnt);
					lineWidth += tvPaint.measureText(String.valueOf(ch));
					if (lineWidth <= tvWidth) {
						sbNewText.append(ch);
					} else {
						sbNewText.append("\n" + indent);
						lineWidth = 0;
						// Stepping back re-measures the overflowing character at the start of the
						// new line, with the width count reset to zero; the indent's own width is
						// not counted.
						--cnt;
					}
				}
			}
			sbNewText.append("\n");
		}

		// 把多余的换行去掉
		if (!rawText.endsWith("\n")) {
			sbNewText.deleteCharAt(sbNewText.length() - 1);
		}

		return sbNewText.toString();
	}

}
