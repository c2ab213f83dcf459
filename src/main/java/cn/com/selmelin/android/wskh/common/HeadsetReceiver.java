package cn.com.selmelin.android.wskh.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

/**
 * Reads the "state" extra: 0 means unplugged and 1 means plugged. Other values and intents without
 * the extra change nothing.
 */
public class HeadsetReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("state")){
			if (intent.getIntExtra("state", 0) == 0){
				Config.isUseReceiver = false;
				AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				// Unplugged: the mode returns to normal, sound goes to the loudspeaker, and the music
				// stream is raised to its maximum with the system volume UI shown.
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(true);
				int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxStreamVolume, AudioManager.FLAG_SHOW_UI);
				Toast.makeText(context,"耳机已拔出",Toast.LENGTH_SHORT).show();
			}else if (1 == intent.getIntExtra("state", 0)){  
				Config.isUseReceiver = true;
				AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		        audioManager.setSpeakerphoneOn(false);
		        // Plugged: the speakerphone is turned off and the mode set to in-call.
		        audioManager.setMode(AudioManager.MODE_IN_CALL);
		        Toast.makeText(context,"耳机已插入",Toast.LENGTH_SHORT).show();
			}  
		}	
	}
}
