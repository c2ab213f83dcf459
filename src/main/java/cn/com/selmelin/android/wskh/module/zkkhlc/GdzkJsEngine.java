/*
 * Declares an empty public class with no fields or methods.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc;

public class GdzkJsEngine {
}
