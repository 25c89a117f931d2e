/*
 * Lists the ways tracks can be played; STREAM is the only one.
 */
package com.TorbeRo;

/** How tracks are played. */
enum PlayerType {
    STREAM
}
