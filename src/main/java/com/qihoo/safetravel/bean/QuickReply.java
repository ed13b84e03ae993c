/*
 * Holds the text of one preset quick reply, mapped by Gson to and from the JSON key content.
 */
package com.qihoo.safetravel.bean;

import com.google.gson.annotations.SerializedName;

public class QuickReply {

    @SerializedName("content")
    public String content;

    @Override
    public String toString() {
        return "QuickReply{" +
                "content='" + content + '\'' +
                '}';
    }
}
