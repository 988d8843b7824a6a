/*
 * Callback receiver for a status text message and for a list of advisories.
 */
package com.raltarix.lightspeed;

import com.raltarix.lightspeed.data.Advisory;

import java.util.ArrayList;

public interface CommunicatorDelegate {

    public abstract void statusReport(String status);
    public abstract void advisories(ArrayList<Advisory> adv);

}
