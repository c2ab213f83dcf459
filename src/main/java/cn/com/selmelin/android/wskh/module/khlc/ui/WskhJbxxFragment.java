/*
 * Collects and saves the applicant's basic identity details. onViewCreated wires three dictionary
 * pickers, two fed from named dictionaries and one from the yybArr array that dataInitialize
 * stores. showed fills the form once from OCR-read data when the activity flags a new read.
 * validation strips whitespace, checks the expiry field and runs the form and ID-number checks,
 * keeping the result in vr for dataSave to reuse when building the entity. dataSave has to run off
 * the UI thread: it sleeps while a confirmation dialog posted to ui waits for a tap, then runs an
 * identity check and saves only if that passes.
 */
package cn.com.selmelin.android.wskh.module.khlc.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.dataprocess.DataTool;
import cn.com.selmelin.android.tools.dataprocess.lang.ValidationResult;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.tools.thread.OnEditViewListener;
import cn.com.selmelin.android.tools.validation.SimpleValidation;
import cn.com.selmelin.android.tools.validation.SimpleValidationType;
import cn.com.selmelin.android.view.DateEditText;
import cn.com.selmelin.android.view.DictEditText;
import cn.com.selmelin.android.widget.dict.DataAdapter;
import cn.com.selmelin.android.widget.dict.DictData;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.dialog.AlertDialogv2;
import cn.com.selmelin.android.wskh.module.khlc.WskhBaseFragment;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhJbxxData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhStepData;
import cn.com.selmelin.android.wskh.module.khlc.om.ZssqKhxx;
import cn.com.selmelin.android.wskh.module.khlc.process.WskhJbxxThread;

import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WskhJbxxFragment extends WskhBaseFragment{
	@InjectView(R.id.et_khxm) private EditText etKhxm;
	@InjectView(R.id.et_zjbh) private EditText etZjbh;
	@InjectView(R.id.et_zjdz) private EditText etZjdz;
	@InjectView(R.id.et_txdz) private EditText etTxdz;
	@InjectView(R.id.et_zjyxq) private DateEditText etZjyxq;
	@InjectView(R.id.btn_cq) private Button btnCq;	
	@InjectView(R.id.et_yzbm) private EditText etYzbm;
	@InjectView(R.id.et_zy) DictEditText etZy;
	@InjectView(R.id.et_xl) DictEditText etXl;
	@InjectView(R.id.et_yyb) DictEditText etYyb;
	@InjectView(R.id.zssq_khxx) View veZssqKhxx;
	
	ValidationResult vr;
	
	JSONArray newyybArray = null;
	/**
	 * Confirmation state shared between the dialog callbacks on the UI thread and the waiting
	 * dataSave: 0 means waiting, 1 confirmed, 2 closed without confirming. It is volatile so the
	 * polling loop sees the callbacks' writes.
	 */
	private volatile int canGoNext = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.wskh_khlc_jbxx_fragment, null, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initFirstStep();
		
		// Each adapter reports failure by returning false when loading its list throws.
		etZy.setDataAdapter(new DataAdapter(mActivity) {
			
			@Override
			public boolean setDataList(List<DictData> dataList,
					Map<String, Object> dataExtParams) {
				try {
					WskhStepData.getDict("GT_ZYDM", dataList);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}
		});
		
		etXl.setDataAdapter(new DataAdapter(mActivity) {
			
			@Override
			public boolean setDataList(List<DictData> dataList,
					Map<String, Object> dataExtParams) {
				try {
					WskhStepData.getDict("GT_XLDM", dataList);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}
		});
		btnCq.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etZjyxq.setText(R.string.txt_cq);
			}
		});
		
		etYyb.setDataAdapter(new DataAdapter(mActivity) {
			
			@Override
			public boolean setDataList(List<DictData> dataList,
					Map<String, Object> dataExtParams) {
				
				try {
					// Uses newyybArray as set by dataInitialize, which is still null if yybArr was
					// absent.
					WskhStepData.getYybList(dataList,newyybArray);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}
		});
		
	}
	
	@Override
	public void dataInitialize(JSONObject initData) {
		try {
			newyybArray = initData.getJSONArray("yybArr");
		} catch (JSONException e) {
			// A missing yybArr is only logged; showed still runs.
			e.printStackTrace();
		}
		showed();
	}
	
	@Override
	public void showed() {
		if(mActivity != null){
			if(mActivity.newYx){
				WskhJbxxThread t = new WskhJbxxThread(mActivity);
				t.setCancelable(false);
				t.setShowProgress(true);
				t.execute("getOcrData",new Object[]{mActivity,new OnEditViewListener<JSONObject>() {
					
					@Override
					public void editView(InterruptThread it, JSONObject result) {
						etKhxm.setText(mActivity.khlcData.khxm);
						etZjbh.setText(mActivity.khlcData.zjbh);
						etZjdz.setText(mActivity.khlcData.zjdz);
						// The mailing address field is filled with the same address as the ID
						// address.
						etTxdz.setText(mActivity.khlcData.zjdz);
						etZjyxq.setText(mActivity.khlcData.zjyxq);
						// A postal code of 000000 is shown as an empty field.
						etYzbm.setText(mActivity.khlcData.yzbm.equals("000000")?"":mActivity.khlcData.yzbm);
					}
				}});
				
				// Clearing newYx right after starting the read means the form is filled once per
				// new read, not each time the step is shown again.
				mActivity.newYx = false;

			}
		}
	}
	
	@Override
	public void loadStepData(JSONObject stepData) {
		

		// The saved step JSON is mapped onto ZssqKhxx. The branch code and name are set on etYyb
		// by hand, and DataTool.setView fills the other views.
		ZssqKhxx obj = new GsonBuilder().create().fromJson(stepData.toString(),ZssqKhxx.class);
		etYyb.setCode(obj.YYB);
		etYyb.setText(obj.YYBMC);
		DataTool.setView(obj, ZssqKhxx.class, veZssqKhxx);
	}
	
	@Override
	public boolean validation() {
		
		if(!TextUtils.isEmpty(etKhxm.getText())){
			// The pattern \s* removes every whitespace character, inner ones included, so " 1 2 "
			// becomes "12".
			etKhxm.setText(etKhxm.getText().toString().replaceAll("\\s*", ""));
		}
		if(!TextUtils.isEmpty(etZjbh.getText())){
			etZjbh.setText(etZjbh.getText().toString().replaceAll("\\s*", ""));
		}
		if(!TextUtils.isEmpty(etZjdz.getText())){
			etZjdz.setText(etZjdz.getText().toString().replaceAll("\\s*", ""));
		}
		if(!TextUtils.isEmpty(etTxdz.getText())){
			etTxdz.setText(etTxdz.getText().toString().replaceAll("\\s*", ""));
		}
		if(!TextUtils.isEmpty(etYzbm.getText())){
			etYzbm.setText(etYzbm.getText().toString().replaceAll("\\s*", ""));
		}
		
		if(!TextUtils.isEmpty(etZjyxq.getText())){
		etZjyxq.setText(etZjyxq.getText().toString().replaceAll("\\s*", ""));
			// After stripping, a value shorter than 8 characters fails unless it is exactly 长期; an
			// empty field skips this check.
			if(etZjyxq.getText().toString().length()<8 && !"长期".equals(etZjyxq.getText().toString())){
				MsgBuilder.sendMsg(mActivity, 5, "证件有效期格式错误");
				return false;
			}
		}
		
		// vr is kept for dataSave, which passes it to DataTool.getEntity, so validation has to run
		// first. The ID-number check runs only when the form check passed, and its result is
		// merged into vr.
		vr = DataTool.validation(ZssqKhxx.class, veZssqKhxx, true);
		
		if(vr.success){
			vr.merge(SimpleValidation.validation(etZjbh, true, getString(R.string.txt_zjbh), SimpleValidationType.SFZH));
		}
		
		return vr.success;
	}

	@Override
	public boolean dataSave(final IHandler ui, InterruptThread it) {
		boolean success = false;

		ui.sendMessage(MsgBuilder.build(2));
		
		// Reset before each dialog, so an answer from an earlier save is not reused.
		canGoNext = 0;
		
		ui.post(new Runnable() {
			
			@Override
			public void run() {
				//检查信息是否正确
				new AlertDialogv2.Builder(mActivity)
				.setMessage(R.string.txt_qrxxzq)
				.setPositiveButton(R.string.txt_zzkhsq_s, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						canGoNext = 1;
					}
				})
				.setNegativeButton(R.string.txt_xg, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Keeps a 1 set by the confirm button; any other way of closing, the
						// modify button included, sets 2 and ends the wait.
						if(canGoNext != 1){
							canGoNext = 2;
						}
					}
				})
				.create().show();
				
			}
		});
		
		// Polls every 500 ms until the dialog sets a result; an interrupt counts as a close (2).
		while(true){
			if(canGoNext == 0){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					canGoNext = 2;
				}
			}else{
				break;
			}
		}
		
		ui.sendMessage(MsgBuilder.build(8));
		
		// Only a confirmed dialog goes on; a close returns false with no save and no message.
		if(canGoNext != 2){
		
			try {
				ZssqKhxx obj = DataTool.getEntity(ZssqKhxx.class, veZssqKhxx, vr);
				
				// The branch code and name are read from etYyb, not from the form mapping.
				obj.YYB = etYyb.getCode();
				obj.YYBMC = etYyb.getText().toString();
				// A negative branch code gives QDBM 0, and zero or above gives 1. A non-numeric
				// code throws NumberFormatException, which the catch below reports as a save
				// error.
				if(Integer.parseInt(etYyb.getCode())<0){
					obj.QDBM = 0;
				}else{
					obj.QDBM = 1;
				}
				
				// These fields are not on the form; they come from data already held by the
				// activity.
				obj.XB = mActivity.khlcData.xb;
				obj.ZJFZJG = mActivity.khlcData.zjfzjg;
				obj.CSRQ = mActivity.khlcData.csrq;
				obj.MZDM = mActivity.khlcData.mzdm;
				
				JSONObject formJson = new JSONObject(new GsonBuilder().create().toJson(obj));
				
				//验证身份证信息	
		
				it.updateProgress("身份核查中...");
				
				// The identity check runs before the save; on failure the method shows the
				// server's note and returns false without saving.
				JSONObject sfhcResult = WskhJbxxData.checkSf(obj.ZJLB, obj.ZJBH);
				if(!sfhcResult.optBoolean("success")){
					MsgBuilder.sendMsg(ui, 5, sfhcResult.optString("note"));
					return false;
				}
				
				it.updateProgress(getString(R.string.txt_save_tip));
				
				// The step is cached in the activity only after the server reports success;
				// otherwise its note is shown.
				JSONObject saveDataResult = WskhStepData.saveStepData(stepName,formJson,mActivity.khlcData.sjh);
				if(saveDataResult.optBoolean("success")){
					success = true;
					JSONObject bzhcJson = new JSONObject();
					bzhcJson.put(stepName, formJson);
					mActivity.setStepData(bzhcJson);
				}else{
					MsgBuilder.sendMsg(ui, 5, saveDataResult.optString("note"));
				}
			} catch (Exception e) {
				// Any exception, from JSON or from parsing, is reported with the save-error text
				// and leaves success false.
				e.printStackTrace();
				MsgBuilder.sendMsg(ui, 5, getString(R.string.txt_bcyc)+"["+e.getMessage()+"]");
			}
		}
			
		return success;
	}
}
