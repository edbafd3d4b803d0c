/*
 * Gson adapter for the abstract Animation type: it reads the object's "type" tag and deserializes
 * that same object as a BezierAnimation or a SpringAnimation.
 */
package com.miui.miwallpaper.linkage;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class AnimationDeserializer implements JsonDeserializer<Animation> {
    public AnimationDeserializer() {
    }

    @Override
    public Animation deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        JsonElement typeJsonElement = object.get("type");
        // A missing tag, or any tag other than exactly "bezier" or "spring" (the match is
        // case-sensitive), falls through to null, so the owning field stays null instead of
        // failing the parse.
        if (typeJsonElement != null) {
            String animationType = typeJsonElement.getAsString();
            switch (animationType) {
                case Animation.TYPE_BEZIER:
                    return context.deserialize(object, BezierAnimation.class);
                case Animation.TYPE_SPRING:
                    return context.deserialize(object, SpringAnimation.class);
            }
        }
        return null;
    }
}
