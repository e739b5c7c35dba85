// Stand-in for the Linphone SIP engine (3.x API): no audio or network.
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class LinphoneCallParams {
    private final LinphoneCore.MediaEncryption mediaEncryption;
    private final PayloadType audioCodec;
    private final Map<String, String> customHeaders = new HashMap<>();

    LinphoneCallParams(LinphoneCore.MediaEncryption mediaEncryption, PayloadType audioCodec) {
        this.mediaEncryption = mediaEncryption;
        this.audioCodec = audioCodec;
    }

    public LinphoneCore.MediaEncryption getMediaEncryption() {
        return mediaEncryption;
    }

    /** The first audio codec the core was left with, or null when it has none. */
    public PayloadType getUsedAudioCodec() {
        return audioCodec;
    }

    public void addCustomHeader(String name, String value) {
        customHeaders.put(name, value);
    }
}
