// Stand-in for the Baidu Location SDK's BDAbstractLocationListener: a listener base whose extra callbacks do nothing.
package com.baidu.location;

public abstract class BDAbstractLocationListener implements BDLocationListener {
    @Override
    public abstract void onReceiveLocation(BDLocation location);

    @Override
    public void onConnectHotSpotMessage(String message, int connectType) {
    }

    public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
    }
}
