/*
 * Callback through which the picture picker hands back its result.
 */
package com.qihoo.safetravel.selectImage;

/**
 * Told by LocalPicGetter where the picture it got is saved; an empty path when none was got.
 */
public interface ISelectImageCallback {
    void onSelectImageFinished(String strFilePath);
}
