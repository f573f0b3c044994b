/*
 * Names the single playback mode, streaming, that every track uses.
 */
package com.cymelin.alghayte;

/**
 * How the player plays a track; this app streams every track.
 */
public enum PlayerType {
    STREAM
}
