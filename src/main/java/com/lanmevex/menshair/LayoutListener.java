/*
 * Callback that receives the AspectFitLayout whose layout changed.
 */
package com.lanmevex.menshair;

public interface LayoutListener {
    void onLayoutChanged(AspectFitLayout layout);
}
