package cn.com.selmelin.android.wskh.module.khlc.om;

import cn.com.selmelin.android.wskh.module.zkkhlc.om.GdzklcData;

/**
 * The account-opening flow's data: the same fields as the shareholder-card flow's holder
 * (phone number sjh, stepData, the customer's details, video witness khsp/userid/sptg, certificate
 * DN/SN/CKH/SQM, YXSTR, FXCSNLMC).
 */
public class KhlcData extends GdzklcData {
}
