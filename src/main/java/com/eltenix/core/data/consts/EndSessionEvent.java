/*
 * Only value, Closed, becomes a game session's end event.
 */
package com.eltenix.core.data.consts;

/**
 * How a session ended
 */
public enum EndSessionEvent {
    Closed
}
