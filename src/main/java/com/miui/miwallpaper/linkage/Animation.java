/*
 * Base for transition timing specs; type holds the JSON tag that AnimationDeserializer switches
 * on.
 */
package com.miui.miwallpaper.linkage;

import com.google.gson.annotations.SerializedName;

public abstract class Animation {
    static final String TYPE_BEZIER = "bezier";
    static final String TYPE_SPRING = "spring";

    @SerializedName("type")
    String type;

    public String getType() {
        return type;
    }
}
