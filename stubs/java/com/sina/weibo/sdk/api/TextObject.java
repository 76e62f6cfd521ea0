// Stand-in for the Weibo share text part: just holds the fields callers set.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
    public String title;
    public String actionUrl;
}
