/*
 * Checks that Gson, with AnimationDeserializer registered for Animation, reads linkage video JSON
 * into LinkageVideoParam. It also checks that the text from toString parses back to the same
 * values. One test covers six spring transitions and a bezier transition through a full round
 * trip. The other shows that the deserializer chooses the subclass from the "type" field and
 * yields null for a type it does not know or for a missing type.
 */
package com.miui.miwallpaper.linkage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

public class LinkageVideoParamTest {
    private static final String[] ANIMS =
            {"aodToLockAnim", "lockToAodAnim", "lockToHomeAnim", "homeToLockAnim", "homeToAodAnim", "aodToHomeAnim"};
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Animation.class, new AnimationDeserializer()).create();

    @Test
    public void parsesConfigAndWritesItBack() {
        StringBuilder json = new StringBuilder("{\"lockFrame\":120,\"videoPath\":\"/v.mp4\",\"previewPath\":\"/p.png\"");
        for (int i = 0; i < ANIMS.length; i++) {
            // Index i sets damping 0.(i+1) and response (i+1).5. For example, i=0 gives 0.1 and
            // 1.5, and i=5 gives 0.6 and 6.5.
            json.append(",\"").append(ANIMS[i]).append("\":{\"type\":\"spring\",\"damping\":0.")
                    .append(i + 1).append(",\"response\":").append(i + 1).append(".5}");
        }
        LinkageVideoParam param = gson.fromJson(json.append('}').toString(), LinkageVideoParam.class);
        check(param);
        // Passes only if toString emits JSON that this same Gson can read back with every field
        // intact.
        check(gson.fromJson(param.toString(), LinkageVideoParam.class));

        // A bezier transition is read and written back as one.
        LinkageVideoParam bezier = gson.fromJson(
                "{\"homeToAodAnim\":{\"type\":\"bezier\",\"durationMs\":300,\"cx1\":0.25}}", LinkageVideoParam.class);
        // The cast throws if the written-back transition loses its "bezier" type.
        BezierAnimation b = (BezierAnimation) gson.fromJson(bezier.toString(), LinkageVideoParam.class).getHomeToAodAnim();
        assertEquals(300, b.getDurationMs());
        assertEquals(0.25f, b.getCx1(), 0f);
    }

    private static void check(LinkageVideoParam p) {
        assertEquals(120, p.getLockFrame());
        assertEquals("/v.mp4", p.getVideoPath());
        assertEquals("/p.png", p.getPreviewPath());
        Animation[] anims = {p.getAodToLockAnim(), p.getLockToAodAnim(), p.getLockToHomeAnim(),
                p.getHomeToLockAnim(), p.getHomeToAodAnim(), p.getAodToHomeAnim()};
        for (int i = 0; i < anims.length; i++) {
            SpringAnimation s = (SpringAnimation) anims[i];
            assertEquals("spring", s.getType());
            // (i+1)/10f matches the digit written into the JSON, for example 3/10f for "0.3".
            assertEquals((i + 1) / 10f, s.getDamping(), 1e-6f);
            assertEquals(i + 1.5f, s.getResponse(), 1e-6f);
        }
    }

    @Test
    public void deserializerPicksClassByType() {
        // A type of "linear" is not a known subclass, so the deserializer returns null.
        assertNull(gson.fromJson("{\"type\":\"linear\",\"damping\":1}", Animation.class));
        // With no type field at all, the result is also null.
        assertNull(gson.fromJson("{\"damping\":1}", Animation.class));
        BezierAnimation b = (BezierAnimation) gson.fromJson(
                "{\"type\":\"bezier\",\"durationMs\":300,\"cx1\":0.1,\"cy1\":0.2,\"cx2\":0.3,\"cy2\":0.4}", Animation.class);
        assertEquals("bezier", b.getType());
        assertEquals(300, b.getDurationMs());
        assertEquals(0.1f, b.getCx1(), 0f);
        assertEquals(0.2f, b.getCy1(), 0f);
        assertEquals(0.3f, b.getCx2(), 0f);
        assertEquals(0.4f, b.getCy2(), 0f);
        Animation s = gson.fromJson("{\"type\":\"spring\",\"damping\":0.8,\"response\":0.3}", Animation.class);
        assertTrue(s instanceof SpringAnimation);
        assertEquals(0.8f, ((SpringAnimation) s).getDamping(), 0f);
    }
}
