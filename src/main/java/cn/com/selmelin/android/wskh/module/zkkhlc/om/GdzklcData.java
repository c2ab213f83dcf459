/*
 * Plain holder for one flow's values: public mutable fields, mostly strings, plus a step JSON
 * object, a JSON array and a boolean. Only khsp and userid start as empty strings, and the others
 * start null.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.om;

import org.json.JSONArray;
import org.json.JSONObject;

public class GdzklcData {

	public String yyb;
	public String yybmc;
	public String sjh;
	public String DN;
	public String SN;
	public String csrq;
	public String xb;

	public String SQM;
	public String CKH;
	public String khh;
	public JSONObject stepData;
	public boolean sptg;
	public String khsp = "";
	public String userid = "";
	public String khxm;
	public String zjbh;
	public String FXCSNLMC;
	public String zjfzjg;
	public String zjyxq;
	public String zjdz;
	public String xl;
	public String yzbm;
	public JSONArray YXSTR;
	public String xyid;
	public String mzdm;
}
