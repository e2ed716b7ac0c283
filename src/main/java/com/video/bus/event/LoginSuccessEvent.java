/*
 * A LoginEvent that carries the phone number, so LoginEvent subscribers receive it too.
 */
package com.video.bus.event;

public class LoginSuccessEvent extends LoginEvent {

    public final String phone;

    public LoginSuccessEvent(String phone) {
        this.phone = phone;
    }
}
