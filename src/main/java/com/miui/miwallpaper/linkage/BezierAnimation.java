/*
 * Bezier-type transition spec: a duration in milliseconds and two control points, (cx1, cy1) and
 * (cx2, cy2). Gson fills them from JSON keys named like the fields, since none of them carries
 * @SerializedName.
 */
package com.miui.miwallpaper.linkage;

public class BezierAnimation extends Animation {
    int durationMs;
    float cx1;
    float cy1;
    float cx2;
    float cy2;

    public float getCx2() {
        return cx2;
    }

    public float getCy1() {
        return cy1;
    }

    public float getCx1() {
        return cx1;
    }

    public int getDurationMs(){
        return durationMs;
    }

    public float getCy2() {
        return cy2;
    }

    @Override
    public String toString() {
        return "Animation{" +
                "type='" + type + '\'' +
                ", durationMs=" + durationMs +
                ", cx1=" + cx1 +
                ", cy1=" + cy1 +
                ", cx2=" + cx2 +
                ", cy2=" + cy2 +
                '}';
    }
}
