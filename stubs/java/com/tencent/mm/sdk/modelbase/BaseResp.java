// Stand-in for the old WeChat SDK response type: only the type the pay entry screen names.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
}
