/*
 * Lets the user choose which of four securities accounts to open (Shanghai and Shenzhen A-share
 * and fund) and sign the related agreements, then saves the choice as this step's data.
 * dataInitialize must run first: it stores agreement settings in Config, fills the box labels,
 * enables only the boxes the server allows, and builds one clickable row and one record in htxyArr
 * per agreement. validation requires at least one enabled, checked box. dataSave writes "1"/"0"
 * flags, may sign a text built from the agreement titles, stamps the signing serial on each record
 * and saves the form, while loadStepData restores the boxes on return.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.AndroidSecurity;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhCertData;
import cn.com.selmelin.android.wskh.module.zkkhlc.GdzkBaseFragment;
import cn.com.selmelin.android.wskh.module.zkkhlc.data.GdzkStepData;
import cn.com.selmelin.android.wskh.module.zkkhlc.data.GdzkZsglData;
import cn.com.selmelin.android.wskh.module.zkkhlc.process.GdzkZqzhThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 证券账户开通
 * 
 */
@SuppressLint("InflateParams")
public class GdzkZqzhFragment extends GdzkBaseFragment {

    // 上海A股
    @InjectView(R.id.gdzkshag)
    private CheckBox ckShag;

    // 深圳A股
    @InjectView(R.id.gdzkszag)
    private CheckBox ckSzag;

    // 上海基金
    @InjectView(R.id.gdzkshjj)
    private CheckBox ckShjj;

    // 深圳基金
    @InjectView(R.id.gdzkszjj)
    private CheckBox ckSzjj;

    @InjectView(R.id.htxy)
    private CheckBox cbHtxy;

    @InjectView(R.id.gdzkLastCommit)
    private Button gdzkLastCommit;

    @InjectView(R.id.gdzkshagsm)
    private TextView txtShagsm;

    @InjectView(R.id.gdzkszagsm)
    private TextView txtSzagsm;

    @InjectView(R.id.gdzkshjjsm)
    private TextView txtShjjsm;

    @InjectView(R.id.gdzkszjjsm)
    private TextView txtSzjjsm;

    @InjectView(R.id.htxy_area)
    LinearLayout llHtxy;

    private AndroidSecurity cfa;

    /**
     * Open flags written to the form and compared in loadStepData: OPEN gives "1", COLSE gives
     * "0".
     */
    enum KTBZ {
        OPEN("1"), COLSE("0");
        public String index;

        private KTBZ(String index) {
            this.index = index;
        }
    }

    /**
     * Agreements from the init data's "gdkh_htxy" array; dataSave also takes the titles, IDs and
     * versions for the signing text from here.
     */
    private JSONArray khxyArr;

    /**
     * One record per agreement, in the same order as khxyArr, holding HTXY (the agreement ID) plus
     * XYBH and QMLSH, which start empty; dataSave copies these records into XYSTR.
     */
    JSONArray htxyArr;

    /**
     * Row views parallel to khxyArr; the whole array is handed to the showHtxy task on each row
     * click.
     */
    TextView[] tvHtxys;

    private JSONObject gdzhNameJson;
    private JSONObject gdzhxxJson;
    private JSONObject xkbzJson;
    /**
     * Row of the agreement whose ID equals Config.zdjydlxy; the ckShag listener toggles it.
     */
    TextView txtShagXy = null;

    /**
     * Filled by setAcountInfo with the account type, the account number shown in red, then a note;
     * the result is rendered through Html.fromHtml.
     */
    private String smTemplate = "已有%s:<font color='red'>%s</font>,%s";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gdzk_khlc_zqzh_fragment, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for the certificate signing call in dataSave.
        cfa = AndroidSecurity.getInstance(mActivity);

        ckShag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (txtShagXy == null) {
                    return;
                }
                // Checking the Shanghai A-share box shows the agreement row, and unchecking uses
                // GONE so the row takes no space.
                if (isChecked) {
                    txtShagXy.setVisibility(View.VISIBLE);
                } else {
                    txtShagXy.setVisibility(View.GONE);
                }
            }
        });
        LogUtils.d("枚举值：" + KTBZ.OPEN.index);

        gdzkLastCommit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The activity decides what finishing the step means; this fragment only passes
                // the clicked view.
                mActivity.finishStep(v);
            }
        });
    }

    @Override
    public boolean validation() {
        // A box counts only when it is both enabled and checked, the same test dataSave uses for
        // the flags; if all four fail, the user gets "至少选择一个账户" and the step stays.
        if ((ckShag.isEnabled() && ckShag.isChecked()) || (ckSzag.isEnabled() && ckSzag.isChecked())
                || (ckShjj.isEnabled() && ckShjj.isChecked()) || (ckSzjj.isEnabled() && ckSzjj.isChecked())) {
            return true;
        }
        MsgBuilder.sendMsg(mActivity, 5, "至少选择一个账户");
        return false;
    }

    @Override
    public boolean dataSave(IHandler uiHandler, InterruptThread thread) {

        try {
            JSONObject formJson = new JSONObject();
            // Each market gets "1" only when its box is checked and enabled, otherwise "0"; for
            // example a checked but disabled SZAG box is saved as "0".
            if (ckShag.isChecked() && ckShag.isEnabled()) {
                formJson.put("SHAG", KTBZ.OPEN.index);// 1
            } else {
                formJson.put("SHAG", KTBZ.COLSE.index);
            }
            if (ckShjj.isChecked() && ckShjj.isEnabled()) {
                formJson.put("SHJJ", KTBZ.OPEN.index);
            } else {
                formJson.put("SHJJ", KTBZ.COLSE.index);
            }

            if (ckSzag.isChecked() && ckSzag.isEnabled()) {
                formJson.put("SZAG", KTBZ.OPEN.index);
            } else {
                formJson.put("SZAG", KTBZ.COLSE.index);
            }

            if (ckSzjj.isChecked() && ckSzjj.isEnabled()) {
                formJson.put("SZJJ", KTBZ.OPEN.index);
            } else {
                formJson.put("SZJJ", KTBZ.COLSE.index);
            }
            JSONArray htxyTempArray = new JSONArray();
            // Every branch appends the record, so htxyTempArray ends up with each record of
            // htxyArr in the same order.
            for (int i = 0; i < htxyArr.length(); i++) {
                JSONObject khxyJo = htxyArr.getJSONObject(i);
                if ("0".equals(Config.IS_QS) && Config.QSXYID == khxyJo.optInt("ID")) {
                    htxyTempArray.put(khxyJo);
                } else if (ckShag.isChecked() && ckShag.isEnabled()) {
                    htxyTempArray.put(khxyJo);
                } else {
                    htxyTempArray.put(khxyJo);
                }
            }

            // The signing text joins each agreement as title(ID=...,版本号=version); titles are read
            // from khxyArr at the same index, which lines up because htxyArr was built with one
            // record per khxyArr entry.
            String tip = "";
            if (htxyTempArray.length() > 0) {
                for (int i = 0; i < htxyTempArray.length(); i++) {
                    try {
                        JSONObject khxyJo = khxyArr.getJSONObject(i);
                        tip += khxyJo.optString("XYBT") + "(ID=" + khxyJo.optString("ID") + ",版本号="
                                + khxyJo.optString("XYBB") + ");";
                    } catch (JSONException e) {
                        // This RuntimeException is not a JSONException, so it escapes the handler
                        // at the end of the method.
                        throw new RuntimeException(e);
                    }
                }

                JSONObject result;
                if (Config.IS_USE_CERT) {
                    LogUtils.d("签名原文:" + tip);
                    String sign;
                    try {
                        // 签名原文最多取前100个字符
                        if (tip.length() > 100) {
                            // For example a 130-character text keeps characters 0 to 99, and that
                            // same cut text is then passed to detachedSign.
                            tip = tip.substring(0, 100);
                        }
                        // Signing uses the certificate for the SN stored in dataInitialize; a
                        // CertFailException makes dataSave return false without sending a message
                        // from here.
                        sign = WskhCertData.signMessage(cfa, mActivity.gdzklcData.SN, tip, uiHandler, mActivity);
                    } catch (WskhCertData.CertFailException e) {
                        e.printStackTrace();
                        return false;
                    }
                    // The server receives SN, DN, the cut text and the signature; its recordid
                    // becomes the signing serial.
                    result = GdzkZsglData.detachedSign(mActivity.gdzklcData.SN, mActivity.gdzklcData.DN, tip, sign);
                } else {
                    // Without certificates a successful result with an empty recordid is built, so
                    // every record gets QMLSH set to "".
                    result = new JSONObject();
                    result.put("success", true);
                    result.put("recordid", "");
                }
                if (result.optBoolean("success")) {
                    String qmlsh = result.optString("recordid");
                    LogUtils.d("证书签名流水" + qmlsh);
                    for (int i = 0; i < htxyTempArray.length(); i++) {
                        htxyTempArray.getJSONObject(i).put("QMLSH", qmlsh);
                    }
                } else {
                    // A failed signing result shows the server's note and stops before the form is
                    // saved.
                    MsgBuilder.sendMsg(uiHandler, 5, result.optString("note"));
                    return false;
                }
            }
            // XYSTR holds the agreement records; with no agreements it is an empty array and the
            // signing block above is skipped.
            formJson.put("XYSTR", htxyTempArray);

            // Saved under this step's name for the account in Config.gdzkKhh.
            JSONObject jo = GdzkStepData.saveStepData(stepName, formJson, Config.gdzkKhh);

            if (jo.optBoolean("success", false)) {
                // On success the same form is also given to the activity, keyed by stepName.
                JSONObject bzhcJson = new JSONObject();
                bzhcJson.put(stepName, formJson);
                mActivity.setStepData(bzhcJson);
                return true;
            } else {
                MsgBuilder.sendMsg(uiHandler, 5, jo.optString("note"));
                LogUtils.d("============" + formJson.toString());
            }

        } catch (JSONException e) {
            // JSON errors are reported with the txt_bcyc text plus the exception message, and the
            // method returns false.
            e.printStackTrace();
            MsgBuilder.sendMsg(uiHandler, 5,
                    getString(R.string.txt_bcyc) + "[" + e.getMessage() + "]");
        }
        return false;
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public void dataInitialize(JSONObject initData) {
        JSONObject dzqmydsJson = initData.optJSONObject("dzqmyds");// 取协议
        // These Config values are static and read later by dataSave; missing keys give isqs "0"
        // and an agreement ID of -1.
        Config.IS_QS = dzqmydsJson.optString("isqs", "0");
        Config.QSXYID = Integer.parseInt(dzqmydsJson.optString("xyid", "-1"));
        // zdjydlxy picks the agreement row tied to the Shanghai A-share box.
        Config.zdjydlxy = Integer.parseInt(initData.optJSONObject("zdjydlxys").optString("xyid", "-1"));
        gdzhNameJson = initData.optJSONObject("gdzh_name_gdkh");
        xkbzJson = initData.optJSONObject("xkbzJson");
        gdzhxxJson = initData.optJSONObject("gdzhxx");
        // SN and DN go into the activity's shared gdzklcData, from which dataSave's signing and
        // the certificate fragment read them.
        mActivity.gdzklcData.SN = initData.optString("SN");
        mActivity.gdzklcData.DN = initData.optString("DN");
        khxyArr = initData.optJSONArray("gdkh_htxy");

        // setViewInfo reads the three objects assigned just above, so it must run after them.
        setViewInfo();

        htxyArr = new JSONArray();
        // Sized to the agreement count, or 0 when none were sent.
        tvHtxys = new TextView[khxyArr == null ? 0 : khxyArr.length()];

        if (khxyArr != null && khxyArr.length() > 0) {
            for (int i = 0; i < khxyArr.length(); i++) {
                try {
                    final JSONObject khxyJo = khxyArr.getJSONObject(i);
                    JSONObject jo = new JSONObject();
                    jo.put("HTXY", khxyJo.optString("ID"));
                    jo.put("XYBH", "");
                    jo.put("QMLSH", "");
                    final TextView tvHtxy = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.htxy_item, null);
                    tvHtxy.setText(Html.fromHtml(khxyJo.optString("XYBT")));

                    // Appended after the existing children, so rows appear in server order.
                    llHtxy.addView(tvHtxy, llHtxy.getChildCount());
                    if (khxyJo.optInt("ID", -1) == Config.zdjydlxy) {
                        tvHtxy.setVisibility(View.GONE);
                        // Only the agreement whose ID equals Config.zdjydlxy is kept here. It
                        // stays hidden until the Shanghai A-share box is checked. Without such an
                        // agreement txtShagXy stays null and the ckShag listener does nothing.
                        txtShagXy = tvHtxy;
                    }

                    tvHtxy.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A new task per click; it gets this agreement's ID and title, the row
                            // array, the agreement checkbox and the clicked row.
                            GdzkZqzhThread zqzhThread = new GdzkZqzhThread(mActivity);
                            zqzhThread.setShowProgress(true);
                            zqzhThread.execute("showHtxy", new Object[]{khxyJo.optString("ID"), tvHtxys,
                                    khxyJo.optString("XYBT"), cbHtxy, tvHtxy});
                        }
                    });
                    htxyArr.put(jo);
                    tvHtxys[i] = tvHtxy;
                } catch (JSONException e) {
                    // A bad entry stops the whole setup instead of being skipped.
                    throw new RuntimeException(e);
                }

            }
        } else {
            // With no agreements the user is told, and htxyArr stays empty.
            MsgBuilder.sendMsg(mActivity, 5, "服务端未配置协议");
        }

    }

    private void setViewInfo() {
        // Names from the server override the labels; missing keys fall back to the Chinese
        // defaults.
        ckShag.setText(gdzhNameJson.optString("SHAG", "上海A股"));
        ckSzag.setText(gdzhNameJson.optString("SZAG", "深圳A股"));
        ckShjj.setText(gdzhNameJson.optString("SHJJ", "上海基金"));
        ckSzjj.setText(gdzhNameJson.optString("SZJJ", "深圳基金"));

        setAcountInfo(txtShagsm, "股东账户", gdzhxxJson.optString("gdzh_sh", ""), "勾选后系统会再新开一个股东账户");
        setAcountInfo(txtSzagsm, "股东账户", gdzhxxJson.optString("gdzh_sz", ""), "系统暂不支持同一市场开多个股东账户");
        setAcountInfo(txtShjjsm, "基金账户", gdzhxxJson.optString("gdzh_hj", ""), "勾选后系统会再新开一个股东账户");
        setAcountInfo(txtSzjjsm, "基金账户", gdzhxxJson.optString("gdzh_sj", ""), "系统暂不支持同一市场开多个股东账户");

        // A box is enabled only when xkbzJson allows a new account in that market; a missing flag
        // disables it.
        setAcountStatus(ckShag, xkbzJson.optBoolean("isYxXkShAg", false));
        setAcountStatus(ckSzag, xkbzJson.optBoolean("isYxXkSzAg", false));
        setAcountStatus(ckShjj, xkbzJson.optBoolean("isYxXkShJj", false));
        setAcountStatus(ckSzjj, xkbzJson.optBoolean("isYxXkSzJj", false));
    }

    private void setAcountStatus(CheckBox box, boolean isEnabled) {
        box.setEnabled(isEnabled);
    }

    private void setAcountInfo(TextView text, String txtBeginMsg, String account, String txtEndMsg) {
        // An empty account number leaves the view unchanged; otherwise type 股东账户 and account A123
        // give 已有股东账户:A123 with A123 in red, followed by the note.
        if (!TextUtils.isEmpty(account)) {
            String msg = String.format(smTemplate, txtBeginMsg, account, txtEndMsg);
            text.setText(Html.fromHtml(msg));
        }
    }

    @Override
    public void loadStepData(JSONObject stepData) {// 回退编辑是作用

        // Missing keys default to "0"; only "1" checks a box, and only when it is enabled, so
        // nothing is unchecked here.
        String SHAG = stepData.optString("SHAG", "0");
        String SZAG = stepData.optString("SZAG", "0");
        String SZJJ = stepData.optString("SZJJ", "0");
        String SHJJ = stepData.optString("SHJJ", "0");
        if (ckShag.isEnabled() && KTBZ.OPEN.index.equals(SHAG)) {
            ckShag.setChecked(true);
        }
        if (ckSzag.isEnabled() && KTBZ.OPEN.index.equals(SZAG)) {
            ckSzag.setChecked(true);
        }
        if (ckShjj.isEnabled() && KTBZ.OPEN.index.equals(SHJJ)) {
            ckShjj.setChecked(true);
        }
        if (ckSzjj.isEnabled() && KTBZ.OPEN.index.equals(SZJJ)) {
            ckSzjj.setChecked(true);
        }

        // The agreement checkbox is always checked when returning to this step.
        cbHtxy.setChecked(true);
    }
}
