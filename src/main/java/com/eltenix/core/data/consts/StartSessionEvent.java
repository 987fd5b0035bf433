/*
 * Only value, New, becomes a game session's start event.
 */
package com.eltenix.core.data.consts;

/**
 * How a session started
 */
public enum StartSessionEvent {
    New
}
