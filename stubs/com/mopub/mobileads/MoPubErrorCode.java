// Stand-in for the MoPub ads SDK: initialises, never has an ad.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL, VIDEO_NOT_AVAILABLE
}
