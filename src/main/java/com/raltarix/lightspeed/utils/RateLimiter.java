package com.raltarix.lightspeed.utils;

import java.util.Date;

/**
 * Token bucket that holds at most callsPerInterval tokens, refills at callsPerSecond per second
 * and starts full.
 */
public class RateLimiter {
    private double callsPerInterval;
    private double interval;
    private double contains = 0;
    /**
     * Because this starts at 0, the first drip sees a huge gap and fills the bucket to its cap.
     */
    private long lastDrip = 0;


    public RateLimiter(double callsPerSecond, double interval) {
        callsPerInterval = callsPerSecond * interval;
        this.interval = interval;

        contains = callsPerInterval;
    } //constructor

    //call this to try to do the work.  Will block if it's going to break the rate limiter.
    public void makeCall() {

        // A rate of zero turns limiting off.
        if (callsPerInterval == 0) {
            return;
        }

        drip();
        if (contains < 1) {
            //wait until contains increments to an acceptable value

            //The request that could not be executed because of extra request. Finding out how much milli seconds it will take.
            long sleepTime = (long) Math.ceil((1 - contains) * (interval / callsPerInterval) * 1000);

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                //ignore and try again
            }

            // Re-checks after sleeping, since an interrupt may have cut the sleep short.
            makeCall();

            return;
        } //if

        contains -= 1;
    } //MakeCall

    private void drip() {
        long now = new Date().getTime();

        long difference = now - lastDrip;
        // If the clock moves backwards, no tokens are added.
        difference = Math.max(difference, 0);

        this.lastDrip = now;

        contains = Math.min((difference / 1000.0) * (callsPerInterval / interval) + contains, callsPerInterval);
    } //drip
}
