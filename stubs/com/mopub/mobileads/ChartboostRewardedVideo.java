// Stand-in for the MoPub ads SDK: initialises, never has an ad. (Only the class name is used.)
package com.mopub.mobileads;

public class ChartboostRewardedVideo {
}
