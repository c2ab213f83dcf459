// Stand-in for the video-witness SDK class com.apex.vchat.api.AxIMAndroidAPI: a plain stand-in for
// the remote video-witness service. No video is carried; a small local witness plays the service's
// part and sends the app's handler the messages a witness call produces.
package com.apex.vchat.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apex.vchat.bean.AgentAudioServerBean;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Messages go to the registered MessageNotifyCotroller's handler, each msg.obj a JSON text
 * {"message": text[, "otherMsg": {...}]}, from the stand-in's own thread with short pauses:
 * <ul>
 * <li>RequestAgentAudioServerList: 1012 server list found (GetAgentaudioserverList then holds the
 * server asked for), or 1002 when no server address is given.</li>
 * <li>StartAgent: 1001 login; 1004 queued, otherMsg.waitNum; 1006 connected, otherMsg.agentId;
 * 1010 video up; 1008 the witness's result, otherMsg {agentId, roomId, pass, reason}; 1007 end.</li>
 * </ul>
 * The witness GETs the {@code <url>} of the StartAgent parameters (getUserInfoByUUID, which answers
 * the customer's details beside success) and passes the customer only when the answer has success
 * true and its KHXM and ZJBH are the {@code <khxm>} and {@code <khzjbh>} given; otherwise the
 * result fails with the reason. StopAgent ends the call: nothing more is sent.
 */
public class AxIMAndroidAPI {

	public enum SelectCamera {
		front
	}

	static final long PAUSE_MS = 300;
	static final String AGENT_ID = "00008001";
	private static final AtomicInteger ROOMS = new AtomicInteger();

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile MessageNotifyCotroller controller;
	private volatile List<AgentAudioServerBean> servers = new ArrayList<AgentAudioServerBean>();
	private SelectCamera camera = SelectCamera.front;
	private Session session;
	private TextView localView;
	private TextView remoteView;

	public AxIMAndroidAPI(Context context) {
		this.context = context;
	}

	public void RegisterMessageListener(MessageNotifyCotroller controller) {
		this.controller = controller;
	}

	public void RequestAgentAudioServerList(final String ip, final int port, String clientType) {
		start(new Session() {
			@Override
			void work() throws InterruptedException {
				pause();
				if (ip == null || ip.trim().length() == 0) {
					send(1002, message("未指定视频服务器", null));
					return;
				}
				List<AgentAudioServerBean> found = new ArrayList<AgentAudioServerBean>();
				found.add(new AgentAudioServerBean(ip.trim()));
				servers = found;
				send(1012, message("服务器搜索成功", null));
			}
		});
	}

	public List<AgentAudioServerBean> GetAgentaudioserverList() {
		return new ArrayList<AgentAudioServerBean>(servers);
	}

	public void SetCamera(SelectCamera camera) {
		this.camera = camera;
	}

	/** Shows which camera the (absent) local video would come from. */
	public void setLlLocalSurface(final LinearLayout surface) {
		onMain(new Runnable() {
			@Override
			public void run() {
				localView = label(surface, localView, "本机视频(" + (camera == SelectCamera.front ? "前置" : "后置") + "摄像头)");
			}
		});
	}

	/** Shows that the witness's (absent) video is up. */
	public void setLlRemoteSurface(final LinearLayout surface) {
		onMain(new Runnable() {
			@Override
			public void run() {
				remoteView = label(surface, remoteView, "见证人员视频(" + AGENT_ID + ")");
			}
		});
	}

	public void StartAgent(String yyb, final String khxm, final String params, String group, String serverDomain,
			LinearLayout localSurface) {
		setLlLocalSurface(localSurface);
		start(new Session() {
			@Override
			void work() throws InterruptedException {
				pause();
				send(1001, message("登录成功", null));
				pause();
				send(1004, message("加入队列成功", otherMsg("waitNum", 1)));
				pause();
				send(1006, message("视频已接通", otherMsg("agentId", AGENT_ID)));
				pause();
				send(1010, message("视频连接完成", otherMsg("agentId", AGENT_ID)));
				String name = tag(params, "khxm");
				String reason = witness(tag(params, "url"), name != null ? name : khxm, tag(params, "khzjbh"));
				pause();
				JSONObject result = otherMsg("agentId", AGENT_ID);
				try {
					result.put("roomId", new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
							+ String.format(Locale.ROOT, "%03d", ROOMS.incrementAndGet() % 1000));
					result.put("pass", reason == null);
					result.put("reason", reason == null ? "" : reason);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				send(1008, message(reason == null ? "视频见证通过" : "视频见证未通过", result));
				send(1007, message("视频见证结束", null));
			}
		});
	}

	public void StopAgent() {
		synchronized (this) {
			if (session != null) {
				session.stopped = true;
				session.interrupt();
				session = null;
			}
		}
		onMain(new Runnable() {
			@Override
			public void run() {
				unlabel(localView);
				unlabel(remoteView);
				localView = null;
				remoteView = null;
			}
		});
	}

	/** Null when the customer passes, else the reason. */
	static String witness(String url, String khxm, String zjbh) {
		if (url == null || url.length() == 0) {
			return "未提供客户信息地址";
		}
		JSONObject answer;
		try {
			answer = new JSONObject(get(url));
		} catch (IOException e) {
			return "无法获取客户信息:" + e.getMessage();
		} catch (JSONException e) {
			return "客户信息无法解析";
		}
		if (!answer.optBoolean("success")) {
			String note = answer.optString("note");
			return note.length() > 0 ? note : "客户信息查询失败";
		}
		if (khxm == null || !khxm.trim().equals(answer.optString("KHXM").trim())) {
			return "客户姓名与身份信息不符";
		}
		if (zjbh == null || !zjbh.trim().equalsIgnoreCase(answer.optString("ZJBH").trim())) {
			return "证件号码与身份信息不符";
		}
		return null;
	}

	private static String get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(15000);
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			try {
				return new String(in.readAllBytes(), "UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** The text inside {@code <name>...</name>} of the parameters, or null. */
	static String tag(String params, String name) {
		if (params == null) {
			return null;
		}
		int start = params.indexOf("<" + name + ">");
		int end = params.indexOf("</" + name + ">");
		if (start < 0 || end < start) {
			return null;
		}
		return params.substring(start + name.length() + 2, end);
	}

	private static String message(String text, JSONObject other) {
		JSONObject o = new JSONObject();
		try {
			o.put("message", text);
			if (other != null) {
				o.put("otherMsg", other);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o.toString();
	}

	private static JSONObject otherMsg(String key, Object value) {
		JSONObject o = new JSONObject();
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	private TextView label(LinearLayout surface, TextView old, String text) {
		unlabel(old);
		if (surface == null) {
			return null;
		}
		TextView view = new TextView(surface.getContext());
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(Color.DKGRAY);
		view.setGravity(Gravity.CENTER);
		surface.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return view;
	}

	private static void unlabel(TextView view) {
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	private void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}

	private synchronized void start(Session next) {
		if (session != null) {
			session.stopped = true;
			session.interrupt();
		}
		session = next;
		next.setDaemon(true);
		next.start();
	}

	/** One exchange with the service, on its own thread; stopped sessions send nothing. */
	private abstract class Session extends Thread {
		volatile boolean stopped;

		Session() {
			super("vchat-standin");
		}

		abstract void work() throws InterruptedException;

		@Override
		public void run() {
			try {
				work();
			} catch (InterruptedException e) {
				// stopped
			}
		}

		void pause() throws InterruptedException {
			Thread.sleep(PAUSE_MS);
		}

		void send(int what, String obj) {
			synchronized (AxIMAndroidAPI.this) {
				MessageNotifyCotroller c = controller;
				if (!stopped && c != null) {
					c.send(what, obj);
				}
			}
		}
	}
}
