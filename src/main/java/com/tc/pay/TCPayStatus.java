package com.tc.pay;

/**
 * Outcome of a payment (WeChat pay or Alipay) as the pages that start one read it.
 */
public enum TCPayStatus {
    Success, Failed, Cancel
}
