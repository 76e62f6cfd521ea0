// Stand-in for the GDT (old) banner size choice.
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
