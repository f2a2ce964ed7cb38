/*
 * Shows a popup 320 dp wide built from intent extras and reports the user's choice through
 * setResult before finishing. With facebookPrompt set, it shows a login prompt whose button
 * returns RESULT_OK; otherwise it fills header and message, optional button labels and an optional
 * clarification line, removing views the extras leave unused. The launching intent must carry
 * extras, since they are read without a null check.
 */
package com.renmeza;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.facebook.widget.LoginButton;
import com.paullipnyagov.dubsteplaunchpad24.R;

public class PopupMessage extends Activity
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if(extras.getBoolean("facebookPrompt", false))
		{
			setContentView(R.layout.facebook_login_prompt);
			// 320 dp is converted to pixels for this screen; the height wraps the content.
			getWindow().setLayout((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics()), LayoutParams.WRAP_CONTENT);
			final LoginButton loginButton = (LoginButton) findViewById(R.id.authButton);
			loginButton.setOnClickListener
			(
				new OnClickListener()
				{
					public void onClick(View v)
					{
						setResult(RESULT_OK);
						finish();
					}
				}
			);

			String text = getResources().getString(R.string.sign_in_facebook_to_get_coins);
			SpannableStringBuilder spannable = new SpannableStringBuilder(text);
			int start = text.indexOf("5");
			// Bolds seven characters from the first '5' in the text, so the resource must contain
			// a '5' followed by at least six more characters.
			spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + 7, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			TextView message = (TextView) findViewById(R.id.message);
			message.setText(spannable);
		}
		else
		{
			setContentView(R.layout.popup_message);
			getWindow().setLayout((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics()), LayoutParams.WRAP_CONTENT);

			((TextView) findViewById(R.id.header)).setText(extras.getString("header"));
			((TextView) findViewById(R.id.message)).setText(extras.getString("message"));

			// Button labels keep their layout text unless the extras supply one.
			String buttonText = extras.getString("okButtonText");
			if(buttonText != null)
				((TextView) findViewById(R.id.buttonOK)).setText(buttonText);

			buttonText = extras.getString("cancelButtonText");
			if(buttonText != null)
				((TextView) findViewById(R.id.buttonCancel)).setText(buttonText);

			// The cancel button is kept only when showCancelButton is true.
			if(!extras.getBoolean("showCancelButton", false))
			{
				View cancelButton = findViewById(R.id.buttonCancel);
				((ViewGroup) cancelButton.getParent()).removeView(cancelButton);
			}

			String clarificationMessage = extras.getString("clarificationMessage");

			TextView clarificationMessageTW = (TextView) findViewById(R.id.clarificationMessage);

			// Without a clarification message the view is removed rather than left empty.
			if(clarificationMessage == null)
			{
				((ViewGroup) clarificationMessageTW.getParent()).removeView(clarificationMessageTW);
			}
			else
			{
				clarificationMessageTW.setText(clarificationMessage);
			}
		}
	}

	/**
	 * Reports RESULT_OK to the caller and closes; cancelPressed does the same with
	 * RESULT_CANCELED.
	 */
	public void okPressed(View v)
	{
		setResult(RESULT_OK);
		finish();
	}

	public void cancelPressed(View v)
	{
		setResult(RESULT_CANCELED);
		finish();
	}
}
