package com.lanmevex.menshair;

/** アクティブレイヤー。
 */
public enum ActiveLayer {
    /** ヘアースタイル */
    Hair,

    /** チェック画像。 */
    Check
}
