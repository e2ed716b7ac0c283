package com.video.bus.event;

/** Any change of the login state; UserActivity follows this type. */
public class LoginEvent {
}
