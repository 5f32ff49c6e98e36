package com.telsaria.dovadobvsvdsdvhsd;

/** How the player gets a track: streamed as it plays.
 */
public enum PlayerType {
    STREAM
}
