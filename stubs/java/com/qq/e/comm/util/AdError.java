/* Stand-in for the GDT ad SDK (com.qq.e, not served): load error. */
package com.qq.e.comm.util;

public class AdError {
}
