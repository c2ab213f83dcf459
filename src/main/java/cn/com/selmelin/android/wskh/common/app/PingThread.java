/*
 * Picks the fastest server address from the dns string array and points the HTTP engine at it, all
 * on a background thread. ping() starts one thread whose run() probes every address in parallel on
 * a cached pool, sleeps for Config.DYNAMIC_DNS_THREAD_SLEEP, then getMinValue sorts the results
 * and returns the quickest responding address or null. The result is published through the Config
 * dynamic-DNS flags, written into the default shared preferences and passed to
 * EasyHttpEngine.initConfig. An optional second thread writes the timings to a log file and
 * uploads its folder.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class PingThread {
    /**
     * Used for the address array, the network type check, the log folder and the upload.
     */
    private Context context;

    public PingThread(Context context){
        this.context = context;
    }

    /**
     * Returns at once; callers learn the outcome only through the Config flags and the rewritten
     * preferences.
     */
    @SuppressLint("SimpleDateFormat")
	public void ping(){
        Thread ping =  new Thread(new Runnable() {
            // Sum of each probe's wall-clock duration; probes overlap, so three probes of 1000 ms
            // each add up to 3000 ms although together they take about one second.
            private final AtomicLong total = new AtomicLong();
            // One entry per address, filled by ping() in array order and then sorted in place by
            // getMinValue, so the log thread reads it fastest first.
            List<DnsBean> beans = new LinkedList<DnsBean>();
            Boolean[] isFinishs = null;

            class DnsBean{
                public String dns;
                /**
                 * 1000000 marks a probe that has not produced a time; a bean still holding it when
                 * the wait ends counts as failed.
                 */
                public long time = 1000000;
            }

            // Each address must contain "://", because the probe gets only the text after the
            // first separator. The method blocks for the whole sleep even when every probe
            // finishes sooner.
            private String ping(String[] urls){
                isFinishs = new Boolean[urls.length]; 
                ExecutorService pool = Executors.newCachedThreadPool();
                for (int i = 0; i < urls.length; i++) {
                    final int index = i;
                    DnsBean dnsBean = new DnsBean();
                    dnsBean.dns = urls[i];
                    beans.add(dnsBean); 

                    isFinishs[index] =false;
                    // The Runnable is wrapped in a Thread object, but the pool only calls its
                    // run(), so the thread name logged below is the pool worker's.
                    Thread pingThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try{
                                long threadBegin = System.currentTimeMillis();
                                int currentIndex = index;
                                // An IOException from the probe leaves time at 1000000 and skips
                                // adding to total.
                                dnsBean.time = NetworkUtil.ping(dnsBean.dns.split("://")[1],1,10);
                                isFinishs[currentIndex] = true;
                                long threadEnd = System.currentTimeMillis();
                                // currentTimeMillis counts wall time. total is summed from several
                                // pool threads at once, so it adds atomically.
                                total.addAndGet(threadEnd - threadBegin);
                                LogUtils.d(Thread.currentThread().getName()+","+"用时："+(threadEnd - threadBegin)+"ms");
                            }catch(IOException e){
                                e.printStackTrace();
                            }
                        }
                    }) ;
                    pool.execute(pingThread);
                }
                // shutdown stops new submissions but does not wait for the running probes; the
                // fixed sleep below is what gives them time.
                pool.shutdown();
                try {
                    Thread.sleep(Config.DYNAMIC_DNS_THREAD_SLEEP);//   毫秒  
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return getMinValue(beans);
            }

            // Sorts beans in place so that index 0 holds the smallest time: with times [300,
            // 1000000, 120], the pass for i = 0 swaps 120 to the front, giving [120, 1000000,
            // 300], and that address is returned. Because j starts at 1, later passes never move
            // index 0. nums counts positions found at 1000000; when all len entries hold it, no
            // probe produced a time, so null is returned and DYNAMIC_DNS_IS_PING_FINISH goes back
            // to false.
            private String getMinValue(List<DnsBean> beans){
                Config.DYNAMIC_DNS_IS_PING_FINISH = true;
                // currentThreadTimeMillis counts this thread's CPU time, so the logged figure is
                // the sort's CPU time, not wall time.
                long currentTime = SystemClock.currentThreadTimeMillis();
                int len = beans.size();
                int nums = 0;
                for (int i = 0; i < len; i++) {
                    for (int j = 1; j < len; j++) {

                        if(beans.get(j).time < beans.get(i).time){
                            DnsBean temp = beans.get(i);
                            beans.set(i, beans.get(j));
                            beans.set(j, temp);
                        }
                    }
                    if(beans.get(i).time == 1000000){
                        nums++;
                    }
                }
                long current = SystemClock.currentThreadTimeMillis();
                LogUtils.d("获取最小值"+","+"用时："+(current - currentTime)+"ms");
                if(nums != len){
                    return  beans.get(0).dns;
                }else{
                    Config.DYNAMIC_DNS_IS_PING_FINISH = false;
                    return null;
                }
            }

            @Override
            public void run() {
                // Also CPU time, so the final log excludes the sleep inside ping().
                long tobegin = SystemClock.currentThreadTimeMillis();
                // Set to true here, so the check after the log thread normally turns only on
                // whether dns is non-null.
                Config.IS_USE_DYNAMIN_IP = true;
                int type =  NetworkUtil.getNetWorkType(context);
                // When getNetWorkType returns 0, no probe runs and the else branch marks the run
                // finished with no address chosen.
                if(type != 0){
                    String[] urls  = context.getResources().getStringArray(R.array.dns);
                    String dns = ping(urls);
                    // Turns true before the preferences and engine are updated below, so a reader
                    // of this flag can still see the previous address in use.
                    Config.DYNAMIC_DNS_IS_RUNFINISH = true;

                    LogUtils.d("使用地址："+dns);

                    // The log thread runs alongside the preference rewrite.
                    if(Config.IS_UPLOAD_DYNAMIN_IP_LOG){
                        // The log thread reads beans and total after the choice.
                        new Thread(new Runnable() {
                            private void upload(String dns){
                                File logFolder = null;
                                File logFile = null;
                                // Dots in the package name become underscores; the folder sits on
                                // external storage when FileUtil reports an SD card, else in the
                                // app's files directory.
                                String logFolderName = "log_ping"+context.getPackageName().replace(".", "_");
                                if(FileUtil.existSDcard()){
                                    logFolder = new File(Environment.getExternalStorageDirectory(),logFolderName);
                                }else{
                                    logFolder = new File(context.getFilesDir(),logFolderName);
                                }
                                if(!logFolder.exists()){
                                    logFolder.mkdirs();
                                }
                                String time = new SimpleDateFormat("yyyyMMddHHmmssSS").format(new Date());
                                logFile = new File(logFolder+"/log_ping_"+time+".txt");

                                @SuppressWarnings("resource")
                                FileOutputStream fos = null;
                                try {
                                    fos = new FileOutputStream(logFile);
                                    fos.write("手机系统类型：ANDROID\r\n".getBytes());
                                    long countTime = 0;
                                    // Times go from milliseconds to seconds by multiplying by
                                    // 0.001, so a failed probe shows as 1000.0 seconds and is
                                    // counted in the summed domain time.
                                    for (int d = 0; d < beans.size(); d++) {
                                        DnsBean bean = beans.get(d);
                                        countTime+=bean.time;
                                        LogUtils.d("域名："+bean.dns+",时间:"+bean.time*0.001+"秒"+"\r\n");
                                        fos.write(("域名："+bean.dns+",时间:"+bean.time*0.001+"秒"+"\r\n").getBytes());
                                    }
                                    LogUtils.d("域名时间："+(countTime*0.001)+"秒\r\n"+"使用地址："+dns+"\r\n"+"ping线程总运行时间："+total+"毫秒");
                                    fos.write(("域名时间："+(countTime*0.001)+"秒\r\n"+"使用地址："+dns+"\r\n"+"ping线程总运行时间："+total+"毫秒").getBytes());
                                    fos.flush();

                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }finally {
                                    if(fos != null){
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // The folder, not just the file written here, is passed to the
                                // upload call.
                                LogUploalUtil.uploadLogFile("/wskh/mobile/log/upload", logFolder, context);
                            }
                            @Override
                            public void run() {
                                upload(dns);
                            }
                        }).start();
                    }
                    if(Config.IS_USE_DYNAMIN_IP && dns != null){
                        String[] dns_s =  dns.split("://");
                        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(InjectApplication.getApplication());
                        String port = prefs.getString("port", "");
                        String error_tip = prefs.getString("error_tip", "简单");
                        prefs.edit().clear().commit();
                        prefs.edit().putString("http_type", dns_s[0]).commit();
                        prefs.edit().putString("ip", dns_s[1]).commit();
                        prefs.edit().putString("port", port).commit();
                        prefs.edit().putString("error_tip", error_tip).commit();
                        EasyHttpEngine.initConfig(prefs.getString("http_type", "")+"://"+prefs.getString("ip", ""),prefs.getString("port", ""));

                    }
                }
                else{
                    // Leaves the same flag state that getMinValue produces when every probe
                    // failed.
                    Config.DYNAMIC_DNS_IS_RUNFINISH = true;
                    Config.DYNAMIC_DNS_IS_PING_FINISH = false;
                }
                long toEnd = SystemClock.currentThreadTimeMillis();
                LogUtils.d("ping线程一共用时:"+(toEnd - tobegin)+"ms");
            }
        });
        ping.start();
    }
}
