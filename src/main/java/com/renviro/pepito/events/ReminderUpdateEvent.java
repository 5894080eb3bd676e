/*
 * An empty class with no fields or methods, so only its type carries meaning.
 */
package com.renviro.pepito.events;

public class ReminderUpdateEvent {
}
