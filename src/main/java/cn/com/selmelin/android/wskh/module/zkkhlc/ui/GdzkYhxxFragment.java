/*
 * Fills a read-only page with customer details received as JSON, or shows the returned note when
 * the response reports failure. The page never blocks moving on: validation and saving always
 * succeed, and no saved step data is reloaded.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.zkkhlc.GdzkBaseFragment;

import org.json.JSONObject;

public class GdzkYhxxFragment extends GdzkBaseFragment {
  @InjectView(R.id.txtkhxm) private TextView txtKhxm;
  @InjectView(R.id.txtzjbh) private TextView txtzjbh;
  @InjectView(R.id.txtzjyxq) private TextView txtzjyxq;
  @InjectView(R.id.txtzjdz) private TextView txtzjdz;
  @InjectView(R.id.txtlxdz) private TextView txtlxdz;
  @InjectView(R.id.txtyb) private TextView txtyb;
  @InjectView(R.id.txtzy) private TextView txtzy;
  @InjectView(R.id.txtxl) private TextView txtxl;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.gdzk_yhxx_fragment, null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Called after super.onViewCreated so the base fragment's view setup is done before the
    // first-step setup runs.
    initFirstStep();
  }
  @Override
  public void dataInitialize(JSONObject initData) {
    LogUtils.d(initData.toString());
    // A missing "success" key counts as failure, so the else branch runs and shows "note" as a
    // type 5 message.
    if(initData.optBoolean("success", false)){
      JSONObject khxxJson = initData.optJSONObject("khxx");
      // optString gives an empty string for an absent key, so each missing field shows as blank
      // text.
      txtKhxm.setText(khxxJson.optString("KHXM"));
      txtzjbh.setText(khxxJson.optString("ZJBH"));
      txtzjyxq.setText(khxxJson.optString("ZJYXQ"));
      txtzjdz.setText(khxxJson.optString("ZJDZ"));
      // The contact-address view is filled from the "DZ" key, not "LXDZ".
      txtlxdz.setText(khxxJson.optString("DZ"));
      txtyb.setText(khxxJson.optString("YZBM"));
      txtzy.setText(khxxJson.optString("ZY"));
      txtxl.setText(khxxJson.optString("XL"));
    }else{
      MsgBuilder.sendMsg(mActivity, 5, initData.optString("note"));
    }
  }
  @Override
  public boolean validation() {
    // There is no user input on this page, so it always passes.
    return true;
  }
  @Override
  public boolean dataSave(IHandler uiHandler, InterruptThread thread) {
    // Returns true without starting any work, so the next step follows at once.
    return true;
  }
  @Override
  public void loadStepData(JSONObject stepData) {
  }
}
