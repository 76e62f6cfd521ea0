// Stand-in for the Baidu Map SDK's BaiduMapSDKException: unchecked; the stand-in SDK never throws it.
package com.baidu.mapapi.common;

public class BaiduMapSDKException extends RuntimeException {
}
