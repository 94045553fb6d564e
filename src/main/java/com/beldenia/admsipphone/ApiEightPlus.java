/*
 * Returns the AudioManager broadcast action for Bluetooth SCO audio state changes, kept in a class
 * marked for API level 8.
 */
package com.beldenia.admsipphone;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ApiEightPlus {
    public static String getAudioManagerEventForBluetoothConnectionStateChangedEvent() {
        return AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED;
    }
}
