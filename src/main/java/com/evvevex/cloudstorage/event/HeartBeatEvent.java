/*
 * Wraps one integer event code, fixed at construction and read back through getEvent.
 */
package com.evvevex.cloudstorage.event;

public class HeartBeatEvent {

    /**事件**/
    private int event = 0;

    public HeartBeatEvent(int e){
        this.event = e;
    }

    public int getEvent()
    {
        return this.event;
    }
}
