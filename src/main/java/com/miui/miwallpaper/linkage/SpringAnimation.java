/*
 * Spring-type transition: Gson fills damping and response from same-named JSON keys when the tag
 * is "spring", and toString prints them with the tag.
 */
package com.miui.miwallpaper.linkage;

public class SpringAnimation extends Animation {

    float damping;
    float response;

    public float getDamping() {
        return damping;
    }

    public float getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "SpringAnimation{" +
                "damping=" + damping +
                ", response=" + response +
                ", type='" + type + '\'' +
                '}';
    }
}
