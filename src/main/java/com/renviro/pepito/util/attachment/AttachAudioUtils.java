package com.renviro.pepito.util.attachment;

import android.content.Context;
import android.net.Uri;

import com.renviro.pepito.util.MediaUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AttachAudioUtils {

    private static final Set<String> SENDABLE_AUDIO_TYPES = new HashSet<>(Arrays.asList(
            "audio/mpeg", "audio/mp3", "audio/mp4", "audio/aac", "audio/x-m4a", "audio/m4a",
            "audio/ogg", "audio/amr", "audio/3gpp", "audio/wav", "audio/x-wav"));

    /**
     * False only for an audio type the app can't send (e.g. audio/flac); true for the sendable
     * audio types and for anything that is not audio, an unknown type included.
     */
    public static boolean isValidAudio(Context context, Uri uri) {
        String mimeType = MediaUtil.getMimeType(context, uri);
        return !MediaUtil.isAudioType(mimeType)
                || SENDABLE_AUDIO_TYPES.contains(mimeType.toLowerCase(Locale.US));
    }
}
