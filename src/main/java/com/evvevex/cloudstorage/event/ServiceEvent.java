/*
 * Wraps one integer service event code; the constructor always replaces the 1011 field default.
 */
package com.evvevex.cloudstorage.event;

public class ServiceEvent {

    /**事件**/
    private int event = 1011;

    public ServiceEvent(int e){
        this.event = e;
    }

    public int getServiceEvent()
    {
        return event;
    }
}
