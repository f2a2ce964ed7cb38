/* Stand-in for the Facebook SDK's LoginButton: a plain button, no sign-in of its own. */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LoginButton extends Button {
	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
