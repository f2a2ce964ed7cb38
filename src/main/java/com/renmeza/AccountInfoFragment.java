/*
 * Inflates one of two account layouts depending on whether the hosting MenuActivity reports a
 * signed-in user, and records the choice in type. In the signed-out case it also bolds part of the
 * prompt message.
 */
package com.renmeza;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.paullipnyagov.dubsteplaunchpad24.R;

public class AccountInfoFragment extends Fragment {
	
	public static final int TYPE_LOGINED=0;
	public static final int TYPE_UNLOGINED=1;
	
	private int type;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		ViewGroup view;
		// The cast throws ClassCastException unless the fragment is attached to a MenuActivity,
		// and getType holds a meaningful value only after this method has run.
		MenuActivity menuActivity = (MenuActivity)getActivity();
		
		if(menuActivity.isSignedIn()){
			view = (ViewGroup)inflater.inflate(R.layout.account_info_logined, container, false);
			type = TYPE_LOGINED;
		} else{
			view = (ViewGroup)inflater.inflate(R.layout.account_info_unlogined, container, false);
			type = TYPE_UNLOGINED;
			
			String str = getResources().getString(R.string.sign_in_facebook_to_get_coins);
			SpannableStringBuilder ssb = new SpannableStringBuilder(str);
			
			// Bolds seven characters starting at the first "5" in the localised string, so the
			// span covers indices strPos through strPos + 6.
			int strPos = str.indexOf("5");
			ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), strPos, strPos + 7, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
			
			TextView message = (TextView)view.findViewById(R.id.message);
			message.setText(ssb);
		}	
		
		return view;
	}
	
	public int getType() {
		return type;
	}

}
