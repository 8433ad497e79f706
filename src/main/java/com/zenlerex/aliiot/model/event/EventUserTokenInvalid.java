package com.zenlerex.aliiot.model.event;

/** Posted on EventBus when the cloud answers 401: the user's session token is no longer valid. */
public class EventUserTokenInvalid {
}
