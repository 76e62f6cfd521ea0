package com.tc.sns;

import java.util.ArrayList;

/**
 * One page of a friends list; nextCursor is 0 when this was the last page.
 */
public class TCWeiboFriends {

	public final int nextCursor;
	public final ArrayList<TCWeiboUser> users;

	public TCWeiboFriends(int cursor, int nextCursor, ArrayList<TCWeiboUser> users) {
		this.nextCursor = nextCursor;
		this.users = users;
	}
}
