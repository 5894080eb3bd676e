package org.whispersystems.signalservice.api.messages;

/**
 * Stands in for the messaging service library's friendship message, which is not available here:
 * only its status values.
 */
public class SignalServiceFriendshipMessage {

    public enum Status { DEFAULT, SENDED, ALLOWED, DENIED, EXPIRED }
}
