/*
 * Builds one step of a flow that collects a picture for each entry of the "yxArr" JSON array, with
 * a row holding an image view, a label and a button. Tapping the image or button opens a two-item
 * menu: the camera path (startPhoto) or the gallery path (startPhotoSelect). The file that comes
 * back is shown at once, compressed and handed to WskhYxcjThread for upload. showTipInfo runs a
 * background check per picture type and keeps zmFlag and fmFlag, which both gate validation and
 * switch nextBtn on or off. The active agent, tempFile and tempYxlx are written to the saved state
 * so a capture still in progress can finish after the fragment is recreated.
 */
package cn.com.selmelin.android.wskh.module.khlc.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.tools.thread.OnEditViewListener;
import cn.com.selmelin.android.util.FileUtil;
import cn.com.selmelin.android.util.ImageUtil;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.view.AsyImageView;
import cn.com.selmelin.android.widget.camera.CameraAgentV2;
import cn.com.selmelin.android.widget.camera.ImageAgent;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.module.khlc.WskhBaseFragment;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhJbxxData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhYxcjData;
import cn.com.selmelin.android.wskh.module.khlc.process.WskhJbxxThread;
import cn.com.selmelin.android.wskh.module.khlc.process.WskhYxcjThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WskhYxcjFragment extends WskhBaseFragment {
	@InjectView(R.id.yxlb)
	LinearLayout llYxlb;
	@InjectView(R.id.cb_khxz)
	private CheckBox cbKhxz;
	@InjectView(R.id.tv_khxz)
	private TextView tvKhxz;
	/**
	 * Three parallel arrays indexed like yxArr: entry i has row llYxlbs[i], image aivYxlbs[i] and
	 * button btnYxlbs[i]. Each image's tag holds that entry's JSON, and validation, loadStepData
	 * and save/restore read YXLX, YXLXMC, BX and FILEPATH from it.
	 */
	AsyImageView aivYxlbs[];
	LinearLayout llYxlbs[];
	Button btnYxlbs[];
	/**
	 * ID of the first szzrsArr entry, sent with every upload; it stays empty when
	 * Config.IS_USE_CERT is off or that array is missing or empty.
	 */
	private String htxy = "";
	/**
	 * At most one of ca and ia is non-null: each start method clears the other. onActivityResult
	 * routes the result to whichever is set, and onSaveInstanceState records it as yxcjType 1 or
	 * 2.
	 */
	CameraAgentV2 ca;
	ImageAgent ia;
	/**
	 * File and picture type of the capture in progress, saved so a recreated fragment can attach
	 * the result to the right row.
	 */
	private File tempFile;
	private int tempYxlx = 0;
	/**
	 * Volatile because showTipInfo writes these flags on a worker thread while validation reads
	 * them on the UI thread.
	 */
	private volatile boolean zmFlag = true; // 正面合规标志
	private volatile boolean fmFlag = true; // 反面合规标志
	@InjectView(R.id.cktgxyLayout)
	private LinearLayout cktgxyLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wskh_khlc_yxcj_fragment, null, false);
	}

	@Override
	public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initFirstStep();
		// Next stays off until a showTipInfo check succeeds while both side flags are true.
		nextBtn.setEnabled(false);

		if (!Config.IS_USE_CERT) {
			cktgxyLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void showed() {
		// onViewStateRestored rebuilds capture state only while this is true, so it is set when
		// the step is shown and cleared when hidden.
		canRecovery = true;
		super.showed();
	}

	@Override
	public void hided() {
		canRecovery = false;
		super.hided();
	}

	@Override
	public boolean validation() {
		// Checks run in a fixed order: required pictures, then the front flag, then the back flag,
		// then the agreement box. The first failure sends a type-5 message and returns false.
		boolean tg = true;
		String errorNote = "";
		for (AsyImageView view : aivYxlbs) {
			JSONObject yxJo = (JSONObject) view.getTag();
			// An entry blocks the step if it is required (BX 1) and has no picture file or no
			// FILEPATH in its tag. All failing entries go into one message.
			if (yxJo.optInt("BX") == 1 && (view.getPictureFile() == null
					|| yxJo.isNull("FILEPATH"))) {
				// Example: two required entries without pictures give a two-line message, each
				// line the entry's YXLXMC followed by txt_wsc.
				errorNote += new StringBuilder(yxJo.optString("YXLXMC"))
						.append(this.getString(R.string.txt_wsc)).append("\n")
						.toString();
				tg = false;
			}
		}
		if (!tg) {
			MsgBuilder.sendMsg(this.mActivity, 5, errorNote);
			return false;
		}

		// txt_zpsbxx is formatted with the side word, so a failed front check and a failed back
		// check yield different messages from one template.
		String template = this.mActivity.getResources().getString(
				R.string.txt_zpsbxx);
		if (!zmFlag) {
			errorNote = String.format(template, "正面");
			MsgBuilder.sendMsg(this.mActivity, 5, errorNote);
			return false;
		} else if (!fmFlag) {
			errorNote = String.format(template, "反面");
			MsgBuilder.sendMsg(this.mActivity, 5, errorNote);
			return false;
		} else {
			if (Config.IS_USE_CERT) {
				if (!cbKhxz.isChecked()) {
					MsgBuilder.sendMsg(this.mActivity, 5,
							this.getString(R.string.txt_khxz_tip));
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean dataSave(IHandler uiHandler, InterruptThread thread) {
		// Calls getOcrData for khlcData.sjh and ignores the result; the step always reports a
		// successful save.
		WskhJbxxData
				.getOcrData(this.mActivity.khlcData.sjh);
		return true;
	}
	

	@Override
	public void dataInitialize(JSONObject initData) {
		// Each yxArr element becomes one row, built in array order. The three view arrays are
		// sized to yxArr, so later loops can index them together.
		JSONArray yxArr = initData.optJSONArray("yxArr");
		llYxlbs = new LinearLayout[yxArr.length()];
		aivYxlbs = new AsyImageView[yxArr.length()];
		btnYxlbs = new Button[yxArr.length()];
		for (int i = 0; i < yxArr.length(); i++) {
			llYxlbs[i] = (LinearLayout) LayoutInflater.from(mActivity).inflate(
					R.layout.wskh_khlc_yxcj_item, null);
			aivYxlbs[i] = llYxlbs[i].findViewById(R.id.pic);
			TextView txtPic = llYxlbs[i]
					.findViewById(R.id.pic_text);
			btnYxlbs[i] = llYxlbs[i].findViewById(R.id.pic_btn);
			JSONObject yxJo;
			try {
				yxJo = yxArr.getJSONObject(i);
				aivYxlbs[i].setTag(yxJo);
				final int yxlx = yxJo.optInt("YXLX");
				final String yxlxmc = yxJo.optString("YXLXMC");
				// Looks up a drawable named "yxlx_" plus the type, e.g. yxlx_275. getIdentifier
				// returns 0 when no such drawable exists. The id serves both as the initial image
				// and as the image shown when nothing is loaded.
				int id = getResources().getIdentifier("yxlx_" +yxlx, "drawable", mActivity.getPackageName());
				txtPic.setText(yxlxmc);

				// Final copies so each listener keeps this row's views and values, not the loop's
				// later ones.
				final AsyImageView aivTemp = aivYxlbs[i];
				final Button btnPic = btnYxlbs[i];
				btnPic.setTag(yxJo);
				aivTemp.setImageResource(id);
				aivTemp.setUnLoadImage(id);
				aivTemp.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDialog(aivTemp,yxlx, yxlxmc,btnPic);
					}
				});
				
				btnPic.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showDialog(aivTemp,yxlx, yxlxmc,btnPic);
					}
				});
				// Initial check with tip false: a failure only clears the side flag without a
				// message, while a success can still enable Next.
				showTipInfo(yxlx, false);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			llYxlb.addView(llYxlbs[i], llYxlb.getChildCount());
		}

		if (Config.IS_USE_CERT) {
			// Only the first element is used. Its ID goes to htxy and to tvKhxz's tag, and tapping
			// the text runs WskhJbxxThread's "loadHtxy" task with that ID.
			JSONArray zszrsArr = initData.optJSONArray("szzrsArr");
			if (zszrsArr != null && zszrsArr.length() > 0) {
				JSONObject zszrsJo;
				try {
					zszrsJo = zszrsArr.getJSONObject(0);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				final String xyid = zszrsJo.optString("ID");
				htxy = xyid;
				tvKhxz.setTag(xyid);
				tvKhxz.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WskhJbxxThread t = new WskhJbxxThread(mActivity);
						t.setShowProgress(true);
						t.execute("loadHtxy", xyid, tvKhxz);
					}
				});
			}
		}

	}

	private void uploadImage(final File file, final AsyImageView iv,
			final int yxlx, final String yxlxmc, final Button btn) {
		// The picture, newYx and the retake label are set before the upload runs. The failure
		// callback clears the image and restores the take-photo label, so the row returns to its
		// empty look.
		iv.loadLocalImage(file);
		this.mActivity.newYx = true;
		btn.setText(R.string.txt_cxpz);
		// Only this compressed copy is uploaded; e.g. abc.jpg is written as compress_abc.jpg in
		// the temp folder. If the original file is missing, nothing is uploaded, though the row
		// already shows the new state.
		File compressFile = new File(FileUtil.getTempFolder(), "compress_"
				+ file.getName());
		try {
			if (file.exists()) {
				ImageUtil
						.compressImageFile(file, compressFile, 800, 600, 80);
				WskhYxcjThread t = new WskhYxcjThread(mActivity);
				t.setShowProgress(true);
				t.setCancelable(false);
				t.execute("upload", iv, compressFile, this.mActivity.khlcData.sjh, yxlx,
						yxlxmc, htxy, new OnEditViewListener<JSONObject>() {
					
					@Override
					public void editView(InterruptThread thread, JSONObject data) {
						iv.clearImage();
						if(btn!=null){
							btn.setText(R.string.txt_pz);
						}
					}
				}, new WskhYxcjThread.ValidataOcrListener() {
					// A check finishing after the upload runs showTipInfo with tip true, so a
					// failure now shows its note and disables Next.
					@Override
					public void validataOcr(int yxlx) {
						showTipInfo(yxlx, true);
					}
				});
			}
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		}
		
		
	}

	private void startPhoto(final AsyImageView aivTemp,final int yxlx,final String yxlxmc,final Button btn) {
		try {
			// Clearing ia makes onActivityResult route to the camera agent and makes a save record
			// yxcjType 1.
			ia = null;
			ca = new CameraAgentV2();
			ca.setCameraConfig(null, 0.63f, 0.7f);
			String templateTip="请将身份证%s置于此区域\n　　　尝试对齐边缘";
			//身份证正反面不同的拍照提示
			if(yxlx==275){
				ca.setCameraTip(String.format(templateTip, "正面"));
			}
			if(yxlx==276){
				ca.setCameraTip(String.format(templateTip, "反面"));
			}
			// Each capture gets a fresh random file name. tempYxlx is recorded so a restore can
			// find the row this capture belongs to.
			tempFile = FileUtil.createNewFile(FileUtil.getTempFolder(),
					UUID.randomUUID().toString() + ".jpg");
			tempYxlx = yxlx;
			ca.startCamera(mActivity, this, tempFile,
					new CameraAgentV2.OnCameraCapture() {
						@Override
						public void loadPicture(File file) {
							uploadImage(file,aivTemp,yxlx,yxlxmc,btn);
						}
					});
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		}
	}
	
	private void startPhotoSelect(final AsyImageView aivTemp,final int yxlx,final String yxlxmc,final Button btn) {
		try {
			// Gallery counterpart of startPhoto: clearing ca makes ia receive the result and makes
			// a save record yxcjType 2.
			ca = null;
			ia = new ImageAgent();
			tempFile = FileUtil.createNewFile(FileUtil.getTempFolder(),
					UUID.randomUUID().toString() + ".jpg");
			tempYxlx = yxlx;
			ia.startImage(mActivity, this, false, tempFile, new ImageAgent.OnImageCapture(){
				@Override
				public void loadPicture(File file){
					uploadImage(file, aivTemp, yxlx, yxlxmc, btn);
				}
			});
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		}
	}

	@Override
	public void loadStepData(JSONObject stepData) {
		// For each row, the first YXSTR entry with the same YXLX replaces the row's tag, and its
		// picture is fetched remotely. For example, FILEPATH "a/b.jpg" loads mediaDownloadUrl +
		// "?filepath=a/b.jpg". Because the new tag is the YXSTR object, BX and YXLXMC are then
		// read from it.
		JSONArray yxstr = stepData.optJSONArray("YXSTR");
		for (int j = 0; j < aivYxlbs.length; j++) {
			AsyImageView aiv = aivYxlbs[j];
			int yxlx = ((JSONObject) aiv.getTag()).optInt("YXLX");
			Button btn = btnYxlbs[j];
			for (int i = 0; i < yxstr.length(); i++) {
				try {
					JSONObject jo = yxstr.getJSONObject(i);
					if (jo.optInt("YXLX") == yxlx) {
						btn.setText(R.string.txt_cxpz);
						aiv.loadRemoteImage(WskhYxcjData.mediaDownloadUrl
								+ "?filepath=" + jo.optString("FILEPATH"));
						// If FILEPATH was absent, optString's fallback is stored, so the key
						// exists afterwards and validation's isNull("FILEPATH") check is false for
						// this row.
						jo.put("FILEPATH", jo.optString("FILEPATH"));
						aiv.setTag(jo);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Any XYSTR entry marks the agreement as accepted. Each one overwrites tvKhxz's tag, so
		// the last entry's HTXY stays.
		JSONArray htxyArr = stepData.optJSONArray("XYSTR");
		if (htxyArr != null) {
			for (int i = 0; i < htxyArr.length(); i++) {
				JSONObject jo;
				try {
					jo = htxyArr.getJSONObject(i);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				tvKhxz.setTag(jo.optString("HTXY"));
				cbKhxz.setChecked(true);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared before dispatch, so a save after a result records 0, which matches no row's type
		// on restore.
		tempYxlx = 0;
		try {
			// ca is checked first, the same order onSaveInstanceState uses, so result routing and
			// saved type agree.
			if (ca != null) {
				ca.onActivityResult(requestCode, resultCode, data);
			} else if (ia != null) {
				ia.onActivityResult(requestCode, resultCode, data);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			MsgBuilder.sendMsg(this.mActivity, 5, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			MsgBuilder.sendMsg(this.mActivity, 5, e.getMessage());
		}
	}

	private void showDialog(final AsyImageView aivTemp,final int yxlx,final String yxlxmc,final Button btn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		// Menu position 0 starts the camera; any other position opens the gallery.
		List<Map<String, Object>> menus = new ArrayList<Map<String, Object>>();
		Map<String, Object> menu = new HashMap<String, Object>();
		menu.put("txt", "拍照");
		menu.put("icon", R.drawable.add);
		menus.add(menu);
		Map<String, Object> menu2 = new HashMap<String, Object>();
		menu2.put("txt", "相册");
		menu2.put("icon", R.drawable.index_banner);
		menus.add(menu2);
		SimpleAdapter adapter = new SimpleAdapter(mActivity, menus,
				R.layout.menu_item_layout, new String[] { "txt", "icon" },
				new int[] { R.id.title, R.id.icon });
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(which==0){
					startPhoto(aivTemp, yxlx, yxlxmc, btn);
				}else{
					startPhotoSelect(aivTemp, yxlx, yxlxmc, btn);
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.getWindow().setLayout(100, 100);
		dialog.show();
	}

	@Override
	public void onViewStateRestored(final Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Restores only when there is saved state and canRecovery was true, i.e. the step was
		// showing.
		if (savedInstanceState != null && canRecovery) {
			this.mActivity.setStepFragment(WskhYxcjFragment.this.stepName,
					this);
			if (savedInstanceState.getString("tempFileName") != null) {
				tempFile = new File(savedInstanceState.getString("tempFileName"));
			}

			Button btn = null;
			AsyImageView aivTemp = null;
			String yxlxmc = null;
			// Finds the row whose YXLX equals the saved yxlx. If several match, the last wins; if
			// none match, btn, aivTemp and yxlxmc stay null.
			for(int i=0;i<aivYxlbs.length;i++){
				AsyImageView aiv = aivYxlbs[i];
				JSONObject tag = (JSONObject)aiv.getTag();
				int yxlx = tag.optInt("YXLX");
				if(yxlx==savedInstanceState.getInt("yxlx")){
					btn = btnYxlbs[i];
					aivTemp = aiv;
					yxlxmc = tag.optString("YXLXMC");
				}
			}
			
			final Button btnfinal = btn;
			final AsyImageView aivTempfinal = aivTemp;
			final String yxlxmcfinal = yxlxmc;
			// A missing yxcjType reads as 0, so no agent is rebuilt. Type 1 recreates the camera
			// agent with the same config as startPhoto, and type 2 recreates the image agent.
			if (savedInstanceState.getInt("yxcjType") == 1) {
				ca = new CameraAgentV2();
				ca.setCameraConfig(null, 0.63f, 0.7f);
				ca.recovery(mActivity, null, this, tempFile,
						new CameraAgentV2.OnCameraCapture() {
							@Override
							public void loadPicture(File file) {
								uploadImage(file,aivTempfinal,savedInstanceState.getInt("yxlx"),yxlxmcfinal,btnfinal);
							}
						});
			} else if (savedInstanceState.getInt("yxcjType") == 2) {
				ia = new ImageAgent();
				ia.recovery(mActivity, this, false, tempFile,
						new ImageAgent.OnImageCapture() {
							@Override
							public void loadPicture(File file) {
								uploadImage(file,aivTempfinal,savedInstanceState.getInt("yxlx"),yxlxmcfinal,btnfinal);
							}
						});
			}
			// Reloads pictures saved under keys like "yxlx_275" by onSaveInstanceState and sets
			// those rows to the retake label.
			for (int i = 0; i < aivYxlbs.length; i++) {
				JSONObject tag = (JSONObject) aivYxlbs[i].getTag();
				String file = savedInstanceState.getString("yxlx_"
						+ tag.optString("YXLX"));
				if (file != null) {
					aivYxlbs[i].loadLocalImage(file);
					btnYxlbs[i].setText(R.string.txt_cxpz);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Records which agent was active so onViewStateRestored can rebuild that agent and receive
		// the pending result.
		if (ca != null) {
			outState.putInt("yxcjType", 1);
		} else if (ia != null) {
			outState.putInt("yxcjType", 2);
		}
		if (tempFile != null) {
			outState.putString("tempFileName", tempFile.getAbsolutePath());
		}
		for (int i = 0; i < aivYxlbs.length; i++) {
			JSONObject tag = (JSONObject) aivYxlbs[i].getTag();

			if (aivYxlbs[i].getPictureFile() != null) {
				outState.putString(
						"yxlx_" + tag.optString("YXLX"),
						aivYxlbs[i].getPictureFile()
								.getAbsolutePath());
			}

		}

		// Always written, even as 0, so restore compares against a defined value.
		outState.putInt("yxlx", tempYxlx);

	}

	/**
	 * Marks the side as passing before the background check starts, so validation sees no failure
	 * for it until the check returns. 275 is the front and 276 the back; other types, such as the
	 * portrait, leave both flags alone.
	 */
	private void showTipInfo(final int yxlx, final boolean tip) {
		if (yxlx == 275) {// 正面
			zmFlag = true;
		} else if (yxlx == 276) {
			fmFlag = true;
		}
		
		// Checks for front and back may finish in any order. Next is enabled only when a check
		// succeeds and both flags are true at that moment. Example: the front succeeds while
		// fmFlag is false, so Next stays off until a later successful back check.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject ocrData = WskhJbxxData.checkOcrData(
						mActivity.khlcData.sjh, yxlx);
				LogUtils.d("识别标志："+ocrData.optBoolean("success", false));
				if (!ocrData.optBoolean("success", false)) {
					if (yxlx == 275) {
						zmFlag = false;
						LogUtils.d("正面标志："+zmFlag);
					}
					if (yxlx == 276) {
						fmFlag = false;
						LogUtils.d("反面标志："+fmFlag);
					}
					// With tip false, a failure only leaves the flag cleared. With tip true, Next
					// is disabled on the UI thread and the check's note is sent from this worker
					// thread.
					if (tip && (!fmFlag || !zmFlag)) {
						mActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								LogUtils.d("按钮置为不可用");
								nextBtn.setEnabled(false);
							}
						});
						MsgBuilder.sendMsg(mActivity, 5, ocrData.optString("note"));
					}
				}else {
					// A success never sets a flag itself; flags are only reset to true when a new
					// check for that side starts.
					if (fmFlag && zmFlag) {
						mActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								LogUtils.d("按钮置为可用");
								nextBtn.setEnabled(true);
							}
						});
					}
				}
			}
		}).start();
	}
}
