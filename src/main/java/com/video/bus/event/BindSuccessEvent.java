/*
 * Bus event carrying the phone number that was just bound.
 */
package com.video.bus.event;

public class BindSuccessEvent {

    public final String phone;

    public BindSuccessEvent(String phone) {
        this.phone = phone;
    }
}
