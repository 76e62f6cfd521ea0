package com.tc.sns;

import java.util.ArrayList;

/**
 * One page of a friends list: arg0 is the cursor the page was asked with, arg1 the cursor of the
 * next page (0 when this was the last one).
 */
public class TCWeiboFriends {

    public final int arg0;
    public final int arg1;
    public final ArrayList<TCWeiboUser> users;

    public TCWeiboFriends(int cursor, int nextCursor, ArrayList<TCWeiboUser> users) {
        this.arg0 = cursor;
        this.arg1 = nextCursor;
        this.users = users;
    }
}
