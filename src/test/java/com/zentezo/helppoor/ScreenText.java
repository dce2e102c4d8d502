/*
 * Renders a view tree as text for assertions and printing. walk goes depth-first and skips any
 * view that is not VISIBLE, together with its whole subtree. It writes one line for each view that
 * has a resource id or non-empty text: the class name, then #id, then the quoted text, indented by
 * two spaces for each level.
 */
package com.zentezo.helppoor;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** What a screen shows: each visible view that has an id or text, one line each, indented by depth. */
public final class ScreenText {

	private ScreenText() {
	}

	public static String describe(Activity activity) {
		return describe(activity.getWindow().getDecorView());
	}

	public static String describe(View root) {
		StringBuilder out = new StringBuilder();
		walk(root, out, 0);
		return out.toString();
	}

	private static void walk(View view, StringBuilder out, int depth) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = idName(view);
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
		if (id != null || (text != null && text.length() > 0)) {
			for (int i = 0; i < depth; i++) {
				out.append("  ");
			}
			out.append(view.getClass().getSimpleName());
			if (id != null) {
				out.append(" #").append(id);
			}
			if (text != null && text.length() > 0) {
				out.append(" \"").append(text).append('"');
			}
			out.append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				walk(group.getChildAt(i), out, depth + 1);
			}
		}
	}

	/**
	 * Returns null for a view with no id, and for an id that has no resource entry, such as one
	 * made at run time, so that view's line has no #.
	 */
	private static String idName(View view) {
		if (view.getId() == View.NO_ID) {
			return null;
		}
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}
}
