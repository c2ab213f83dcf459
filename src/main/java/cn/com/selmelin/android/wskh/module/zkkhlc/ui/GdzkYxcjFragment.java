/*
 * Lets the user photograph or pick one image for each image type the server lists, uploads a
 * compressed copy, and tracks server OCR results for types 275 and 276 to decide whether next is
 * enabled. dataInitialize builds one row per yxArr entry. Tapping a row opens showDialog, then
 * startPhoto or startPhotoSelect runs, the agent callback calls uploadImage, and that starts
 * GdzkYxcjThread. cameraAgent, imageAgent, tempFile and tempYxlx describe the capture in progress
 * and are written to the Bundle in onSaveInstanceState. onViewStateRestored rebuilds them and
 * reattaches the callback while canRecovery is true.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.ui;

import android.annotation.SuppressLint;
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
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.util.FileUtil;
import cn.com.selmelin.android.util.ImageUtil;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.view.AsyImageView;
import cn.com.selmelin.android.widget.camera.CameraAgentV2;
import cn.com.selmelin.android.widget.camera.ImageAgent;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.module.khlc.process.WskhJbxxThread;
import cn.com.selmelin.android.wskh.module.zkkhlc.GdzkBaseFragment;
import cn.com.selmelin.android.wskh.module.zkkhlc.data.GdzkYxcjData;
import cn.com.selmelin.android.wskh.module.zkkhlc.process.GdzkYxcjThread;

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

@SuppressLint("InflateParams")
public class GdzkYxcjFragment extends GdzkBaseFragment {
  /**
   * startPhoto sets cameraAgent and nulls imageAgent, and startPhotoSelect does the reverse.
   * onActivityResult and onSaveInstanceState pick whichever one is non-null, checking the camera
   * first.
   */
  CameraAgentV2 cameraAgent;
  ImageAgent imageAgent;
  
  @InjectView(R.id.yxlb) LinearLayout llYxlb;
  /**
   * These three arrays are parallel and indexed in yxArr order. Each AsyImageView's tag holds its
   * JSON entry (YXLX, YXLXMC, BX, FILEPATH), which validation, loadStepData and state saving read.
   */
  LinearLayout[] llYxlbs;
  AsyImageView[] aivYxlbs;
  Button[] btnYxlbs;
  @InjectView(R.id.cb_khxz) private CheckBox cbKhxz;
  @InjectView(R.id.tv_khxz) private TextView tvKhxz;
  @InjectView(R.id.cktgxyLayout) private LinearLayout cktgxyLayout;
  /**
   * Agreement ID taken from szzrsJson; it is sent with every upload and stays empty when no
   * agreement data arrived.
   */
  private String htxy = "";
  /**
   * Target file and image type of the current capture, kept so they survive activity recreation.
   */
  private File tempFile;
  private int tempYxlx = 0;
  /**
   * Volatile because showTipInfo's background thread writes these flags while validation reads
   * them on the UI thread.
   */
  private volatile boolean zmFlag = true;
  private volatile boolean fmFlag = true;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.wskh_khlc_yxcj_fragment, null, false);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initFirstStep();
    // Next starts disabled; only a successful OCR check in showTipInfo enables it.
    nextBtn.setEnabled(false);
    if (!Config.IS_USE_CERT) {
      // With IS_USE_CERT off, the agreement section is hidden and validation also skips the
      // checkbox.
      cktgxyLayout.setVisibility(View.GONE);
    }
  }
  @Override
  public void showed() {
    // canRecovery lets onViewStateRestored rebuild the capture only while this page is shown.
    canRecovery = true;
    super.showed();
  }
  
  @Override
  public void hided() {
    canRecovery = false;
    super.hided();
  }
  
  /**
   * Checks run in order: every required image present, then the front OCR flag, then the back
   * flag, then the agreement checkbox when IS_USE_CERT is on. Missing images are gathered into one
   * message with one line per type. Past that stage, only the first failing check produces a
   * message.
   */
  @Override
  public boolean validation() {
    boolean tg = true;
    JSONObject yxJo;
    String errorNote = "";
    for (AsyImageView view : aivYxlbs) {
      yxJo = (JSONObject)view.getTag();
      // BX == 1 marks a required type. It counts as missing if there is no local picture file or
      // the tag's FILEPATH is null. For example, two missing required types give a two-line
      // message.
      if(yxJo.optInt("BX") == 1 && (view.getPictureFile() == null || yxJo.isNull("FILEPATH"))){
        errorNote += (yxJo.optString("YXLXMC")+ getString(R.string.txt_wsc) + "\n");
        tg = false;
      }
    }
    if (!tg) {
      MsgBuilder.sendMsg(mActivity, 5, errorNote);
      tg = false;
    } else {
      // The OCR checks run only when every required image is present; the template is filled with
      // the word for front or back.
      String template = mActivity.getResources().getString(R.string.txt_zpsbxx);
      if (!zmFlag) {
        errorNote = String.format(template, "正面");
        MsgBuilder.sendMsg(mActivity, 5, errorNote);
        tg =false;
      } else if (!fmFlag) {
        errorNote = String.format(template, "反面");
        MsgBuilder.sendMsg(mActivity, 5, errorNote);
        tg =false;
      } else if (Config.IS_USE_CERT && !cbKhxz.isChecked()) {
        MsgBuilder.sendMsg(mActivity, 5, getString(R.string.txt_khxz_tip));
        tg = false;
      }
    }
    return tg;
  }

  @Override
  public boolean dataSave(IHandler uiHandler, InterruptThread thread) {
    return true;
  }

  @Override
  public void dataInitialize(JSONObject initData) {
    JSONArray yxArr = initData.optJSONArray("yxArr");
    // Sized from yxArr so that index i refers to the same entry in all three arrays.
    llYxlbs = new LinearLayout[yxArr.length()];
    aivYxlbs = new AsyImageView[yxArr.length()];
    btnYxlbs = new Button[yxArr.length()];
    int yxlx;
    String yxlxmc;
    Button btnPic;
    int id;
    JSONObject yxJo;
    for (int i = 0; i < yxArr.length(); i++) {
      llYxlbs[i] = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.wskh_khlc_yxcj_item, null);
      aivYxlbs[i] = llYxlbs[i].findViewById(R.id.pic);
      TextView txtPic = llYxlbs[i].findViewById(R.id.pic_text);
      btnYxlbs[i] = llYxlbs[i].findViewById(R.id.pic_btn);
      try {
        yxJo = yxArr.getJSONObject(i);
        aivYxlbs[i].setTag(yxJo);
        yxlx = yxJo.optInt("YXLX");
        yxlxmc = yxJo.optString("YXLXMC");
        // The drawable name is "yxlx_" plus the type, e.g. yxlx_275. It serves both as the initial
        // picture and as the unload image.
        id = getResources().getIdentifier("yxlx_" + yxlx, "drawable",
            mActivity.getPackageName());
        txtPic.setText(yxlxmc);
        final AsyImageView aivTemp = aivYxlbs[i];
        btnPic = btnYxlbs[i];
        btnPic.setTag(yxJo);
        aivTemp.setImageResource(id);
        aivTemp.setUnLoadImage(id);
        
        // The picture and the button get separate listeners with the same target, so either one
        // opens the same choice dialog.
        aivTemp.setOnClickListener(getClickListener(aivTemp, yxlx, yxlxmc, btnPic));
        btnPic.setOnClickListener(getClickListener(aivTemp, yxlx, yxlxmc, btnPic));
        // Initial OCR check with tip false: the flags and the next button may change, but no
        // message is shown.
        showTipInfo(yxlx, false);
      } catch(JSONException e) {
        // A malformed entry aborts page building with an unchecked exception.
        throw new RuntimeException(e);
      }
      // Appended after any existing children, so rows appear in yxArr order.
      llYxlb.addView(llYxlbs[i], llYxlb.getChildCount());
    }
    
    if (Config.IS_USE_CERT) {
      JSONObject szzrsJson = initData.optJSONObject("szzrsJson");
      if (szzrsJson != null && szzrsJson.length() > 0) {
        // The local copy is captured by the click listener; the field copy is passed to uploads.
        final String htxy = szzrsJson.optString("ID");
        this.htxy = htxy;
        tvKhxz.setTag(htxy);
        tvKhxz.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Tapping the agreement text runs "loadHtxy" with the agreement ID and the text view
            // as arguments.
            WskhJbxxThread t = new WskhJbxxThread(mActivity);
            t.setShowProgress(true);
            t.execute("loadHtxy", new Object[] {
              htxy, tvKhxz
              });
          }
        });
      }
    }
  }
  
  private View.OnClickListener getClickListener(final AsyImageView aivTemp, final int yxlx,
      final String yxlxmc, final Button btn) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showDialog(aivTemp, yxlx, yxlxmc, btn);
      }
    };
  }
  
  private void uploadImage(File file, final AsyImageView iv, int yxlx, String yxlxmc, final Button btn) {
    // The local file is shown and the button relabelled before compressing or uploading.
    iv.loadLocalImage(file);
    mActivity.newYx = true;
    btn.setText(R.string.txt_cxpz);
    // The compressed copy goes in the temp folder with "compress_" prefixed to the original name.
    File compressFile = new File(FileUtil.getTempFolder(), "compress_"
        + file.getName());
    try {
      if (file.exists()) {
        ImageUtil.compressImageFile(file, compressFile, 800, 600, 80);
        GdzkYxcjThread t = new GdzkYxcjThread(mActivity);
        t.setShowProgress(true);
        t.setCancelable(false);
        // Argument order: view, file, customer number, type, type name, agreement ID, edit-view
        // listener, OCR listener. The first listener clears the picture and restores the txt_pz
        // label; the second reruns the OCR check with tip on.
        t.execute("upload", new Object[] {
            iv, compressFile, Config.gdzkKhh, yxlx, yxlxmc, htxy,
            new OnEditViewListener<JSONObject>() {
              @Override
              public void editView(InterruptThread thread, JSONObject data) {
                iv.clearImage();
                if (btn != null) {
                  btn.setText(R.string.txt_pz);
                }
              }
            }, new GdzkYxcjThread.ValidataOcrListener() {
              @Override
              public void validataOcr(int yxlx) {
                showTipInfo(yxlx, true);
              }
            }
          });
      }
    } catch(IOException e) {
      throw new RuntimeException(e);
    }
  }
  
  private void startPhoto(final AsyImageView aivTemp, final int yxlx, final String yxlxmc, final Button btn) {
    try{
      imageAgent = null;
      cameraAgent = new CameraAgentV2();
      cameraAgent.setCameraConfig(null, 0.63f, 0.7f);
      String templateTip = "请将身份证%s置于此区域\n　　　尝试对齐边缘";
      // Only types 275 and 276 get an alignment tip naming the card's front or back; other types
      // get no tip.
      if (yxlx == 275) {
        cameraAgent.setCameraTip(String.format(templateTip, "正面"));
      }
      if(yxlx == 276){
        cameraAgent.setCameraTip(String.format(templateTip, "反面"));
      } 
      // Each capture gets a new random-named jpg. tempYxlx records which row it belongs to, so
      // onSaveInstanceState can store it.
      tempFile = FileUtil.createNewFile(FileUtil.getTempFolder(), UUID.randomUUID().toString() + ".jpg");
      tempYxlx = yxlx;
      // The fragment is passed so the result comes back through onActivityResult, which forwards
      // it to this agent.
      cameraAgent.startCamera(mActivity, this, tempFile, new CameraAgentV2.OnCameraCapture() {
        @Override
        public void loadPicture(File file) {
          uploadImage(file, aivTemp, yxlx, yxlxmc, btn);
        }
      });
    } catch(IOException e){
      throw new RuntimeException(e);
    }
  }
  
  private void startPhotoSelect(final AsyImageView aivTemp, final int yxlx, final String yxlxmc, final Button btn) {
    try{
      cameraAgent = null;
      imageAgent = new ImageAgent();
      tempFile = FileUtil.createNewFile(FileUtil.getTempFolder(), UUID.randomUUID().toString() + ".jpg");
      tempYxlx = yxlx;
      imageAgent.startImage(mActivity, this, false, tempFile, new ImageAgent.OnImageCapture() {
        
        @Override
        public void loadPicture(File file) {
          uploadImage(file, aivTemp, yxlx, yxlxmc, btn);
        }
      });
    } catch(IOException e){
      throw new RuntimeException(e);
    }
  }

  @Override
  public void loadStepData(JSONObject stepData) {
    // 影像
    JSONArray yxstr = stepData.optJSONArray("YXSTR");
    JSONObject jo;
    // Each row takes the first YXSTR entry with the same YXLX. It shows that server image through
    // the download URL built from FILEPATH, and the row's tag is replaced by that entry.
    for (int j = 0; j < aivYxlbs.length; j++) {
      AsyImageView aiv = aivYxlbs[j];
      JSONObject tag = (JSONObject) aiv.getTag();
      int yxlx = tag.optInt("YXLX");
      Button btn = btnYxlbs[j];
      for (int i = 0; i < yxstr.length(); i++) {
        try {
          jo = yxstr.getJSONObject(i);
          if (jo.optInt("YXLX") == yxlx) {
            btn.setText(R.string.txt_cxpz);
            aiv.loadRemoteImage(EasyHttpEngine.getServer() + "/wskh/mobile/main/download"
                + "?filepath=" + jo.optString("FILEPATH"));
            jo.put("FILEPATH", jo.optString("FILEPATH"));
            aiv.setTag(jo);
            break;
          }
        } catch (JSONException e) {
          // A bad entry is logged and skipped; matching goes on with the next one.
          e.printStackTrace();
        }
      }
    }

    // 合同协议
    JSONArray htxyArr = stepData.optJSONArray("XYSTR");
    // Any XYSTR entry marks the agreement as accepted; when there are several, the last one's HTXY
    // ends up in the tag.
    if(htxyArr != null) {
      for (int i = 0; i < htxyArr.length(); i++) {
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
    // Cleared before the result is handled, so a later save records type 0 unless a new capture
    // starts.
    tempYxlx = 0;
    try {
      if(cameraAgent != null){
        cameraAgent.onActivityResult(requestCode, resultCode, data);
      } else if(imageAgent != null){
        imageAgent.onActivityResult(requestCode, resultCode, data);
      }
    } catch (FileNotFoundException e) {
      // Both exception types are logged and shown to the user as type 5 messages, so the failure
      // does not crash the page.
      e.printStackTrace();
      MsgBuilder.sendMsg(mActivity, 5, e.getMessage());
    } catch (IOException e) {
      e.printStackTrace();
      MsgBuilder.sendMsg(mActivity, 5, e.getMessage());
    }
  }

  private void showDialog(final AsyImageView aivTemp, final int yxlx, final String yxlxmc, final Button btn) {
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    // Menu index 0 (camera) leads to startPhoto; any other index (gallery) leads to
    // startPhotoSelect.
    List<Map<String, Object>> menus = new ArrayList<Map<String, Object>>();
    Map<String, Object> menu = new HashMap<String, Object>();
    menu.put("txt", "拍照");
    menu.put("icon", R.drawable.add);
    menus.add(menu);
    menu = new HashMap<String, Object>();
    menu.put("txt", "相册");
    menu.put("icon", R.drawable.index_banner);
    menus.add(menu);
    SimpleAdapter adapter = new SimpleAdapter(
        mActivity,
        menus,
        R.layout.menu_item_layout,
        new String[] { "txt", "icon" },
        new int[] { R.id.title, R.id.icon });
    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == 0) {
          startPhoto(aivTemp, yxlx, yxlxmc, btn);
        } else {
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
    // Nothing is restored on a first start or when canRecovery is false.
    if (savedInstanceState == null || !canRecovery) {
      return;
    }
    // Registers this instance again with the activity under stepName.
    mActivity.setStepFragment(stepName, this);
    if (savedInstanceState.getString("tempFileName") != null) {
      tempFile = new File(savedInstanceState.getString("tempFileName"));
    }
    Button btn = null;
    AsyImageView aivTemp = null;
    String yxlxmc = null;
    // Finds the row whose YXLX matches the saved type; if none matches, such as a saved 0, the
    // button, view and name stay null.
    for (int i = 0; i < aivYxlbs.length; i++) {
      AsyImageView aiv = aivYxlbs[i];
      JSONObject tag = (JSONObject)aiv.getTag();
      int yxlx = tag.optInt("YXLX");
      if(yxlx == savedInstanceState.getInt("yxlx")){
        btn = btnYxlbs[i];
        aivTemp = aiv;
        yxlxmc = tag.optString("YXLXMC");
      }
    }
    final Button btnfinal = btn;
    final AsyImageView aivTempfinal = aivTemp;
    final String yxlxmcfinal = yxlxmc;
    // 1 means camera and 2 means gallery, as written in onSaveInstanceState; with no saved key,
    // getInt gives 0 and no agent is rebuilt.
    if(savedInstanceState.getInt("yxcjType") == 1){
      cameraAgent = new CameraAgentV2();
      cameraAgent.setCameraConfig(null, 0.63f, 0.7f);
      cameraAgent.recovery(mActivity, null, this, tempFile, new CameraAgentV2.OnCameraCapture() {
        @Override
        public void loadPicture(File file) {
          uploadImage(file, aivTempfinal, savedInstanceState.getInt("yxlx"), yxlxmcfinal, btnfinal);
        }
      });
    }else if(savedInstanceState.getInt("yxcjType") == 2){
      imageAgent = new ImageAgent();
      imageAgent.recovery(mActivity, this, false, tempFile, new ImageAgent.OnImageCapture() {
        @Override
        public void loadPicture(File file) {
          uploadImage(file, aivTempfinal, savedInstanceState.getInt("yxlx"), yxlxmcfinal, btnfinal);
        }
      });
    }
    // Local pictures saved under "yxlx_" plus YXLX are reloaded, and the button label is set to
    // txt_cxpz.
    for (int i = 0; i < aivYxlbs.length; i++) {
      AsyImageView aiv = aivYxlbs[i];
      JSONObject tag = (JSONObject)aiv.getTag();
      String file = savedInstanceState.getString("yxlx_" + tag.optString("YXLX"));
      if(file != null){
        aivYxlbs[i].loadLocalImage(file);
        btnYxlbs[i].setText(R.string.txt_cxpz);
      }
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // At most one agent type is written, with the camera checked first.
    if(cameraAgent != null){
      outState.putInt("yxcjType", 1);
    }else if(imageAgent != null){
      outState.putInt("yxcjType", 2);
    }
    if (tempFile != null) {
      outState.putString("tempFileName", tempFile.getAbsolutePath());
    }
    for (int i = 0; i < aivYxlbs.length; i++) {
      AsyImageView aiv = aivYxlbs[i];
      JSONObject tag = (JSONObject)aiv.getTag();
      // Only rows holding a local picture file are saved, under the key "yxlx_" plus YXLX, which
      // onViewStateRestored reads back.
      if(aiv.getPictureFile() != null){
        outState.putString("yxlx_" + tag.optString("YXLX"), aiv.getPictureFile().getAbsolutePath());
      }
    }
    // Always written, so a restore reads 0 when no capture was pending.
    outState.putInt("yxlx", tempYxlx);
  }

  /**
   * Both flags start true and are reset here before each check: 275 resets zmFlag and 276
   * fmFlag; other types, such as the portrait, leave both alone. The server OCR check runs on a
   * new thread, so the flags change some time after this returns. Next is enabled only after a
   * successful check finds both flags true. This method disables next only when tip is true, so
   * checks made while building the page never show a message or disable it.
   */
  private void showTipInfo(final int yxlx, final boolean tip) {
    if (yxlx == 275) {
      zmFlag = true;
    } else if (yxlx == 276) {
      fmFlag = true;
    }
    new Thread(new Runnable() {
      public void run() {
        // The check runs off the UI thread, so the button changes are posted back with
        // runOnUiThread.
        JSONObject ocrData = GdzkYxcjData.checkOcrData(Config.gdzkKhh, yxlx);
        LogUtils.d("识别标志：" + ocrData.optBoolean("success", false));
        if (!ocrData.optBoolean("success", false)) {
          if (yxlx == 275) {
            zmFlag = false;
            LogUtils.d("正面标志：" + zmFlag);
          }
          if (yxlx == 276) {
            fmFlag = false;
            LogUtils.d("反面标志：" + fmFlag);
          }
          // The message is sent only for checks started after an upload, and only while either
          // flag is false.
          if (tip && (!fmFlag || !zmFlag)) {
            mActivity.runOnUiThread(new Runnable() {
              public void run() {
                LogUtils.d("按钮置为不可用");
                nextBtn.setEnabled(false);
              }
            });
            MsgBuilder.sendMsg(mActivity, 5, ocrData.optString("note"));
          }
        } else if (fmFlag && zmFlag) {
          mActivity.runOnUiThread(new Runnable() {
            public void run() {
              LogUtils.d("按钮置为可用");
              nextBtn.setEnabled(true);
            }
          });
        }
      }
    }).start();
  }
}
