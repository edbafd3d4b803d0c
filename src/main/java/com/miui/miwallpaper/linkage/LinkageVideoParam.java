/*
 * Gson-mapped settings for a linked wallpaper video: the lock-screen frame, the video and preview
 * file paths, and one timing spec for each transition between the aod, lock and home states. Each
 * spec is a BezierAnimation or a SpringAnimation. It is null when its JSON object is missing or
 * has an unrecognized type, so callers check for null before casting. Only the two paths can
 * change after construction; everything else is read through getters.
 */
package com.miui.miwallpaper.linkage;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class LinkageVideoParam {
    public static final int DEFAULT_TOTAL_FRAME_COUNT = 2400;

    @SerializedName("lockFrame")
    int lockFrame;
    String videoPath;
    String previewPath;
    /**
     * Declared as Animation, so AnimationDeserializer picks bezier or spring by each transition's
     * type; callers cast to reach that subclass's fields.
     */
    @SerializedName("aodToLockAnim")
    Animation aodToLockAnim;
    @SerializedName("lockToAodAnim")
    Animation lockToAodAnim;
    @SerializedName("lockToHomeAnim")
    Animation lockToHomeAnim;
    @SerializedName("homeToLockAnim")
    Animation homeToLockAnim;
    @SerializedName("homeToAodAnim")
    Animation homeToAodAnim;
    @SerializedName("aodToHomeAnim")
    Animation aodToHomeAnim;

    /**
     * Assigns every field as given without validation, so null paths and null animations pass
     * straight through to the getters.
     */
    public LinkageVideoParam(
            int lockFrame, String videoPath, String previewPath,
            Animation aodToLockAnim,
            Animation lockToAodAnim,
            Animation lockToHomeAnim,
            Animation homeToLockAnim,
            Animation homeToAodAnim,
            Animation aodToHomeAnim) {
        this.lockFrame = lockFrame;
        this.videoPath = videoPath;
        this.previewPath = previewPath;
        this.aodToLockAnim = aodToLockAnim;
        this.lockToAodAnim = lockToAodAnim;
        this.lockToHomeAnim = lockToHomeAnim;
        this.homeToLockAnim = homeToLockAnim;
        this.homeToAodAnim = homeToAodAnim;
        this.aodToHomeAnim = aodToHomeAnim;
    }

    /**
     * The path setters are the only mutators, which lets a caller replace the paths after the
     * object has been parsed.
     */
    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public int getLockFrame() {
        return lockFrame;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public Animation getAodToLockAnim() {
        return aodToLockAnim;
    }

    public Animation getLockToAodAnim() {
        return lockToAodAnim;
    }

    public Animation getLockToHomeAnim() {
        return lockToHomeAnim;
    }

    public Animation getHomeToLockAnim() {
        return homeToLockAnim;
    }

    public Animation getHomeToAodAnim() {
        return homeToAodAnim;
    }

    public Animation getAodToHomeAnim() {
        return aodToHomeAnim;
    }

    @Override
    public String toString() {
        // Serializes with a fresh default Gson instance, so no custom adapters registered
        // elsewhere take part in this output.
        return new Gson().toJson(this);
    }
}
