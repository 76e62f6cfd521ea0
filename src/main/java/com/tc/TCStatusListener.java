package com.tc;

/**
 * Callback of the framework's asynchronous work: status is true on success, obj carries the result
 * (or null).
 */
public interface TCStatusListener {
	void onTCStatus(boolean status, Object obj);
}
