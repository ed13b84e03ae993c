// Stand-in for the permission-guide SDK's config reader (EncryptFile): the config asset it reads
// (authguide_sdk_config.dat) is encoded to hide it from readers and is absent here, so no decoder
// is written; every call fails, as reading a missing asset does, and QHSDKContext.init stays
// refused.
package com.qihoo360.mobilesafe.authguidelib.utils;

import java.io.IOException;
import java.io.InputStream;

public class EncryptFile {

    public static InputStream parseEncryptInputStream(InputStream in, String name) throws IOException {
        throw new IOException(name + ": encoded config, not read here");
    }
}
