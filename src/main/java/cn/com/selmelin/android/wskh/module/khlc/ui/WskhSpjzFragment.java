/*
 * Runs the video-witness step of an account-opening flow. The start button checks the network,
 * asks the chat library for agent audio servers and shows the local camera. A Handler then
 * receives numbered events from the library through a MessageNotifyCotroller and moves the screen
 * through queueing, connection and result states. When servers are found, startAgent runs a
 * background task whose callback builds an XML customer-info parameter and starts the agent call
 * on a randomly chosen server. A result event stores the room id, agent id and pass flag in the
 * shared khlcData, which validation() checks and dataSave() sends, optionally followed by a
 * certificate query or request; videoStopListener is the shared teardown path.
 */
package cn.com.selmelin.android.wskh.module.khlc.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.selmelin.android.app.InjectApplication;
import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.util.NetworkUtil;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.AndroidSecurity;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.module.khlc.WskhBaseFragment;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhStepData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhZssqData;
import cn.com.selmelin.android.wskh.module.khlc.process.WskhSpjzThread;
import cn.com.selmelin.android.wskh.module.khlc.process.WskhSpjzThread.VideoAction;

import com.apex.vchat.api.AxIMAndroidAPI;
import com.apex.vchat.api.MessageNotifyCotroller;
import com.apex.vchat.bean.AgentAudioServerBean;
import com.google.gson.Gson;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频见证
 */
public class WskhSpjzFragment extends WskhBaseFragment {

	/**
	 * The library draws the remote agent's video here, but only after the connection-complete
	 * event. The switch button swaps its size with ll_video.
	 */
	@InjectView(R.id.remote_video)
	LinearLayout ll_remote_video;

	@InjectView(R.id.spjz_ts)
	TextView tvSpjdTs;

	@InjectView(R.id.spjd)
	TextView tvSpjd;

	@InjectView(R.id.qhsp_btn)
	Button btnQhsp;

	@InjectView(R.id.videostop_btn)
	Button btnstop_video;

	@InjectView(R.id.videostart_btn)
	Button btnstart_video;

	/**
	 * Local camera container. A stop that follows a failure, end or hide event also adds a
	 * placeholder image to it.
	 */
	@InjectView(R.id.video)
	LinearLayout ll_video;

	AndroidSecurity androidSecurity;

	/**
	 * Set by the background preparation callback and appended to the user-info URL that is sent to
	 * the agent.
	 */
	private String UUID;

	private WskhSpjzThread thread;

	/**
	 * Built in initSpjz. onViewCreated calls initSpjz before initVideoService, so the notify
	 * controller receives a non-null handler.
	 */
	private Handler handler_;

	/**
	 * Defaults that dataInitialize replaces with the server's spjzParams; keys missing from that
	 * object become "" or 0.
	 */
	private String videoIp = "203.0.113.10";
	private int videoPort = 5222;
	private String video_group = "openaccount_1@workgroup.example";
	private String video_cunstomer = "移动终端网上开户";
	private String video_fxckh_url = "";
	private String yyb = "";
	private String rate = "";

	private String videoServerName = "";
	private List<String> videoServerNames;

	/**
	 * When false, the next stop adds one placeholder image and sets this back to true.
	 */
	private boolean isAddVideo = true;

	private AxIMAndroidAPI aximApi = null;
	private MessageNotifyCotroller messageNotifyController;

	/**
	 * Computed once in onResume. For a 1080x1920 screen the small box is 270x201 (270/4=67,
	 * 67*3=201) and the big box is 1074x1286.
	 */
	private int bigSizeW;
	private int bigSizeH;
	private int smallSizeW;
	private int smallSizeH;

	/**
	 * Keeps later resumes from resetting the big/small arrangement the user chose with the switch
	 * button.
	 */
	boolean setSize = false;
	boolean getVideoList = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wskh_khlc_spjz_fragment, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		androidSecurity = AndroidSecurity.getInstance(mActivity);

		initSpjz();
		if(aximApi==null){
			initVideoService();
		}
	}
	
	private void initVideoService(){
		messageNotifyController = new MessageNotifyCotroller(handler_);
		aximApi = new AxIMAndroidAPI(mActivity.getApplicationContext());
		aximApi.RegisterMessageListener(messageNotifyController);
	}

	@Override
	public boolean validation() {
		// Passes only after a result event has filled both the room id and the agent id and the
		// agent marked the witness as passed.
		return !TextUtils.isEmpty(mActivity.khlcData.khsp) && !TextUtils.isEmpty(mActivity.khlcData.userid) && mActivity.khlcData.sptg;
	}

	@Override
	public boolean dataSave(final IHandler uiHandler, InterruptThread thread) {
		// Saves KHSP and JZR for this step. On success it stores them locally, advances the step
		// and, when certificates are enabled, checks or requests one; any failure is shown through
		// message 5 and returns false.
		JSONObject formJson = new JSONObject();
		boolean flag=true;
		try {
			// 客户视频见证信息
			formJson.put("KHSP", mActivity.khlcData.khsp);
			formJson.put("JZR", mActivity.khlcData.userid);
			if (Config.debug) {
				formJson.put("KHSP", "201404111023002");
				formJson.put("JZR", "00000288");
			}

			// Example: a reply of {"success":false,"note":"x"} sends "x" as message 5 and returns
			// false without touching certificates.
			JSONObject jo = WskhStepData.saveStepData(stepName, formJson, mActivity.khlcData.sjh);

			if (jo.optBoolean("success")) {
				JSONObject bzhcData = new JSONObject();
				bzhcData.put(stepName, formJson);
				mActivity.setStepData(bzhcData);

				// Posted to uiHandler so that updateCurrentStep runs on that handler's thread
				// rather than the caller's.
				uiHandler.post(new Runnable(){

					@Override
					public void run() {
						mActivity.updateCurrentStep();
					}

				});

				if (Config.IS_USE_CERT) {
					thread.updateProgress("查询证书...");
					JSONObject result = WskhZssqData.queryCert(mActivity.khlcData.sjh);
					// A reply without certJson requests a certificate, as a failed query does.
					if (result.optBoolean("success") && result.optJSONObject("certJson") != null) {
						JSONObject certJson = result.getJSONObject("certJson");
						// With Config.enbaleTwzs set, any existing certificate ends the step
						// without checking its status or the local copy.
						if (Config.enbaleTwzs) {
							return flag;
						}
						int STATUS = certJson.optInt("STATUS");
						// When no local certificate matches the serial, DN and SN are cleared so
						// later steps see no usable certificate.
						String id = androidSecurity.getCertId(certJson.optString("SN"));
						if (id != null) {
							mActivity.khlcData.DN = certJson.optString("DN");
							mActivity.khlcData.SN = certJson.optString("SN");
						} else {
							mActivity.khlcData.DN = null;
							mActivity.khlcData.SN = null;
						}

						// A renewal is requested for status 3 or 4 in every case, and for status 2
						// only when no local certificate matches. For example, status 2 with a
						// local id keeps the existing certificate.
						if (STATUS == 3 || STATUS == 4 || (id == null && STATUS == 2)) {
							thread.updateProgress("更新证书...");
							WskhZssqData.requestCert(mActivity.khlcData.sjh, mActivity.khlcData.userid, mActivity.khlcData.khsp);
						}
					} else {
						mActivity.khlcData.DN = null;
						mActivity.khlcData.SN = null;
						thread.updateProgress("申请证书...");
						// The ID and zssqLx returned for the new certificate are kept both in
						// Config and in the default SharedPreferences; commit writes
						// synchronously.
						JSONObject certResult = WskhZssqData.requestCert(mActivity.khlcData.sjh, mActivity.khlcData.userid, mActivity.khlcData.khsp);
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(InjectApplication
								.getApplication());
						sp.edit().putString("BDID", certResult.optString("ID")).commit();
						Config.bdid = certResult.optString("ID");
						Config.zssqLx = certResult.optString("zssqLx", "");
						sp.edit().putString("zssqLx", certResult.optString("zssqLx")).commit();
					}
				}
			} else {
				MsgBuilder.sendMsg(uiHandler, 5, jo.optString("note"));
				flag=false;
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			MsgBuilder.sendMsg(uiHandler, 5, e.getMessage());
			flag=false;
		}
		return flag;
	}
	

	@Override
	public void loadStepData(JSONObject stepData) {

	}

	@Override
	public void dataInitialize(JSONObject initData) {
		// initData must contain a spjzParams object, because the lines below dereference it
		// without a null check.
		JSONObject spjzParams = initData.optJSONObject("spjzParams");
		videoIp = spjzParams.optString("COWORK_CC_SERVER");
		videoPort = spjzParams.optInt("COWORK_CC_PORT");
		video_group = spjzParams.optString("COWORK_CC_WORKGROUP");
		video_cunstomer = spjzParams.optString("FXCKH_WSKH_ZDZH_UID");
		video_fxckh_url = spjzParams.optString("COWORK_CC_WSKH_URL");
		yyb = spjzParams.optString("YYB");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!setSize) {
			DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
			smallSizeW = dm.widthPixels / 4;
			// Dividing by 4 before multiplying by 3 keeps the small box at roughly 4:3, truncated
			// by integer division.
			smallSizeH = smallSizeW / 4 * 3;

			bigSizeW = dm.widthPixels - 6;
			bigSizeH = (int) (dm.heightPixels * 0.67);
			// The first layout shows the local camera large and the remote view small.
			changeVideo(bigSizeW, bigSizeH, smallSizeW, smallSizeH);
			setSize = true;
		}
	}

	private void initSpjz() {
		// Created without a Looper argument, so it binds to the UI thread that runs onViewCreated
		// and may update views directly.
		handler_ = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String msgText = null;
				JSONObject jsonObject = new JSONObject();
				// Wraps the library's payload as {"obj": payload}. The parsing branches serialise
				// this wrapper with Gson, read nameValuePairs.obj and cast it to String, so they
				// need the payload to be a JSON string.
				try {
					jsonObject.put("obj", msg.obj);
					msg.obj = jsonObject;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Failure branches call the stop listener, which resets the buttons and hint text;
				// msgText, if set, then overwrites the hint after the switch.
				switch (msg.what) {

				case 1002:
					// 登录失败
					LogUtils.d("登录失败4");
					msgText = "登录失败";
					isAddVideo = false;
					videoStopListener.onClick(null);
					break;

				case 1001:
					// 登录成功
					LogUtils.d("登录成功3");
					msgText = "登录成功";
					// Clears the result flag so that a later end event shows the server's message.
					isResult = false;
					break;

				case 1003:
				case 1005:
					LogUtils.d("当前无坐席7");
					msgText = "无见证人员等待视频,请稍后发起视频";
					isAddVideo = false;
					videoStopListener.onClick(null);
					break;
				case 1004:
					LogUtils.d("加入队列成功8");
					// waitNum comes from obj.otherMsg.waitNum; for example, 3 shows queue position
					// 3 and a wait of 3 minutes. A parse failure stops the call and returns before
					// any text update.
					int waitNum = 0;
					try {
			            Gson gson = new Gson();
			            String str = gson.toJson(msg.obj);
			            JSONObject jso = new JSONObject(str);
						String otherMsg = (String) jso
								.optJSONObject("nameValuePairs").get("obj");
						
						JSONObject otherObj = new JSONObject(otherMsg);
						JSONObject jsoOtherMsg = otherObj
								.optJSONObject("otherMsg");
			            waitNum= jsoOtherMsg.optInt("waitNum");
					} catch (JSONException e) {
						LogUtils.d("加入队列解析数据异常");
						e.printStackTrace();
						videoStopListener.onClick(null);
						return;
					}
					
					msgText = "您当前排在队列中第" + waitNum + "位，预计等待时间"+waitNum+"分钟以内，请稍侯，谢谢！";
					final String copyStr = String.copyValueOf(msgText.toCharArray());
					// Clears the stop flag and interrupts any earlier animation thread, whose
					// sleep then throws and ends it, so repeated queue events leave one animation
					// running.
					stopTip = false;
					if(tipUpdateThread!=null&&tipUpdateThread.isAlive()){
						tipUpdateThread.interrupt();
					}
					
					// 每秒在排队提示后轮换显示省略号
					tipUpdateThread = new Thread(new Runnable(){
						int i = 0;
						String[] tips = new String[]{".","..","..."};
						@Override
						public void run() {
							String tip = copyStr;
							try {
								// stopTip is checked after each one-second sleep and again on the
								// UI thread, so a stop set between the two checks still blocks the
								// update. i cycles 0, 1, 2, showing ".", "..", "..." after the
								// queue text.
								while(true){
									Thread.sleep(1000);
									LogUtils.d("视频提示循环...."+tip);
									if(stopTip){
										return;
									}
									mActivity.runOnUiThread(new Runnable(){
										@Override
										public void run() {
											if(!stopTip){
												tvSpjd.setText(copyStr + tips[i%3]);
											}
										}
									});
									i = i + 1;
									i = i % 3;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}});
					tipUpdateThread.start();
					break;
				case 1006:
					stopTip = true;
					// 已接通
					isAddVideo = false;
					try {
			            Gson gson = new Gson();
			            String str = gson.toJson(msg.obj);
			            JSONObject jso = new JSONObject(str);
						String otherMsg = (String) jso
								.optJSONObject("nameValuePairs").get("obj");
						JSONObject otherObj = new JSONObject(otherMsg);
						JSONObject jsoOtherMsg = otherObj
								.optJSONObject("otherMsg");
		                String agentId= jsoOtherMsg.optString("agentId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					LogUtils.d("视频见证服务开始9" + msg.obj.toString());
					msgText = "视频接通成功,请不要随意挂断或切换其他界面";
					break;
				case 1010:
					LogUtils.d("视频连接完成10" + msg.obj.toString());
					stopTip = true;
					// The remote surface is attached only once this event reports the connection
					// complete.
					aximApi.setLlRemoteSurface(ll_remote_video);
					break;
				case 1007:
					LogUtils.d("视频见证结束5");
					videoStopListener.onClick(null);
					// If a result event was handled first, isResult is true and no extra message
					// appears; otherwise the server's message field is shown through message 5.
					if(msg.obj!=null&&!isResult){
						LogUtils.d(msg.obj.toString());
						try {
							JSONObject object = new JSONObject(new Gson().toJson(msg.obj));
							String otherMsg = (String) object.optJSONObject("nameValuePairs").get("obj");
							JSONObject otherObj = new JSONObject(otherMsg);
							LogUtils.d(otherObj.toString());
							MsgBuilder.sendMsg(mActivity, 5, otherObj.optString("message"));
						} catch (JSONException e) {
							e.printStackTrace();
							MsgBuilder.sendMsg(mActivity, 5, "解析视频数据失败");
						}
					}
					isResult = false;
					break;
				case 1008:
					isResult = true;
					try {
						JSONObject jso = new JSONObject(new Gson().toJson(msg.obj));
						LogUtils.d("====="+jso.toString());
						String otherMsg = (String) jso.optJSONObject("nameValuePairs").get("obj");
						JSONObject otherObj = new JSONObject(otherMsg);
						JSONObject jsoOtherMsg = otherObj.optJSONObject("otherMsg");
			            String agentId= jsoOtherMsg.optString("agentId");
						String fxckh = jsoOtherMsg.optString("roomId");
						String reason=jsoOtherMsg.optString("reason");
						// roomId becomes khsp, agentId becomes userid and pass becomes sptg;
						// validation and dataSave read these fields.
						mActivity.khlcData.khsp = fxckh;
						mActivity.khlcData.userid = agentId;
						mActivity.khlcData.sptg = jsoOtherMsg.optBoolean("pass");
						if(mActivity.khlcData.sptg){
						}
						LogUtils.d("视频见证结果:"+mActivity.khlcData.sptg);
						if(mActivity.khlcData.sptg){
							mActivity.nextStep(null);
						}else{
							MsgBuilder.sendMsg(mActivity, 5,"视频见证未通过[原因:"+reason+"]");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						MsgBuilder.sendMsg(mActivity, 5, "视频见证解析返回数据异常");
					}
					// The call is stopped whether or not the witness passed. With sptg true, the
					// stop's call to videoStartStatus turns the start button into a next-step
					// button.
					videoStopListener.onClick(null);
					break;
				case 1012:
					// 已搜索到坐席
					LogUtils.d("视频服务器搜索成功,等待接通视频11");
					// Shows the in-call buttons, then launches the background preparation that
					// ends in StartAgent.
					videoStopStatus();
					startAgent();
					msgText = "视频服务器搜索成功,等待接通视频";
					break;
				case 1015:
					LogUtils.d("连接关闭2");
					isAddVideo = false;
					videoStopListener.onClick(null);
					break;
				case 1016:
					LogUtils.d("请求终止视频1");
					isAddVideo = false;
					videoStopListener.onClick(null);
					break;
				default:
					break;
				}

				LogUtils.d("开始显示消息");
				if (msgText != null) {
					LogUtils.d("消息内容：" + msgText);
					tvSpjd.setText(msgText);
				}
				LogUtils.d("结束显示消息");
			}
		};
		btnQhsp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Decides by the measured width from the last layout pass: a local box at the
				// small width grows to the big size, otherwise it shrinks.
				if (ll_video.getMeasuredWidth() == smallSizeW) {
					changeVideo(bigSizeW, bigSizeH, smallSizeW, smallSizeH);
				} else {
					changeVideo(smallSizeW, smallSizeH, bigSizeW, bigSizeH);
				}
			}
		});

		btnstart_video.setOnClickListener(videoStartListener);
		btnstop_video.setOnClickListener(videoStopListener);

		videoStartStatus();
	}

	private void changeVideo(int ll_video_w, int ll_video_h, int ll_remote_video_w, int ll_remote_video_h) {
		// Both casts need the two views' parents to be FrameLayouts.
		FrameLayout.LayoutParams ll_video_param = (FrameLayout.LayoutParams) ll_video.getLayoutParams();
		FrameLayout.LayoutParams ll_remote_video_param = (FrameLayout.LayoutParams) ll_remote_video
				.getLayoutParams();

		ll_video_param.width = ll_video_w;
		ll_video_param.height = ll_video_h;

		ll_remote_video_param.width = ll_remote_video_w;
		ll_remote_video_param.height = ll_remote_video_h;
		ll_video.setLayoutParams(ll_video_param);
		ll_remote_video.setLayoutParams(ll_remote_video_param);
	}

	private OnClickListener videoStartListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (checkNetworkType()) {
				// With Config.debug set, the call is skipped and the flow moves straight to the
				// next step.
				if(Config.debug){
					mActivity.nextStep(null);
				}else{
					if(aximApi!=null){
						// From the second start on, the controller is registered again before
						// servers are requested.
						if(startTime>=1){
							aximApi.RegisterMessageListener(messageNotifyController);
						}
						// The server-found event that this request leads to is what triggers
						// startAgent in the handler.
						aximApi.RequestAgentAudioServerList(videoIp, videoPort, "androidagent");
						aximApi.SetCamera(AxIMAndroidAPI.SelectCamera.front);
						aximApi.setLlLocalSurface(ll_video);
						tvSpjd.setText("视频搜索中...");
						startTime=startTime+1;
						videoStopStatus();
					}else{
						// Builds the API and retries once; the retry takes the non-null branch.
						initVideoService();
						videoStartListener.onClick(null);
					}
				}
			}
		}
	};
	
	/**
	 * Counts starts; it is used only to decide whether to register the controller again.
	 */
	private int startTime=0;
	private OnClickListener videoStopListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Teardown runs in this order: stop the animation, reset the buttons, stop the agent,
			// interrupt the background task, then add the placeholder if one is needed. It accepts
			// a null view and also runs when no API or task exists.
			stopTip = true;
			videoStartStatus();

			if (aximApi != null) {
				LogUtils.d("执行关闭==StopAgent");
				aximApi.StopAgent();
				LogUtils.d("执行关闭==StopAgent完成");
			}

			if (thread != null) {
				thread.interrupt();
			}

			if (!isAddVideo) {
				ImageView imgPlaceholder = new ImageView(mActivity);
				imgPlaceholder.setImageResource(R.drawable.icon_video_default);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				lp.gravity = Gravity.CENTER;
				imgPlaceholder.setScaleType(ScaleType.CENTER_INSIDE);
				ll_video.addView(imgPlaceholder, lp);
				isAddVideo = true;
			}
		}
	};

	private void videoStartStatus() {
		// Config.setSpjzBtg forces the retry screen even after a pass. Otherwise the start button
		// is relabelled and rewired to nextStep, replacing videoStartListener on that button, and
		// the stop and switch buttons are hidden.
		if (mActivity.khlcData.sptg && !Config.setSpjzBtg) {
			//已通过
			tvSpjd.setText("视频见证已通过,请点击下一步");
			btnstart_video.setText(R.string.txt_next);
			btnstart_video.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.nextStep(null);
				}
			});
			btnstart_video.setVisibility(View.VISIBLE);
			btnstop_video.setVisibility(View.GONE);
			btnQhsp.setVisibility(View.GONE);

		} else {
			tvSpjd.setText("请点击发起视频");
			btnstart_video.setVisibility(View.VISIBLE);
			btnstop_video.setVisibility(View.GONE);
		}
		tvSpjdTs.setVisibility(View.GONE);
	}

	/**
	 * Hides the start button and shows the hint and the stop button while a call is being set up
	 * or running.
	 */
	private void videoStopStatus() {
		btnstart_video.setVisibility(View.GONE);
		btnstop_video.setVisibility(View.VISIBLE);
		tvSpjdTs.setVisibility(View.VISIBLE);
	}

	@Override
	public void showed() {

	}

	@Override
	public void hided() {
		super.hided();
		stopTip = true;
		// Clearing isAddVideo makes every hide add a placeholder image to the local view.
		isAddVideo = false;
		videoStopListener.onClick(null);
	}

	@Override
	public void onStop() {
		super.onStop();
		stopTip = true;
		videoStopListener.onClick(null);
		videoStartStatus();
	}

	Thread tipUpdateThread = null;
	volatile boolean stopTip = false;
	private boolean isResult=false;//true处理成功点击确定才不提示

	private void startAgent(){
		// A new task is created on each server-found event, and the stop listener interrupts only
		// the most recent one.
		thread = new WskhSpjzThread(mActivity);
		thread.setShowProgress(true);
		thread.execute("startVideo", new Object[] { mActivity.khlcData, new VideoAction() {

			@Override
			public void afterVideoPrepared(String uuid) {
				UUID = uuid;

				if (videoServerNames != null && videoServerNames.size() > 0) {
					videoServerName = videoServerNames.get(new Random().nextInt(videoServerNames.size()));
				}
				LogUtils.d("视频见证地址:" + videoIp + ":" + videoPort);
				LogUtils.d("视频见证分组:" + video_group);
				LogUtils.d("视频见证营业部:" + yyb);
				LogUtils.d("视频见证客户姓名:" + mActivity.khlcData.khxm);
				LogUtils.d("视频见证客户经理:" + video_cunstomer);
				LogUtils.d("视频见证非现场开户地址:" + video_fxckh_url);
				LogUtils.d("视频见证媒体服务器:" + videoServerName);

				// Unless Config.isUseReceiver is set, audio goes to the speaker at maximum music
				// volume.
				if (!Config.isUseReceiver) {// 使用扬声器
					LogUtils.d("打开扬声器");
					OpenSpeaker();
				}

				// The configured base URL plus the user-info path and this call's uuid, so the
				// agent side can look up the customer.
				String url = video_fxckh_url + "/wskh/mobile/cowork/getUserInfoByUUID?uuid=" + UUID;
				// 客户信息参数
				String param = "<param>" + "<external-video-proxy>vchat</external-video-proxy>"
						+ "<videorecord>0</videorecord>" + "<url>%s</url>" + "<khfs>%s</khfs>"
						+ "<khfsmc>%s</khfsmc>" + "<mobileNo>%s</mobileNo>" + "<khzjbh>%s</khzjbh>"
						+ "<khxm>%s</khxm>" + "</param>";
				// Fills the six placeholders in order: url, khfs "3", khfsmc, the phone number
				// sjh, the ID number zjbh and the name khxm.
				param = String.format(param, url, "3", "视频见证", mActivity.khlcData.sjh, mActivity.khlcData.zjbh,
						mActivity.khlcData.khxm);
				LogUtils.d("视频见证客户信息参数:" + param);
				// Fallback domain used when the library returns no servers. nextInt(n) gives 0 to
				// n-1, so any listed server can be chosen.
				String serverDomain = "ams-1.example";
				List<AgentAudioServerBean> list = aximApi.GetAgentaudioserverList();
				if (list != null && list.size() > 0) {
		            int listlength = list.size();// 取得集合的大小
		            Random ran = new Random();
		            int i = ran.nextInt(listlength);//生成0到length-1的数
		            i = (i == listlength)?i-1:i;
					serverDomain = list.get(i).getDomain();
					LogUtils.d("=============" + serverDomain);
				}
				aximApi.StartAgent(yyb, mActivity.khlcData.khxm,
						param, video_group, serverDomain,
						ll_video);
				videoStopStatus();
			}

		} });
	}

	/**
	 * Turns the speakerphone on and raises the music stream to its maximum; FLAG_SHOW_UI shows the
	 * system volume panel.
	 */
	public void OpenSpeaker() {
		AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(true);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				AudioManager.FLAG_SHOW_UI);
	}
	
	/**
	 * 检测当前网络是否可以发起视频
	 * @return 3G以上或wifi网络时为true
	 */
	private boolean checkNetworkType(){
		boolean canGoNext = false;
		LogUtils.d("开始检测网络");
		int networkType = NetworkUtil.getNetWorkType(mActivity);
		// Types 0, 1 and 2 block the call and show a tip; every other value allows it.
		switch (networkType) {
		case 0:
			LogUtils.d("您当前无网络");
			MsgBuilder.sendMsg(mActivity, 5, mActivity.getResources().getString(R.string.tip_not_network));
			break;
		case 1:
		case 2:
			LogUtils.d("您当前2G网络");
			MsgBuilder.sendMsg(mActivity, 5, mActivity.getResources().getString(R.string.tip_2g_network));
			break;
		default:
			LogUtils.d("您当前3G以上或wifi网络");
			canGoNext = true;
			break;
		}
		LogUtils.d("检测结果：" + canGoNext);
		return canGoNext;
	}
}
