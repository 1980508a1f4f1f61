/*
 * Two hair categories; AppState stores a separate selected value for each.
 */
package com.lanmevex.menshair;

public enum Category {
    Mens,
    Biz
}
