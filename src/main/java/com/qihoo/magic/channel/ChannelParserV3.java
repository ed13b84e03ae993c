package com.qihoo.magic.channel;

import android.content.Context;
import android.util.Log;

import com.qihoo.magic.Env;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * ZipEOCD格式
 *
 * end of central dir signature to separate archive number

 end of central dir signature    4 bytes  (0x06054b50)
 number of this disk             2 bytes
 number of the disk with the
 start of the central directory  2 bytes
 total number of entries in the
 central directory on this disk  2 bytes
 total number of entries in
 the central directory           2 bytes
 size of the central directory   4 bytes
 offset of start of central
 directory with respect to
 the starting disk number        4 bytes
 .ZIP file comment length        2 bytes
 .ZIP file comment       (variable size)
 *
 ...

 file header signature     4 bytes  (0x02014b50)
 version made by                 2 bytes
 version needed to extract       2 bytes
 general purpose bit flag        2 bytes
 compression method              2 bytes
 last mod file time              2 bytes
 last mod file date              2 bytes
 crc-32                          4 bytes
 compressed size                 4 bytes
 uncompressed size               4 bytes
 file name length                2 bytes
 extra field length              2 bytes
 file comment length             2 bytes
 disk number start               2 bytes
 internal file attributes        2 bytes
 external file attributes        4 bytes
 relative offset of local header 4 bytes
 *
 ...

 */
public class ChannelParserV3 {
    private static final String TAG = ChannelParserV3.class.getSimpleName();

    // END of central directory record
    // or End Of Central Directory entry
    private static final int HEADER_DIR_END = 0x06054b50;

    /**
     * Expected first four bytes of the EOCD comment, read little-endian. Any other value leaves
     * the channel at -1.
     */
    private static final int CHANNEL_FLAG = 0x80B;

    /**
     * Reads the channel number kept in the EOCD comment of the installed APK. Returns -1 when the
     * record, the flag or the comment is missing, and on any read error.
     */
    public static int getChannel(Context context) {
        int channelNo = -1;

        String apkPath = context.getApplicationInfo().sourceDir;
        RandomAccessFile apkAccess = null;
        try {
            apkAccess = new RandomAccessFile(apkPath, "r");
            // read the EOCD of this zip; the comment length lies 20 bytes after its signature.
            final int COMMENT_LENGTH_OFFSET = 20;
            long offset = apkAccess.length() - COMMENT_LENGTH_OFFSET;
            // Scans backward one byte at a time for the EOCD signature. The first match from the
            // end is used, and the loop stops there even if that record carries no channel.
            while (offset-- >= 0) {
                apkAccess.seek(offset);
                // readInt is big-endian while zip fields are little-endian. For example, bytes 50
                // 4B 05 06 read as 0x504B0506 and revert to 0x06054B50.
                int flag = revertInt(apkAccess.readInt());
                if (flag == HEADER_DIR_END) {
                    long entryPos = offset + COMMENT_LENGTH_OFFSET;
                    apkAccess.seek(entryPos);
                    // Read as a signed short, so a comment length above 32767 comes out negative
                    // and is skipped.
                    short sectionLength = revertShort(apkAccess.readShort());
                    // the comment holds the channel flag followed by the channel number
                    if (sectionLength >= 8) {
                        apkAccess.seek(entryPos + 2);
                        int sectionType = revertInt(apkAccess.readInt());
                        if (sectionType == CHANNEL_FLAG) {
                            // The channel number follows the flag at comment offset 4 and is also
                            // little-endian.
                            channelNo = revertInt(apkAccess.readInt());
                            if (Env.DEBUG_LOG) {
                                Log.d(TAG, String.format("channelNo=0x%08x", channelNo));
                            }
                        }
                    }
                    break;
                }
            }
        } catch (Throwable e) {
            if (Env.DEBUG_LOG) {
                Log.e(TAG, "" + e);
            }
        } finally {
            if (apkAccess != null) {
                try {
                    apkAccess.close();
                } catch (IOException e) {
                    if (Env.DEBUG_LOG) {
                        Log.e(TAG, "" + e);
                    }
                }
            }
        }
        return channelNo;
    }

    /**
     * Swaps the two bytes, so 0x1234 becomes 0x3412.
     */
    public static short revertShort(short s) {
        return (short) ((0xFF & (s >> 0)) << 8 | (0xFF & (s >> 8)));
    }

    /**
     * Reverses the byte order, so 0x11223344 becomes 0x44332211.
     */
    public static int revertInt(int value) {
        return (0xFF & (value >> 0)) << 24
                | (0xFF & (value >> 8)) << 16
                | (0xFF & (value >> 16)) << 8
                | (0xFF & (value >> 24));
    }
}
