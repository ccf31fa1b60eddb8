/*
 * Shows one contact detail field on its own screen. The launching intent names the field through
 * "userContactInfo_Key", the matching extra becomes the body text, and the title string is chosen
 * to match it. The screen registers with ExitAppliation when created and removes itself when
 * destroyed. On each resume it records its simple class name as the current activity, and it
 * closes when the back button is pressed.
 */
package com.obrobex.im.activity.contact;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.obrobex.im.R;
import com.obrobex.im.activity.ExitAppliation;
import com.obrobex.im.common.LZImApplication;

public class ChatUserContactInfoContentActivity extends Activity implements OnClickListener {

	private TextView contact_userinfo_title_text;
	private Button backToUserInfoViewBt;

	private TextView contact_userinfo_item_content;

	/**
	 * The key and the value are kept in fields so that recycleMemory can remove the same extras
	 * that initUserInfoData read.
	 */
	private String userContactItemInfo;
	private String userContactInfo_Key;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_user_info_item_content);
		ExitAppliation.getInstance().addActivity(this);

		initChatUserContactInfoContentTitleView();
		initChatUserContactInfoContentView();
		initUserInfoData();
	}

	private void initChatUserContactInfoContentTitleView() {
		contact_userinfo_title_text = (TextView) findViewById(R.id.contact_userinfo_title_text);
		backToUserInfoViewBt = (Button) findViewById(R.id.contact_userinfo_text_left_btn);
		backToUserInfoViewBt.setText(getResources().getString(R.string.contact_userinfo));
		backToUserInfoViewBt.setTextColor(Color.WHITE);
		backToUserInfoViewBt.setOnClickListener(this);
	}

	private void initChatUserContactInfoContentView() {
		contact_userinfo_item_content = (TextView) findViewById(R.id.contact_userinfo_item_content);
	}

	private void initUserInfoData() {
		// Works on a copy of the launching intent, so the removals in recycleMemory change this
		// copy rather than the intent returned by getIntent().
		intent = new Intent(getIntent());
		// The key extra is required, because a missing key makes the equals calls below throw. A
		// key outside the three known values leaves the title unchanged and the content null, so
		// the text view shows empty text.
		userContactInfo_Key = intent.getStringExtra("userContactInfo_Key");

		if (userContactInfo_Key.equals("user_department")) {
			userContactItemInfo = intent.getStringExtra("user_department");
			contact_userinfo_title_text.setText(getString(R.string.public_department));
		} else if (userContactInfo_Key.equals("user_personal_signature")) {
			userContactItemInfo = intent.getStringExtra("user_personal_signature");
			contact_userinfo_title_text.setText(getString(R.string.public_personalmsg));
		} else if (userContactInfo_Key.equals("user_postname")) {
			userContactItemInfo = intent.getStringExtra("user_postname");
			contact_userinfo_title_text.setText(getString(R.string.public_postname));
		}

		contact_userinfo_item_content.setText(userContactItemInfo);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the stored current-activity name follows whichever screen comes
		// back to the front. The name comes from getCurrentActivityName below.
		LZImApplication.getInstance().getSpUtil().setCurrentActiviry(getCurrentActivityName());
	}

	// Simple class name taken from the default toString() form "package.Class@hash"
	protected String getCurrentActivityName() {
		String contextString = this.toString();
		// For "com.obrobex.im.activity.contact.ChatUserContactInfoContentActivity@1b2c3d" this
		// yields "ChatUserContactInfoContentActivity"; it relies on a name containing a dot and an
		// "@".
		return contextString.substring(contextString.lastIndexOf(".") + 1, contextString.indexOf("@"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact_userinfo_text_left_btn:
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// Cleanup runs before super.onDestroy.
		recycleMemory();
		super.onDestroy();
	}

	private void recycleMemory() {
		ExitAppliation.getInstance().removeActivity(this);

		userContactItemInfo = null;

		// Removes exactly the extra that initUserInfoData read, using the same three keys, then
		// the key extra itself, from the copy, so a recreated screen still reads them.
		if (userContactInfo_Key.equals("user_department")) {
			intent.removeExtra("user_department");
		} else if (userContactInfo_Key.equals("user_personal_signature")) {
			intent.removeExtra("user_personal_signature");
		} else if (userContactInfo_Key.equals("user_postname")) {
			intent.removeExtra("user_postname");
		}

		intent.removeExtra("userContactInfo_Key");
		intent = null;

		userContactInfo_Key = null;

		// The click listener is detached before the field is dropped, so the button no longer
		// points back to this activity.
		backToUserInfoViewBt.setOnClickListener(null);
		backToUserInfoViewBt.clearAnimation();
		backToUserInfoViewBt.clearComposingText();
		backToUserInfoViewBt.clearFocus();
		backToUserInfoViewBt = null;
	}

}
