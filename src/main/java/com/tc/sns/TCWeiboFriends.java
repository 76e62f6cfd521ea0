package com.tc.sns;

import java.util.ArrayList;

/**
 * One page of a friends list: arg1 is the cursor of the next page (0 when this was the last one).
 */
public class TCWeiboFriends {

	public final int arg1;
	public final ArrayList<TCWeiboUser> users;

	public TCWeiboFriends(int cursor, int nextCursor, ArrayList<TCWeiboUser> users) {
		this.arg1 = nextCursor;
		this.users = users;
	}
}
