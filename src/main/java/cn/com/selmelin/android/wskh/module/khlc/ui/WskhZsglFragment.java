/*
 * Shows the flow's certificate step. With Config.IS_USE_CERT set, Next stays hidden until
 * AndroidSecurity finds a certificate for khlcData.SN, and the install button hands khlcData, the
 * activity and both buttons to a WskhZssqThread "downloadCert" task. With the flag off, the step
 * shows as done at once. dataSave sends the four certificate fields through
 * WskhStepData.saveStepData, and on success keeps the form in the activity under stepName.
 */
package cn.com.selmelin.android.wskh.module.khlc.ui;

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
import cn.com.selmelin.android.wskh.module.khlc.WskhBaseFragment;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhStepData;
import cn.com.selmelin.android.wskh.module.khlc.process.WskhZssqThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 证书管理: installs the certificate requested after the video witness, then goes on.
 */
public class WskhZsglFragment extends WskhBaseFragment {

	@InjectView(R.id.zsaz)
	Button btnZsaz;

	@InjectView(R.id.tv_zsgl)
	TextView tvZsgl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent and attachToRoot false, so the container's layout params are
		// not applied to the root view.
		return inflater.inflate(R.layout.wskh_khlc_zsgl_fragment, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initFirstStep();

		if (Config.IS_USE_CERT) {
			// Next shows once a certificate of the flow's SN is installed.
			nextBtn.setVisibility(View.GONE);
			// A null id means no certificate for this SN is installed yet, so the install button
			// stays and Next stays hidden.
			String id = AndroidSecurity.getInstance(mActivity).getCertId(mActivity.khlcData.SN);
			if (id != null) {
				btnZsaz.setVisibility(View.GONE);
				tvZsgl.setText(R.string.txt_zsyaz);
				nextBtn.setVisibility(View.VISIBLE);
			}
			btnZsaz.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The worker switches the install button and Next once the certificate is in.
					WskhZssqThread t = new WskhZssqThread(mActivity);
					t.execute("downloadCert", new Object[] { mActivity.khlcData, mActivity, btnZsaz, nextBtn });
				}
			});
		} else {
			// Without certificates the screen looks the same as the already-installed case above.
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
			if (Config.IS_USE_CERT) {
				formJson.put("DN", mActivity.khlcData.DN);
				formJson.put("SN", mActivity.khlcData.SN);
				formJson.put("CKH", mActivity.khlcData.CKH);
				formJson.put("SQM", mActivity.khlcData.SQM);
			} else {
				// With IS_USE_CERT off the four keys are still sent, each as an empty string, so
				// the saved form always has the same four fields.
				formJson.put("DN", "");
				formJson.put("SN", "");
				formJson.put("CKH", "");
				formJson.put("SQM", "");
			}

			JSONObject result = WskhStepData.saveStepData(stepName, formJson, mActivity.khlcData.sjh);
			// A reply without success true leaves the step unsaved locally: its note goes to
			// uiHandler as message 5 and false is returned.
			if (result.optBoolean("success")) {
				JSONObject bzhcJson = new JSONObject();
				bzhcJson.put(stepName, formJson);
				mActivity.setStepData(bzhcJson);
				return true;
			} else {
				MsgBuilder.sendMsg(uiHandler, 5, result.optString("note"));
			}
		} catch (JSONException e) {
			// Only put can throw here; the exception is rethrown unchecked because the method
			// declares none.
			throw new RuntimeException(e);
		}
		return false;
	}
}
