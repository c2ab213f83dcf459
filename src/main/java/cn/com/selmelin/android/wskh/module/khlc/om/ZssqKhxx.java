package cn.com.selmelin.android.wskh.module.khlc.om;

/**
 * The jbzl form (基本资料), mapped by Gson to and from the saved step and by DataTool to and from
 * the form's fields (the field of KHXM is et_khxm, and so on).
 */
public class ZssqKhxx {
	/** 客户姓名 */
	public String KHXM;
	/** 证件类别, 0 身份证 */
	public String ZJLB = "0";
	/** 证件号码 */
	public String ZJBH;
	/** 证件地址 */
	public String ZJDZ;
	/** 通讯地址 */
	public String TXDZ;
	/** 证件有效期 */
	public String ZJYXQ;
	/** 邮政编码 */
	public String YZBM;
	/** 职业 */
	public String ZY;
	/** 学历 */
	public String XL;
	/** 营业部 */
	public String YYB;
	/** 营业部名称 */
	public String YYBMC;
	/** 渠道编码: 0 for a negative branch code, else 1 */
	public int QDBM;
	/** 性别 */
	public String XB;
	/** 签发机关 */
	public String ZJFZJG;
	/** 出生日期 */
	public String CSRQ;
	/** 民族 */
	public String MZDM;
}
