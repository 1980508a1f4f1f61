/*
 * Three orientation modes; AppState.reset falls back to TateYoko.
 */
package com.lanmevex.menshair;

public enum Orientation {
    TateYoko,
    Tate,
    Yoko,
}
