package com.lanmevex.menshair;

/** フラグによるタッチフェーズ定義。 */
public enum TouchPhase {

    /** 無し。 */
    None,

    /** 指０タッチ。 */
    Point0,

    /** 指１タッチ。 */
    Point1,

    /** 二指タッチ。 */
    Point0and1
}
