package com.mimelor.soundbird.finchsoundbird;

/**
 * How the player gets its audio; streaming is the only kind.
 */
public enum PlayerType {
    STREAM
}
