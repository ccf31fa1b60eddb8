/*
 * Contract for the expand state of contact group rows: one of the three int constants is stored
 * for each group position, read back, and applied to a row view's style.
 */
package com.obrobex.im.interfaces;

import android.view.View;

public interface IContactGroupStateInterface {
	/**1.Group is gone，2.Group is visible，3.Group is up*/
    static final int GROUP_IS_GONE = 0;
    static final int GROUP_IS_VISIBLE = 1;
    static final int GROUP_IS_UP = 2;
    
    int getContactGroupState(int groupPosition, int selectedChild);
    /**设置联系人group的点击状态*/
    void setContactGroupViewClickState(int groupPosition,
			int state);
    int getContactGroupViewClickState(int groupPosition);
    /**通过状态设置ContactGroupView样式*/
    void configContactGroupState(View v, int state, int currentState);
}
