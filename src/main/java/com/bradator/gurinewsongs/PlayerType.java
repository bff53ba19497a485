/*
 * Its one constant, STREAM, is what PodcastPreferences always returns.
 */
package com.bradator.gurinewsongs;

/**
 * The kind of player a screen asks the audio service for.
 */
public enum PlayerType {
    STREAM
}
