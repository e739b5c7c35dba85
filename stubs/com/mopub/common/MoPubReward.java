// Stand-in for the MoPub ads SDK: initialises, never has an ad.
package com.mopub.common;

public class MoPubReward {
}
