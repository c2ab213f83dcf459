// Stands in for the maker's library class ConfigPrefenceActivity.
package cn.com.selmelin.android.tools.config;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import cn.com.selmelin.android.app.InjectApplication;
import cn.com.selmelin.android.util.EasyHttpEngine;

/**
 * Edits the server settings http_type, ip and port of the default SharedPreferences; each change
 * is applied at once through initConfig().
 */
public class ConfigPrefenceActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** Fills the missing settings with this machine's defaults and hands them to EasyHttpEngine. */
    public static void initConfig() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(InjectApplication.getApplication());
        SharedPreferences.Editor editor = sp.edit();
        if (sp.getString("http_type", "").length() == 0) {
            editor.putString("http_type", "http");
        }
        if (sp.getString("ip", "").length() == 0) {
            editor.putString("ip", "127.0.0.1");
        }
        if (!sp.contains("port")) {
            editor.putString("port", "443");
        }
        editor.commit();
        EasyHttpEngine.initConfig(sp.getString("http_type", "") + "://" + sp.getString("ip", ""),
                sp.getString("port", ""));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initConfig();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        ListPreference type = new ListPreference(this);
        type.setKey("http_type");
        type.setTitle("协议");
        type.setDialogTitle("协议");
        type.setEntries(new CharSequence[] { "http", "https" });
        type.setEntryValues(new CharSequence[] { "http", "https" });
        screen.addPreference(type);
        EditTextPreference ip = new EditTextPreference(this);
        ip.setKey("ip");
        ip.setTitle("服务器地址");
        ip.setDialogTitle("服务器地址");
        screen.addPreference(ip);
        EditTextPreference port = new EditTextPreference(this);
        port.setKey("port");
        port.setTitle("端口");
        port.setDialogTitle("端口");
        screen.addPreference(port);
        setPreferenceScreen(screen);
        showValues();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        initConfig();
        showValues();
    }

    @SuppressWarnings("deprecation")
    private void showValues() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        for (String key : new String[] { "http_type", "ip", "port" }) {
            Preference p = findPreference(key);
            String value = sp.getString(key, "");
            p.setSummary(value.length() == 0 ? "(默认)" : value);
        }
    }
}
