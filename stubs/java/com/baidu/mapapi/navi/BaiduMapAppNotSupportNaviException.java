// Stand-in for the Baidu Map SDK's BaiduMapAppNotSupportNaviException: thrown when the Baidu Map app cannot take the navigation.
package com.baidu.mapapi.navi;

public class BaiduMapAppNotSupportNaviException extends Exception {
    public BaiduMapAppNotSupportNaviException(String message) {
        super(message);
    }
}
