/*
 * Provides two orderings for UserModel lists as inner classes, each of which needs an enclosing
 * UserModelComparator instance to be created.
 */
package com.obrobex.im.bean;

import java.util.Comparator;

public class UserModelComparator {
	
	public class UserModelComparatorWithName implements Comparator<UserModel> {
		
		/**
		 * Orders by display-name length first, then alphabetically, so "Li" sorts before "Anna"
		 * because 2 < 4. Display names follow the current language, and both must be non-null.
		 */
		@Override
		public int compare(UserModel usermodel1, UserModel usermodel2) {
			int userModelName1 = usermodel1.getShowUserName().length();
			int userModelName2 = usermodel2.getShowUserName().length();
			return userModelName1 < userModelName2 ? -1 : userModelName1 > userModelName2 ? 1 :
					usermodel1.getShowUserName().compareTo(usermodel2.getShowUserName());
		}
    }
	
	public class UserModelComparatorWithID implements Comparator<UserModel> {
		
		/**
		 * Plain string order on ids, so "10" sorts before "9"; both ids must be non-null.
		 */
		@Override
		public int compare(UserModel usermodel1, UserModel usermodel2) {
			return usermodel1.getUserID().compareTo(usermodel2.getUserID());
		}
	}
}
