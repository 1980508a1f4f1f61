package com.lanmevex.menshair;

/**
 * Picture modes passed to changePictureMode. StillModeListener selects CameraStill after a
 * capture.
 */
enum Screen {
    CameraPreview,
    CameraStill,
    AlbumStill,
}
