/*
 * Runs the video-witness step of an account-opening flow: the user starts a call with a remote
 * witness agent through the AxIMAndroidAPI SDK, and the fragment reacts to the SDK's status
 * messages. A start click checks the network and asks the SDK for the agent audio server list. The
 * SDK reports back through handler_ via MessageNotifyCotroller. Code 1012 runs GdzkSpjzThread,
 * whose callback calls StartAgent. Queue, connect and result codes then update the progress text,
 * and a passing result stores the room and agent ids and moves to the next step. dataSave later
 * persists those ids. videoStopListener is the single teardown path used by stop clicks, failures,
 * hiding and onStop.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.ui;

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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import cn.com.selmelin.android.wskh.module.zkkhlc.GdzkBaseFragment;
import cn.com.selmelin.android.wskh.module.zkkhlc.data.GdzkStepData;
import cn.com.selmelin.android.wskh.module.zkkhlc.data.GdzkZsglData;
import cn.com.selmelin.android.wskh.module.zkkhlc.process.GdzkSpjzThread;

import com.apex.vchat.api.AxIMAndroidAPI;
import com.apex.vchat.api.MessageNotifyCotroller;
import com.apex.vchat.bean.AgentAudioServerBean;
import com.google.gson.Gson;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频见证FRAGMENT
 */
public class GdzkSpjzFragment extends GdzkBaseFragment {

	@InjectView(R.id.spjz_ts)
	TextView tvSpjdTs;
	@InjectView(R.id.spjd)
	TextView tvSpjd;

	@InjectView(R.id.qhsp_btn)
	Button btnQhsp;

	private String videoIp = "203.0.113.10"; 
	private int videoPort = 5222;
	private String video_group ="openaccount_1@workgroup.example";
	private String video_cunstomer="移动终端网上开户";
	private String video_fxckh_url = "";
	private String yyb = "";
	private String rate = "";
	private String videoServerName = "";
	private String khxm;
	private String zjbh;
	private List<String> videoServerNames;
	/**
	 * When false, the next teardown adds a placeholder image to ll_video and flips this back to
	 * true, so one failure adds only one placeholder.
	 */
	private boolean isAddVideo = true;
	private String UUID;//视频返回的数据
	private String khfsCode;//开户方式
	private String khfsName;//开户方式名称
	
	private Handler handler_;
	
	private AxIMAndroidAPI aximApi = null;// 云视讯客户端接口
	private MessageNotifyCotroller mnc;
	
	private int bigSizeW;
	private int bigSizeH;
	private int smallSizeW;
	private int smallSizeH;
	AndroidSecurity androidSecurity;
	/**
	 * Guards onResume so the video boxes are sized only on the first resume.
	 */
	boolean setSize = false; 
		
	Thread tipUpdateThread = null;
	/**
	 * Volatile because the ellipsis thread reads it off the UI thread; setting it true ends that
	 * thread's loop within about one second.
	 */
	volatile boolean stopTip = false;
	/**
	 * Counts start clicks; from the second click on, the message listener is registered again
	 * before a new search.
	 */
	private int startTime = 0;
	/**
	 * Set by the result message 1008 so the following end message 1007 does not show an error over
	 * a result already handled; 1007 resets it.
	 */
	private boolean isResult = false; 
	
	@Override
	public boolean validation() {
		// The step counts as done only after message 1008 has filled the room id and agent id and
		// reported a pass.
		return !TextUtils.isEmpty(mActivity.gdzklcData.khsp) && !TextUtils.isEmpty(mActivity.gdzklcData.userid) && mActivity.gdzklcData.sptg;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wskh_khlc_spjz_fragment, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        androidSecurity = AndroidSecurity.getInstance(mActivity);
        // initSpjz must run before initVideoService, because it creates handler_, which
        // MessageNotifyCotroller receives; in the other order the controller would get null.
        initSpjz();
        if(aximApi==null){
        	initVideoService();
        }
    }
    
    private void initVideoService(){
    	mnc=new MessageNotifyCotroller(handler_);
        aximApi = new AxIMAndroidAPI(mActivity.getApplicationContext());
        aximApi.RegisterMessageListener(mnc);
    }

	@Override
	public boolean dataSave(final IHandler uiHandler, InterruptThread thread) {
		JSONObject formJson = new JSONObject();
		try {
			formJson.put("KHSP", mActivity.gdzklcData.khsp);
			formJson.put("JZR", mActivity.gdzklcData.userid);
			if (Config.debug) {
				formJson.put("KHSP", "201404111023002");
				formJson.put("JZR", "00000288");
			}
			JSONObject jo = GdzkStepData.saveStepData(this.stepName, formJson, Config.gdzkKhh);
			if (jo.optBoolean("success")) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						mActivity.updateCurrentStep();
					}
				});
				if (Config.IS_USE_CERT) {//使用证书时申请证书
					mActivity.gdzklcData.DN=null;
					mActivity.gdzklcData.SN=null;
					thread.updateProgress("申请证书...");
					jo = GdzkZsglData.requestCert(Config.gdzkKhh, mActivity.gdzklcData.userid, mActivity.gdzklcData.khsp);
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(InjectApplication.getApplication());
					sp.edit().putString("BDID", jo.optString("ID")).commit();
					Config.bdid = jo.optString("ID");				
					Config.zssqLx = jo.optString("zssqLx", "");
					sp.edit().putString("zssqLx", jo.optString("zssqLx")).commit();
				}
				return true;
			} else {
				MsgBuilder.sendMsg(uiHandler, 5, jo.optString("note"));
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			MsgBuilder.sendMsg(uiHandler, 5, e.getMessage());
		}
		return false;
	}

	@Override
	public void dataInitialize(JSONObject initData) {
		// initData must carry a spjzParams object, because optJSONObject returns null when it is
		// absent and the next line reads from it. A missing port becomes 0, and a missing
		// account-method code and name fall back to "3" and 网上开户.
		JSONObject spjzParams = initData.optJSONObject("spjzParams");
		videoIp = spjzParams.optString("COWORK_CC_SERVER");
		videoPort = spjzParams.optInt("COWORK_CC_PORT");
		video_group =spjzParams.optString("COWORK_CC_WORKGROUP");
		video_cunstomer=spjzParams.optString("FXCKH_WSKH_ZDZH_UID");
		video_fxckh_url = spjzParams.optString("COWORK_CC_WSKH_URL");
		yyb = spjzParams.optString("YYB");
		khfsCode = spjzParams.optString("DICT_KHFS_ZZKH", "3");
		String wskhKh = spjzParams.optString("KHFS_NAME_ZZKH", "网上开户");
		khxm = initData.optString("KHXM");
		zjbh = initData.optString("ZJBH");
		khfsName  = wskhKh;
	}

	@Override
	public void loadStepData(JSONObject stepData) {
	}
	

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Example on a 1080x1920 screen: small box 270 wide and 270/4*3 = 201 high (integer
		// division), big box 1074 by 1286; the local video starts big and the remote video small.
		if(!setSize){
			DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
			smallSizeW = dm.widthPixels/4;
			smallSizeH = smallSizeW/4*3;
			bigSizeW = dm.widthPixels-6;
			bigSizeH = (int)(dm.heightPixels*0.67);
			changeVideo(bigSizeW, bigSizeH, smallSizeW, smallSizeH);
			setSize = true;
		}
	}
	
	private void initSpjz() {
		
		handler_=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				String msgText=null;
				// Wraps the SDK's payload in a JSONObject under "obj" so the cases below can read
				// it back by serializing with Gson.
				JSONObject jsonObject=new JSONObject();
				try {
					jsonObject.put("obj", msg.obj);
					msg.obj=jsonObject;
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
					switch (msg.what) {
					case 1001: // 登录成功
						LogUtils.d("登录成功3");
						msgText="登录成功";
						isResult=false;
						break;
					case 1002: // 登录失败
						LogUtils.d("登录失败4");
						msgText="登录失败";
						isAddVideo = false;
						videoStopListener.onClick(null);
						break;
					case 1003: // 无空闲坐席
					case 1005:
						LogUtils.d("当前无坐席7");
						msgText="无见证人员等待视频,请稍后发起视频";
						isAddVideo = false;
						videoStopListener.onClick(null);
						break;
						
					case 1004: // 加入队列成功
						
						LogUtils.d("加入队列成功8");
						String s;
						try {
							// Gson serializes Android's JSONObject through its internal
							// nameValuePairs map, so the payload is read back from there; it must
							// be a JSON string holding otherMsg.waitNum, and only JSONException is
							// caught.
							String objstr = new Gson().toJson(msg.obj);  
							JSONObject object = new JSONObject(objstr);
							
							String otherMsg  = (String)object.optJSONObject("nameValuePairs").get("obj");
							JSONObject otherObj = new JSONObject(otherMsg);
							
							JSONObject otherMsgObj =  otherObj.optJSONObject("otherMsg");
							
							s = String.valueOf(otherMsgObj.optInt("waitNum"));
							
						} catch (JSONException e) {
							e.printStackTrace();
							LogUtils.d("加入队列解析数据异常");
							videoStopListener.onClick(null);
							return;
						}
						Integer num = Integer.valueOf(s);
						// Example: waitNum 3 gives position 3 and an estimated wait of 3 minutes.
						msgText = "您当前排在队列中第"+num+"位，预计等待时间"+num+"分钟以内，请稍侯，谢谢！";
						final String copyStr=String.copyValueOf(msgText.toCharArray());
						stopTip =false;
						// Interrupts an older ellipsis thread so that two threads never write the
						// progress text at once.
						if(tipUpdateThread != null && tipUpdateThread.isAlive())
							tipUpdateThread.interrupt();
						// 每秒刷新一次排队提示后的省略号
						tipUpdateThread = new Thread(new Runnable() {
							int i = 0;
							String []tips = {".","..","..."};
							@Override
							public void run() {
								String tip = copyStr;
								try {
									while (true) {
										Thread.sleep(1000);
										LogUtils.d("视频提示循环...."+tip);
										if(stopTip)
											return;
										mActivity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												if(!stopTip)
													tvSpjd.setText(copyStr+tips[i%3]);
											}
										});
										// Steps the suffix index 0, 1, 2, 0, so the text cycles
										// through one, two and three dots.
										i=++i%3;
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
							}
						});
						tipUpdateThread.start();
						break;
					case 1012: // 服务器搜索成功							
						LogUtils.d("视频服务器搜索成功,等待接通视频11");
						msgText="视频服务器搜索成功,等待接通视频";
						// The server search succeeded, so the stop button is shown and the agent
						// session is started through startAgent.
						videoStopStatus();
						startAgent();
						break;
	
					case 1006: // 视频见证服务开始
							stopTip = true;
							isAddVideo = false;
							try {
								String objstr = new Gson().toJson(msg.obj);  
								JSONObject object = new JSONObject(objstr);
								
								String otherMsg  = (String)object.optJSONObject("nameValuePairs").get("obj");
								JSONObject otherObj = new JSONObject(otherMsg);
								
								JSONObject otherMsgObj = otherObj.optJSONObject("otherMsg");
								String agentId  =  otherMsgObj.optString("agentId");
								
							} catch (JSONException e) {
								e.printStackTrace();
							}			
							LogUtils.d("视频见证服务开始9"+msg.obj.toString());
						msgText="视频接通成功,请不要随意挂断或切换其他界面";
						break;
						
	
					case 1007: // 视频见证服务结束
						LogUtils.d("视频见证结束5");
						videoStopListener.onClick(null);
						
						
						// Shows the SDK's message field only when the session ended without a
						// result message 1008 before it.
						if (null!=msg.obj && isResult == false) {
							
							LogUtils.d(msg.obj.toString());
							//显示具体错误信息
							try {
								JSONObject msgObject = new JSONObject(new Gson().toJson(msg.obj)); 
								String otherMsg  = (String)msgObject.optJSONObject("nameValuePairs").get("obj");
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
						
	
					case 1008: // 视频见证结果
						
						isResult = true;
						
						// otherMsg中含pass、agentId、roomId、reason
						try {							
							JSONObject object = new JSONObject(new Gson().toJson(msg.obj)); 
							LogUtils.d("====="+object.toString());
							
							String otherMsg  = (String)object.optJSONObject("nameValuePairs").get("obj");
							JSONObject otherObj = new JSONObject(otherMsg);
							
							JSONObject otherObjMsg = otherObj.optJSONObject("otherMsg");
							
							String jzrid = otherObjMsg.optString("agentId");
							String roomid = otherObjMsg.optString("roomId");
							String reason = otherObjMsg.optString("reason");
							
							// Stores the room id and agent id that validation and dataSave depend
							// on; the pass flag decides between moving on and showing the reason.
							mActivity.gdzklcData.khsp = roomid;
							mActivity.gdzklcData.userid = jzrid;
							mActivity.gdzklcData.sptg = otherObjMsg.optBoolean("pass");
							
							if (mActivity.gdzklcData.sptg) {
								
							} else {
								
							}
							LogUtils.d("视频见证结果:" + mActivity.gdzklcData.sptg);
							if (mActivity.gdzklcData.sptg) {
								mActivity.nextStep(null);
							} else {
								MsgBuilder.sendMsg(mActivity, 5, "视频见证未通过[原因:"+reason+"]");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							MsgBuilder.sendMsg(mActivity, 5, "视频见证解析返回数据异常");
						}
						videoStopListener.onClick(null);
						break;
	
					case 1010: // 视频连接完成
					    LogUtils.d("视频连接完成10"+msg.obj.toString());
					    stopTip = true;
					    // Attaches the remote view only once the connection is reported complete;
					    // this also stops the queue ellipsis.
					    aximApi.setLlRemoteSurface(ll_remote_video);
					    break;
						
					
					case 1016: // 请求终止视频
						LogUtils.d("请求终止视频1");
						isAddVideo = false;
						videoStopListener.onClick(null);
						break;
					case 1015: // 连接关闭
						LogUtils.d("连接关闭2");
						isAddVideo = false;
						videoStopListener.onClick(null);
						break;
					default:
						break;
					}
				LogUtils.d("开始显示消息");
	
				if(msgText!=null){
					LogUtils.d("消息内容："+msgText);
					tvSpjd.setText(msgText);
				}
				LogUtils.d("结束显示消息");
				
			}
		};
		btnQhsp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Swaps the sizes of the two boxes: if the local view is small it becomes big and
				// the remote view small, otherwise the reverse.
				if(ll_video.getMeasuredWidth()==smallSizeW){
					changeVideo(bigSizeW, bigSizeH, smallSizeW, smallSizeH);
				}else{
					changeVideo(smallSizeW, smallSizeH, bigSizeW, bigSizeH);
				}
			}
		});
		btnstart_video.setOnClickListener(videoStartListener);
		btnstop_video.setOnClickListener(videoStopListener);
		videoStartStatus();
	}
	
	@InjectView(R.id.videostart_btn)
	Button btnstart_video;

	@InjectView(R.id.videostop_btn)
	Button btnstop_video;
	
	@InjectView(R.id.video)
	LinearLayout ll_video;
	
	@InjectView(R.id.remote_video)
	LinearLayout ll_remote_video;
	
	private void changeVideo(int ll_video_w, int ll_video_h, int ll_remote_video_w,int ll_remote_video_h){
		FrameLayout.LayoutParams ll_video_param = (FrameLayout.LayoutParams)ll_video.getLayoutParams();
		FrameLayout.LayoutParams ll_remote_video_param = (FrameLayout.LayoutParams)ll_remote_video.getLayoutParams();
		ll_video_param.width=ll_video_w;
		ll_video_param.height=ll_video_h;
		ll_remote_video_param.width=ll_remote_video_w;
		ll_remote_video_param.height=ll_remote_video_h;
		ll_video.setLayoutParams(ll_video_param);
		ll_remote_video.setLayoutParams(ll_remote_video_param);
	}
		
	private void videoStartStatus(){
		// After a pass, unless Config.setSpjzBtg is set, the start button is turned into a next
		// button by replacing its listener, so videoStartListener is no longer attached to it.
		if (mActivity.gdzklcData.sptg && !Config.setSpjzBtg) {
			tvSpjd.setText("视频见证已通过,请点击下一步");
			btnstart_video.setText(R.string.txt_next);
			btnstart_video.setOnClickListener(new View.OnClickListener() {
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

	private void videoStopStatus(){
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
		stopTip=true;
		isAddVideo = false;
		videoStopListener.onClick(null);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	stopTip=true;
		videoStopListener.onClick(null);
		videoStartStatus();
    }
	
	private GdzkSpjzThread thread;
	
	private void startAgent(){
		// Starts the "startVideo" action for the account number; afterVideoPrepared receives the
		// session uuid and then opens the agent call.
		thread=new GdzkSpjzThread(mActivity);
		thread.setShowProgress(true);
		thread.execute("startVideo", new Object[]{Config.gdzkKhh,new GdzkSpjzThread.VideoAction() {
			@Override
			public void afterVideoPrepared(String uuid) {
				GdzkSpjzFragment.this.UUID=uuid;
				//随机选择媒体服务器
				if(videoServerNames!=null&&videoServerNames.size()>0){
					videoServerName = videoServerNames.get(new Random().nextInt(videoServerNames.size()));
				}
				LogUtils.d("视频见证地址:"+videoIp+":"+videoPort);
				LogUtils.d("视频见证分组:"+video_group);
				LogUtils.d("视频见证营业部:"+yyb);
				LogUtils.d("视频见证客户姓名:"+mActivity.gdzklcData.khxm);
				LogUtils.d("视频见证客户经理:"+video_cunstomer);
				LogUtils.d("视频见证非现场开户地址:"+video_fxckh_url);
				LogUtils.d("视频见证媒体服务器:"+videoServerName);
				
				if(!Config.isUseReceiver){//when not use receiver
					LogUtils.d("打开扬声器");
					OpenSpeaker();
				}					
			
				// The user-info URL embeds the uuid, and the format arguments fill url, khfsCode,
				// khfsName, the account number, zjbh and khxm in that order.
				String url = video_fxckh_url+"/eckh/mobile/cowork/getUserInfoByUUID"+"?khzd="+"5"+"&coworkuuid="+UUID;
				String param = "<param><external-video-proxy>vchat</external-video-proxy><videorecord>0</videorecord><url>%s</url><khfs>%s</khfs><khfsmc>%s</khfsmc><mobileNo>%s</mobileNo><khzjbh>%s</khzjbh><khxm>%s</khxm></param>";
				param = String.format(param,url, khfsCode,khfsName,Config.gdzkKhh,zjbh,khxm);
				LogUtils.d("视频见证客户信息参数:"+param);
				
				String serverDomain="ams-1.example";
				List<AgentAudioServerBean> servers = aximApi.GetAgentaudioserverList();
				// Picks a random agent audio server from the list requested at start; if the list
				// is null or empty the default domain is kept.
				if(servers != null && servers.size()>0 ){
					int serverSize = servers.size();
					Random random = new Random();
					int serverIndex = random.nextInt(serverSize);
					if(serverIndex==serverSize){
						serverIndex = serverSize-1;
					}
					serverDomain = servers.get(serverIndex).getDomain();
					LogUtils.d("============="+serverDomain);
				}
				
				// Starts the agent session with the branch, customer name, parameter XML and work
				// group, drawing local video into ll_video.
				aximApi.StartAgent(yyb, khxm, param, video_group, serverDomain, ll_video);
				videoStopStatus();
			}
		}});
	}
	

	private View.OnClickListener videoStartListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			if(checkNetworkType()){
				if (Config.debug) {
					mActivity.nextStep(null);
				} else {
					if(aximApi!=null){ 
						// The first start uses the listener registered in initVideoService; later
						// starts register it again after earlier sessions were stopped.
						if(startTime>=1)//再次发起时重新注册监听器	
							aximApi.RegisterMessageListener(mnc);
						
						// Only requests the server list; the search result comes back as message
						// 1012, which continues in startAgent.
						aximApi.RequestAgentAudioServerList(videoIp,videoPort,"androidagent");
						aximApi.SetCamera(AxIMAndroidAPI.SelectCamera.front);
						aximApi.setLlLocalSurface(ll_video);
						tvSpjd.setText("视频搜索中...");
						startTime++;		
						videoStopStatus();
					}else{
						// Creates the SDK client and calls this listener again; on that second
						// call aximApi is set, so it recurses only once.
						initVideoService();
						videoStartListener.onClick(null);
					}
				}
			}
		}
	};
	private View.OnClickListener videoStopListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Stops the ellipsis, resets the buttons, stops the SDK session and interrupts the
			// start thread; it must tolerate a null view because it is mostly called with null.
			stopTip = true;
			videoStartStatus();	
			if(aximApi!=null){ 
				LogUtils.d("执行关闭==StopAgent");
				aximApi.StopAgent();
				LogUtils.d("执行关闭==StopAgent完成");
			}
			if(thread!=null)
				thread.interrupt();
			
			// isAddVideo is false only after a failure, termination, hide or start-message path,
			// so onStop alone does not add a placeholder.
			if(isAddVideo==false){
				ImageView imgPlaceholder = new ImageView(mActivity);
				imgPlaceholder.setImageResource(R.drawable.icon_video_default);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
				lp.gravity = Gravity.CENTER;
				imgPlaceholder.setScaleType(ImageView.ScaleType.CENTER_INSIDE );
				ll_video.addView(imgPlaceholder, lp);
				
				isAddVideo = true;
			}
			
			
		}
		
	};
	
	/*
	 * 视屏时打开扬声器
	 */
	public void OpenSpeaker(){
	    	// Used when the receiver earpiece is not configured: turns the speakerphone on and
	    	// sets the music stream to its maximum volume while showing the volume UI.
	    	AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(true);//打开扬声器
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),AudioManager.FLAG_SHOW_UI);//把声音设定成Max 
	}
	
	/**
	 * 网络检测
	 * @return true:网络可用于视频 false:无网络或2G网络
	 */
	private boolean checkNetworkType(){
		LogUtils.d("开始检测网络");
		boolean canGoNext=false;
		int networkType = NetworkUtil.getNetWorkType(mActivity);
		// Types 0, 1 and 2 block the video with a message; any other type returns true.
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
			canGoNext=true;
			break;
		}
		LogUtils.d("检测结果："+canGoNext);
		return canGoNext;
	}
	
}
