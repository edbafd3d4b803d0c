package com.miui.mrengine

import com.google.android.filament.Camera
import com.google.android.filament.Scene
import com.google.android.filament.View
import com.google.android.filament.utils.Float3
import com.xiaomi.filamentplayer.FilamentPlayer

class MoonMrePlayer : FilamentPlayer() {
    companion object {
        private const val MSAA_SAMPLE_2 = 2
    }

    private lateinit var camera: Camera
    private lateinit var scene: Scene
    private lateinit var view: View
    /**
     * Each slot starts with a default MoonPhrase, so the array never holds null before
     * setupMoonPhrase runs. The setup functions write fixed indices, so each array's size must
     * match its table: an extra entry throws ArrayIndexOutOfBoundsException.
     */
    private var phrase: Array<MoonPhrase> = Array(15) { MoonPhrase() }
    private var homePhrase: Array<HomePhrase> = Array(5) { HomePhrase() }
    private var lockPhrase: Array<MoonPhrase> = Array(15) { MoonPhrase() }

    /**
     * The third vector's first component runs from -100 at index 0, through 0 at index 7, to 100
     * at index 14, in steps of about 16.6. Keep entries in that order when editing.
     */
    private fun setupMoonPhrase() {
        phrase[0] = MoonPhrase(Float3(0.0f, -180.0f, 0.0f), Float3(17.24f, 99.89f, -11.53f),
            Float3(-100.0f, 0.0f, 0.0f))
        phrase[1] = MoonPhrase(Float3(-5.5f, -143.0f, 180.0f), Float3(17.24f, 99.89f, -11.53f),
            Float3(-90.0f, 0.5f, 0.0f))
        phrase[2] = MoonPhrase(Float3(-9.6f, -126.5f, 0.0f), Float3(17.24f, 99.89f, -11.53f),
            Float3(-83.2f, 0.7f, 0.0f))
        phrase[3] = MoonPhrase(Float3(-9.6f, -120.7f, 0.0f), Float3(16.61f, 97.3f, -11.53f),
            Float3(-66.6f, 0.7f, 0.0f))
        phrase[4] = MoonPhrase(Float3(-9.6f, -88.8f, 0.0f), Float3(15.62f, 96.6f, -11.53f),
            Float3(-50.0f, 0.7f, 0.0f))
        phrase[5] = MoonPhrase(Float3(-9.6f, -61.1f, 0.0f), Float3(13.0f, 94.3f, -11.53f),
            Float3(-33.2f, 0.85f, 0.0f))
        phrase[6] = MoonPhrase(Float3(-9.6f, -47.3f, 0.0f), Float3(11.0f, 92.1f, -11.53f),
            Float3(-16.6f, 0.85f, 0.0f))
        phrase[7] = MoonPhrase(Float3(0.0f, 0.0f, 0.0f), Float3(5.3f, 90.2f, -11.5f),
            Float3(0.0f, 1.0f, 0.0f))
        phrase[8] = MoonPhrase(Float3(-18.8f, 38.05f, 0.0f), Float3(3.7f, 85.0f, -11.53f),
            Float3(16.6f, 0.85f, 0.0f))
        phrase[9] = MoonPhrase(Float3(-24.8f, 49.5f, 0.0f), Float3(-20.6f, 79.8f, -11.53f),
            Float3(33.2f, 0.85f, 0.0f))
        phrase[10] = MoonPhrase(Float3(-17.8f, 90.2f, 0.0f), Float3(-27.0f, 69.3f, -11.5f),
            Float3(50.0f, 0.7f, 0.0f))
        phrase[11] = MoonPhrase(Float3(-19.6f, 114.2f, 0.0f), Float3(-6.4f, 98.2f, 14.9f),
            Float3(66.6f, 0.7f, 0.0f))
        phrase[12] = MoonPhrase(Float3(-15.9f, 129.08f, 0.0f), Float3(-6.0f, 76.6f, 0.3f),
            Float3(83.2f, 0.7f, 0.0f))
        phrase[13] = MoonPhrase(Float3(-4.4f, 139.02f, 0.0f), Float3(7.9f, 95.6f, -4.3f),
            Float3(90.0f, 0.7f, 0.0f))
        phrase[14] = MoonPhrase(Float3(4.6f, 156.6f, 0.0f), Float3(17.2f, 99.89f, -11.53f),
            Float3(100.0f, 0.5f, 0.0f))
    }

    private fun setupHomePhrase() {
        homePhrase[0] = HomePhrase(Float3(187.9f, 124.4f, 180.0f), Float3(-19.3f, 76.43f, -15.4f),
            Float3(-0.11f, -0.05f, -15.92f))
        homePhrase[1] = HomePhrase(Float3(159.3f, 128.51f, 180.0f), Float3(130.9f, 118.2f, -24.1f),
            Float3(0.0f, 0.0f, -16.8f))
        homePhrase[2] = HomePhrase(Float3(35.2f, 45.64f, 0.0f), Float3(7.1f, -132.7f, -21.18f),
            Float3(0.0f, 0.0f, -15.07f))
        homePhrase[3] = HomePhrase(Float3(147.7f, 117.48f, 180.0f), Float3(-36.2f, 38.3f, -25.9f),
            Float3(-0.02f, -0.07f, -16.63f))
        homePhrase[4] = HomePhrase(Float3(-2.7f, 49.8f, 0.0f), Float3(-57.3f, 189.6f, -94.5f),
            Float3(0.0f, 0.0f, -16.4f))
    }

    /**
     * Entries come in three groups of five (0-4, 5-9, 10-14). Within a group, the first and third
     * vectors are the same and only the second varies.
     */
    private fun setupLockPhrase() {
        lockPhrase[0] = MoonPhrase(Float3(-115.2f, 98.1f, 119.5f), Float3(117.9f, 7.4f, -27.9f),
            Float3(-0.7f, 0.3f, -15.3f))
        lockPhrase[1] = MoonPhrase(Float3(-115.2f, 98.1f, 119.5f), Float3(-172.2f, 26.0f, 18.7f),
            Float3(-0.7f, 0.3f, -15.3f))
        lockPhrase[2] = MoonPhrase(Float3(-115.2f, 98.1f, 119.5f), Float3(-165.7f, -31.1f, 58.9f),
            Float3(-0.7f, 0.3f, -15.3f))
        lockPhrase[3] = MoonPhrase(Float3(-115.2f, 98.1f, 119.5f), Float3(-158.5f, 77.0f, 0.5f),
            Float3(-0.7f, 0.3f, -15.3f))
        lockPhrase[4] = MoonPhrase(Float3(-115.2f, 98.1f, 119.5f), Float3(-106.3f, 35.8f, -13.4f),
            Float3(-0.7f, 0.3f, -15.3f))
        lockPhrase[5] = MoonPhrase(Float3(37.9f, 97.8f, 0.0f), Float3(-25.6f, -5.5f, 123.7f),
            Float3(0.6f, -0.1f, -13.3f))
        lockPhrase[6] = MoonPhrase(Float3(37.9f, 97.8f, 0.0f), Float3(-53.2f, 186.4f, -43.0f),
            Float3(0.6f, -0.1f, -13.3f))
        lockPhrase[7] = MoonPhrase(Float3(37.9f, 97.8f, 0.0f), Float3(-97.1f, 5.3f, 126.4f),
            Float3(0.6f, -0.1f, -13.3f))
        lockPhrase[8] = MoonPhrase(Float3(37.9f, 97.8f, 0.0f), Float3(-49.8f, -30.2f, 121.8f),
            Float3(0.6f, -0.1f, -13.3f))
        lockPhrase[9] = MoonPhrase(Float3(37.9f, 97.8f, 0.0f), Float3(-81.3f, 7.9f, 135.7f),
            Float3(0.6f, -0.1f, -13.3f))
        lockPhrase[10] = MoonPhrase(Float3(146.9f, 85.5f, 180.0f), Float3(-167.9f, 60.7f, -23.09f),
            Float3(-0.7f, 0.3f, -15.3f))
        lockPhrase[11] = MoonPhrase(Float3(146.9f, 85.5f, 180.0f), Float3(-59.8f, -65.4f, 61.8f),
            Float3(-0.7f, 0.3f, -15.3f))
        lockPhrase[12] = MoonPhrase(Float3(146.9f, 85.5f, 180.0f), Float3(23.7f, 61.3f, 8.7f),
            Float3(-0.7f, 0.3f, -15.3f))
        lockPhrase[13] = MoonPhrase(Float3(146.9f, 85.5f, 180.0f), Float3(45.5f, -28.8f, -73.0f),
            Float3(-0.7f, 0.3f, -15.3f))
        lockPhrase[14] = MoonPhrase(Float3(146.9f, 85.5f, 180.0f), Float3(60.5f, 0.9f, -17.1f),
            Float3(-0.7f, 0.3f, -15.3f))
    }

    /**
     * camera, scene and view are lateinit, so they must be assigned before this runs. Otherwise
     * access throws UninitializedPropertyAccessException.
     */
    private fun setupView() {
        lowLoadMode = false
        view.setDepthBuffer16Bit(true)
        view.setScreenSpaceRefractionEnabled(false)
        view.setShadowingEnabled(false)
        view.setPostProcessingEnabled(false)
        view.setCamera(camera)
        view.setScene(scene)
        // The getter returns the options object and the setter sends it to the engine. Changing
        // the returned object without assigning it back may not take effect.
        view.renderQuality = view.renderQuality.also {
            it.hdrColorBuffer = View.QualityLevel.LOW
        }
        view.dynamicResolutionOptions = view.dynamicResolutionOptions.also {
            it.enabled = true
            it.quality = View.QualityLevel.LOW
        }
        // View-level antialiasing is off here; smoothing comes from the two-sample MSAA set below.
        view.antiAliasing = View.AntiAliasing.NONE
        view.dithering = View.Dithering.NONE
        view.multiSampleAntiAliasingOptions = view.multiSampleAntiAliasingOptions.also {
            it.enabled = true
            it.sampleCount = MSAA_SAMPLE_2
        }
    }
}
