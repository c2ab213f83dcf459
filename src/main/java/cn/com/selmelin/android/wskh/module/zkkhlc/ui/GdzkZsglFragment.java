/*
 * Shows the certificate step and saves the certificate details as this step's data. With
 * Config.IS_USE_CERT on, the next button stays hidden unless a certificate for the stored SN is
 * found, and the install button starts a GdzkZsglThread "downloadCert" task; with it off, the
 * install button is hidden and next is shown at once. dataSave sends DN, SN, CKH and SQM from the
 * shared gdzklcData, or empty strings without certificates, and on success also stores the form in
 * the activity under stepName. validation always passes and the two data hooks do nothing.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.AndroidSecurity;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.module.zkkhlc.GdzkBaseFragment;
import cn.com.selmelin.android.wskh.module.zkkhlc.data.GdzkStepData;
import cn.com.selmelin.android.wskh.module.zkkhlc.process.GdzkZsglThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 证书管理 Fragment
 * 
 */
@SuppressLint("InflateParams")
public class GdzkZsglFragment extends GdzkBaseFragment {

    @InjectView(R.id.zsaz)
    Button btnZsaz;

    @InjectView(R.id.tv_zsgl)
    TextView tvZsgl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wskh_khlc_zsgl_fragment, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initFirstStep();

        if (Config.IS_USE_CERT) {
            // 证书安装
            nextBtn.setVisibility(View.GONE);
            // A non-null id means a certificate for this SN is already installed, so the install
            // button is hidden and next is shown.
            String id = AndroidSecurity.getInstance(mActivity).getCertId(mActivity.gdzklcData.SN);
            if (id != null) {
                btnZsaz.setVisibility(View.GONE);
                tvZsgl.setText(R.string.txt_zsyaz);
                nextBtn.setVisibility(View.VISIBLE);
            }
            btnZsaz.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GdzkZsglThread t = new GdzkZsglThread(mActivity);
                    t.setShowProgress(true);
                    // The task gets the shared step data, the activity and both buttons.
                    t.execute("downloadCert", new Object[]{mActivity.gdzklcData, mActivity, btnZsaz, nextBtn});
                }
            });
        } else {
            // 控制证书不可见
            btnZsaz.setVisibility(View.GONE);
            tvZsgl.setText(R.string.txt_zsyaz);
            nextBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dataInitialize(JSONObject initData) {

    }

    @Override
    public void loadStepData(JSONObject stepData) {

    }

    @Override
    public boolean validation() {
        return true;
    }

    @Override
    public boolean dataSave(IHandler uiHandler, InterruptThread thread) {
        try {
            JSONObject formJson = new JSONObject();
            // The four keys are always sent; without certificates each holds an empty string.
            if (Config.IS_USE_CERT) {
                formJson.put("DN", mActivity.gdzklcData.DN);
                formJson.put("SN", mActivity.gdzklcData.SN);
                formJson.put("CKH", mActivity.gdzklcData.CKH);
                formJson.put("SQM", mActivity.gdzklcData.SQM);
            } else {
                formJson.put("DN", "");
                formJson.put("SN", "");
                formJson.put("CKH", "");
                formJson.put("SQM", "");
            }

            JSONObject result = GdzkStepData.saveStepData(stepName, formJson, Config.gdzkKhh);
            if (result.optBoolean("success")) {
                JSONObject bzhcJson = new JSONObject();
                bzhcJson.put(stepName, formJson);
                mActivity.setStepData(bzhcJson);
                return true;
            } else {
                // A failed save shows the server's note and the method returns false.
                MsgBuilder.sendMsg(uiHandler, 5, result.optString("note"));
            }
        } catch (JSONException e) {
            // Unlike the account step, a JSONException here is rethrown instead of being shown to
            // the user.
            throw new RuntimeException(e);
        }

        return false;
    }

}
