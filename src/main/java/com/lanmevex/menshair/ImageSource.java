/*
 * Two image source constants, Album and Web.
 */
package com.lanmevex.menshair;

enum ImageSource {
    Album,
    Web,
}
