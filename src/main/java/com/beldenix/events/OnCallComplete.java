/*
 * Mutable, serializable summary of a finished call, built with chained setters that each return
 * this. Quality is accumulated one sample at a time through setCurrentQuality and becomes a mean
 * only when read. The running sum and count should therefore change only through that method.
 */
package com.beldenix.events;

import java.io.Serializable;

public class OnCallComplete implements Serializable {

    private int    duration;
    private String direction;
    /**
     * Running sum of accepted quality samples, not a mean.
     */
    private float avarageQuality;
    private String rtpMode;
    private String codec;
    private float loss;
    private float delay;
    private String server;
    private int avarageQualityCount;

    public OnCallComplete() {
        this.duration = 0;
        this.avarageQuality = 0f;
        this.avarageQualityCount = 0;
    }

    public int getDuration() {
        return duration;
    }
    public OnCallComplete setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public String getDirection() {
        return direction;
    }

    public OnCallComplete setDirection(String direction) {
        this.direction = direction;
        return this;
    }

    public float getAvarageQuality() {
        // Divides the sum by the count, so samples 4.0 and 3.0 give 3.5. With no accepted samples
        // it returns -1 instead of dividing by zero.
        return avarageQualityCount > 0 ? avarageQuality / avarageQualityCount : -1;
    }

    public String getRtpMode() {
        return rtpMode;
    }

    public OnCallComplete setRtpMode(String rtpMode) {
        this.rtpMode = rtpMode;
        return this;
    }

    public String getCodec() {
        return codec;
    }

    public OnCallComplete setCodec(String codec) {
        this.codec = codec;
        return this;
    }

    public float getLoss() {
        return loss;
    }

    public OnCallComplete setLoss(float loss) {
        this.loss = loss;
        return this;
    }

    public float getDelay() {
        return delay;
    }

    public OnCallComplete setDelay(float delay) {
        this.delay = delay;
        return this;
    }

    public String getServer() {
        return server;
    }

    public OnCallComplete setServer(String server) {
        this.server = server;
        return this;
    }

    public OnCallComplete setCurrentQuality(float currentQuality) {
        // Zero and negative samples are dropped, so they neither lower the mean nor add to the
        // count.
        if(currentQuality > 0) {
            avarageQualityCount++;
            this.avarageQuality += currentQuality;
        }
        return this;
    }
}
