/*
 * Picks a server endpoint at runtime by timing a plain TCP connect to port 443 for each entry of
 * the `R.array.dns` string array, then points `EasyHttpEngine` and the default SharedPreferences
 * at the fastest one. `ping()` starts one background thread, whose inner `ping(String[])` submits
 * one probe per entry to a pool, sleeps a fixed `Config` delay, and hands the shared `beans` list
 * to `getMinValue` for ranking. Probes, ranking and the optional log-upload thread all read and
 * write the same `beans` list and `total` counter. Progress is published through static `Config`
 * flags.
 */
package cn.com.selmelin.android.wskh.common.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import cn.com.selmelin.android.app.InjectApplication;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.util.FileUtil;
import cn.com.selmelin.android.util.LogUploalUtil;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.util.NetworkUtil;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class TelnetThread {
	private Context context;

	public TelnetThread(Context context) {
		this.context = context;
	}

	@SuppressLint("SimpleDateFormat")
	public void ping() {
		// The runnable's fields are shared between the probe workers, `getMinValue` and the upload
		// thread, so they live here rather than in any one method.
		Thread beginThread = new Thread(new Runnable() {
			// Collects each probe's elapsed milliseconds across pool threads; it is only reported
			// in the uploaded log.
			private final AtomicLong total = new AtomicLong();

			// One record per endpoint. `time` starts at 1000000, which `getMinValue` counts as "no
			// successful connect", and it keeps that value unless a probe succeeds.
			class DnsBean {
				public String dns;
				public long time = 1000000;
				public boolean success = false;
				public String note = "未执行";
			}

			List<DnsBean> beans = new LinkedList<DnsBean>();
			Boolean[] isFinishs = null;

			// Beans are added in array order before each probe is submitted, so probe `i` finds
			// its entry at index `i`. The method does not wait for probes: it ranks whatever has
			// arrived when the sleep ends, and slower probes keep writing into `beans` afterwards.
			private String ping(String[] urls) {
				isFinishs = new Boolean[urls.length];
				ExecutorService executorService = Executors
						.newCachedThreadPool();
				for (int i = 0, len = urls.length; i < len; i++) {
					DnsBean bean = new DnsBean();
					bean.dns = urls[i];
					beans.add(bean);
					isFinishs[i] = false;
					final int index = i;
					Thread thread = new Thread(new Runnable() {

						// Each entry must contain "://", since the part after it is used as the
						// host; without it, `split()[1]` throws. Connect timeout is 2700 ms, and
						// elapsed time is measured on failure too.
						private DnsBean telnet(String dns, int port) {
							Socket server = null;
							DnsBean bean = new DnsBean();
							long begin = 0;
							long end = 0;
							try {
								begin = System.currentTimeMillis();
								bean.dns = dns;
								bean.note = "已执行";
								server = new Socket();
								InetSocketAddress address = new InetSocketAddress(
										dns.split("://")[1], port);
								server.connect(address, 2700);
								end = System.currentTimeMillis();
								bean.success = true;
							} catch (UnknownHostException e) {
								System.out.println("telnet失败1");
								end = System.currentTimeMillis();
							} catch (IOException e) {
								System.out.println("telnet失败2");
								end = System.currentTimeMillis();
							} finally {
								if (server != null) {
									try {
										server.close();
									} catch (IOException e) {
									}
								}
							}
							// Example: a connect that succeeds after 120 ms gives `time` 120; a
							// refused connect also gets a real elapsed time, but `run` discards
							// it.
							bean.time = end - begin;
							return bean;
						}

						@Override
						public void run() {
							long threadBegin = System.currentTimeMillis();
							final int currentIndex = index;
							// The probe's own entry, taken before getMinValue can reorder the list;
							// a late probe fills it in wherever it then sits.
							DnsBean dnsBean = beans.get(index);
							DnsBean bean = telnet(dnsBean.dns, 443);
							// Only successful probes overwrite the sentinel, so failed endpoints
							// sort last.
							if (bean.success) {
								dnsBean.time = bean.time;
							}
							dnsBean.note = bean.note;
							dnsBean.success = bean.success;
							isFinishs[currentIndex] = true;
							long threadEnd = System.currentTimeMillis();
							// currentTimeMillis counts wall-clock time, so total is a sum of the
							// probes' elapsed times.
							total.addAndGet(threadEnd - threadBegin);
							LogUtils.d(Thread.currentThread().getName()
									+ ",用时：" + (threadEnd - threadBegin) + "ms");
						}

					});
					// The pool calls the `Thread` object's `run()` on a pool thread; that `Thread`
					// itself is never started.
					executorService.execute(thread);
				}
				// `shutdown` only refuses new tasks; probes already submitted keep running.
				executorService.shutdown();// 关闭线程池
				try {

					Thread.sleep(Config.DYNAMIC_DNS_THREAD_SLEEP);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return getMinValue(beans);
			}

			// Sets `PING_FINISH` up front, then swaps entries so smaller times move forward,
			// counting entries still at the sentinel. Example: times 1000000, 85, 40 end with the
			// 40 ms entry at index 0, which is returned. If every entry holds the sentinel,
			// `count` equals the size, the flag is cleared and null is returned.
			private String getMinValue(List<DnsBean> beans) {
				Config.DYNAMIC_DNS_IS_PING_FINISH = true;
				long threadBegin = android.os.SystemClock
						.currentThreadTimeMillis();

				int count = 0;
				// 排序
				for (int i = 0, len = beans.size(); i < len; i++) {
					for (int j = 1; j < len; j++) {
						if (beans.get(j).time < beans.get(i).time) {
							DnsBean bean = beans.get(i);
							beans.set(i, beans.get(j));
							beans.set(j, bean);
						}
					}
					if (beans.get(i).time == 1000000) {
						count++;
					}
				}

				long threadEnd = android.os.SystemClock
						.currentThreadTimeMillis();
				LogUtils.d("获取最小值,用时：" + (threadEnd - threadBegin) + "ms");
				if (count != beans.size()) {
					return beans.get(0).dns;
				} else {
					Config.DYNAMIC_DNS_IS_PING_FINISH = false;
					return null;
				}
			}

			@Override
			public void run() {
				// `currentThreadTimeMillis` counts this thread's CPU time, so the final log
				// excludes the sleep and network waits.
				long tobegin = android.os.SystemClock.currentThreadTimeMillis();
				// Set before probing; it gates the preference rewrite below.
				Config.IS_USE_DYNAMIN_IP = true;
				int connectType = NetworkUtil
						.getNetWorkType(TelnetThread.this.context);
				// A network type of 0 is treated as no connection and skips probing entirely.
				if (connectType != 0) {

					String[] urls = TelnetThread.this.context.getResources()
							.getStringArray(R.array.dns);
					final String dns = ping(urls);
					// Marked finished even when `dns` is null, so readers must check `PING_FINISH`
					// for a usable result.
					Config.DYNAMIC_DNS_IS_RUNFINISH = true;
					LogUtils.d("使用地址：" + dns);
					if (Config.IS_UPLOAD_DYNAMIN_IP_LOG) {
						new Thread(new Runnable() {
							// Writes one timestamped file into a per-package folder, on external
							// storage when an SD card is present and in the app's files dir
							// otherwise, then uploads the whole folder. It reads `beans` and
							// `total` while late probes may still be updating them.
							private void upload(String dns) {
								File file;
								String logFolderName = "log_ping"
										+ TelnetThread.this.context.getPackageName()
												.replace(".", "_");
								if (FileUtil.existSDcard()) {
									file = new File(Environment
											.getExternalStorageDirectory(),
											logFolderName);
								} else {
									file = new File(TelnetThread.this.context.getFilesDir(),
											logFolderName);
								}
								if (!file.exists()) {
									file.mkdirs();
								}
								File logFile = new File(
										file.getPath()
												+ "/log_ping_"
												+ new SimpleDateFormat(
														"yyyyMMddHHmmssSS")
														.format(new Date())
												+ ".txt");
								FileOutputStream outputStream = null;
								try {
									outputStream = new FileOutputStream(logFile);
									long countTime = 0;

									outputStream
											.write("手机系统类型：ANDROID\r\n"
													.getBytes());

									for (int i = 0; i < beans.size(); i++) {
										DnsBean bean = beans.get(i);
										countTime += bean.time;
										LogUtils.d("域名："
												+ bean.dns
												+ ",时间:"
												+ bean.time
												* 0.001
												+ "秒"
												+ ",是否执行:"
												+ bean.note
												+ ",是否执行成功："
												+ (bean.success ? "成功"
														: "失败") + "\r\n");
										outputStream
												.write(("域名："
														+ bean.dns
														+ ",时间:"
														+ bean.time
														* 0.001
														+ "秒"
														+ ",是否执行："
														+ bean.note
														+ ",是否执行成功："
														+ (bean.success ? "成功" : "失败") + "\r\n")
														.getBytes());
									}
									LogUtils.d("域名时间："
											+ countTime
											* 0.001
											+ "秒"
											+ "\r\n"
											+ "使用地址："
											+ dns
											+ "\r\n"
											+ "ping线程总运行时间："
											+ total
											+ "毫秒");

									outputStream
											.write(("域名时间："
													+ countTime
													* 0.001
													+ "秒"
													+ "\r\n"
													+ "使用地址："
													+ dns
													+ "\r\n"
													+ "ping线程总运行时间："
													+ total + "毫秒")
													.getBytes());

									outputStream.flush();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									if (outputStream != null)
										try {
											outputStream.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
								}
								LogUploalUtil.uploadLogFile(
										"/wskh/mobile/log/upload", file,
										TelnetThread.this.context);
							}

							@Override
							public void run() {
								upload(dns);
							}
						}).start();

					}
					if (Config.IS_USE_DYNAMIN_IP && dns != null) {

						String strs[] = dns.split("://");
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(InjectApplication
										.getApplication());
						String port = sp.getString("port", "");
						String error_tip = sp.getString("error_tip", "简单");
						sp.edit().clear().commit();
						sp.edit().putString("http_type", strs[0]).commit();
						sp.edit().putString("ip", strs[1]).commit();
						sp.edit().putString("port", port).commit();
						sp.edit().putString("error_tip", error_tip).commit();

						// Rebuilds the engine's base address from the values just stored, so later
						// requests go to the chosen endpoint.
						EasyHttpEngine.initConfig(
								sp.getString("http_type", "")
										+ "://"
										+ sp.getString("ip", ""),
								sp.getString("port", ""));
					}
				} else {
					// 不论网络是否连接，都标记ping线程已运行完成
					Config.DYNAMIC_DNS_IS_RUNFINISH = true;
					// Without a network no endpoint is chosen, and stored preferences are left
					// untouched.
					Config.DYNAMIC_DNS_IS_PING_FINISH = false;

				}
				long toEnd = android.os.SystemClock.currentThreadTimeMillis();
				LogUtils.d("ping线程一共用时:" + (toEnd - tobegin) + "ms");
			}
		});
		beginThread.start();
	}
}
