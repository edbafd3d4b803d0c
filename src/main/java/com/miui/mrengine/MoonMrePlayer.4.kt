package com.miui.mrengine

import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Float4
import com.google.android.filament.utils.KTX1Loader
import com.google.android.filament.utils.RotationsOrder
import com.google.android.filament.utils.rotation
import com.xiaomi.filamentplayer.FilamentPlayer

class MoonMrePlayer(windowNative : Any) : FilamentPlayer(windowNative) {
    private lateinit var atomMaterial: Material
    private lateinit var atomMaterialInstance: MaterialInstance
    private lateinit var skyPlaneMaterial: Material
    private lateinit var skyPlaneMaterialInstance: MaterialInstance
    private lateinit var baseColor: Texture
    private lateinit var normal: Texture
    private lateinit var skyPlaneBaseColor: Texture
    private lateinit var skyPlaneNoise: Texture
    private lateinit var material: Material
    private lateinit var materialInstance: MaterialInstance
    private lateinit var sampler: TextureSampler
    private lateinit var engine: Engine

    private lateinit var satelliteMaterial: Material
    private lateinit var satelliteBaseColorMap: Texture
    private lateinit var satelliteMaterialInstance: MaterialInstance

    // Current values passed to the materials' stateValue, skyValue and darkValue parameters
    private var realTimeStateValue: Float = 0.0f
    private var realTimeSkyValue: Float = 0.0f
    private var realTimeDarkValue: Float = 0.0f

    /**
     * Call only after engine and all four Material fields are assigned. Otherwise the lateinit
     * reads throw UninitializedPropertyAccessException.
     */
    private fun setupMaterial() {
        materialInstance = material.createInstance()
        // This one sampler is shared by every texture parameter on all three instances that take
        // textures, so its filter and wrap settings apply to each of them.
        sampler = TextureSampler()
        // Set anisotropy level of the shared sampler
        sampler.anisotropy = 1.0f
        val skyBasecolorBuffer = readCompressedAsset("texture-compressed/basecolor_astc8x8_srgb_mipmap14_veryfast.ktx")
        baseColor = KTX1Loader.createTexture(engine, skyBasecolorBuffer)
        val skyNoramlBuffer = readCompressedAsset("texture-compressed/normal_fsn_strength1_ss4_astc8x8_linear_mipmap14_veryfast.ktx")
        normal = KTX1Loader.createTexture(engine, skyNoramlBuffer)
        
        // Configure texture sampler filtering and wrap modes
        sampler.magFilter = TextureSampler.MagFilter.LINEAR
        sampler.minFilter = TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR
        sampler.wrapModeS = TextureSampler.WrapMode.REPEAT
        sampler.wrapModeR = TextureSampler.WrapMode.REPEAT
        materialInstance.setParameter("baseColor", baseColor, sampler)
        materialInstance.setParameter("normal", normal, sampler)
        materialInstance.setParameter("lightColor0", 1.82398f, 2.05841f, 2.09644f, 1.4f)
        materialInstance.setParameter("aodDarkColor", 0.15000f, 0.15000f, 0.15000f, 1.00000f)
        materialInstance.setParameter("bumpPower", 1.00000f)
        // The realTime fields are copied in at their current values (0 on first setup). A later
        // change to a field reaches a material only when setParameter is called again.
        materialInstance.setParameter("stateValue", realTimeStateValue)
        materialInstance.setParameter("lightPower", 1.35000f)
        materialInstance.setParameter("lightPower2", 1.15000f)
        // 209/255 ≈ 0.82 alpha.
        materialInstance.setParameter("innerAtomColor", 0.23430f, 0.37321f, 0.40619f, 209f/255f)
        materialInstance.setParameter("innerAtomPower", 1.35000f, 0.73000f, 3.91000f, 0.00000f)
        materialInstance.setParameter("innerAtomStrength", 0.88000f, 0.03000f, 0.91000f, 0.00000f)
        materialInstance.setParameter("innerAtomEdgeColor", 0.15243f, 0.33520f, 0.38128f, 1.00000f)
        materialInstance.setParameter("innerAtomEdgePower", 8.68000f, 1.39000f, 8.92000f, 0.00000f)
        materialInstance.setParameter("innerAtomEdgeStrength", 1.05000f, 0.76000f, 0.20000f, 0.00000f)
        materialInstance.setParameter("darkValue", realTimeDarkValue)
        materialInstance.setParameter("dark", 1.00000f)
        materialInstance.setParameter("darkAdd", 0.005f)
        materialInstance.setParameter("aodValue", 1.00000f)

        atomMaterialInstance = atomMaterial.createInstance()
        atomMaterialInstance.setParameter("outerAtomColor", 0.18793f, 0.47288f, 0.62319f, 1.00000f)
        atomMaterialInstance.setParameter("outerAtomColorLow", 0.84653f, 0.95044f, 1.00000f, 1.00000f)
        atomMaterialInstance.setParameter("outerAtomHeight", 0.06f, 0.055f, 0.065f, 0.00000f)
        atomMaterialInstance.setParameter("outerAtomPower", 6.66000f, 14.55000f, 46.52000f, 2.00000f)
        atomMaterialInstance.setParameter("outerAtomStrength", 2.76000f, 2.80000f, 2.77000f, 0.00000f)
        atomMaterialInstance.setParameter("stateValue", realTimeStateValue)
        atomMaterialInstance.setParameter("phraseShellPower", 0.85000f)
        atomMaterialInstance.setParameter("objectPos", 0.00000f, 0.00000f, 1.20000f, 0.00000f)
        atomMaterialInstance.setParameter("aodValue", 1.00000f)

        val skyBackgroundBuffer = readCompressedAsset("texture-compressed/skybox_astc12x12_nomipmap_srgb_veryfast.ktx")
        skyPlaneBaseColor = KTX1Loader.createTexture(engine, skyBackgroundBuffer)
        val skyNoiseBuffer = readCompressedAsset("texture-compressed/noise.ktx")
        skyPlaneNoise = KTX1Loader.createTexture(engine, skyNoiseBuffer)
        // The sky plane textures must exist before they are bound below.
        skyPlaneMaterialInstance = skyPlaneMaterial.createInstance()
        skyPlaneMaterialInstance.setParameter("skyPlaneBaseColor", skyPlaneBaseColor, sampler)
        skyPlaneMaterialInstance.setParameter("skyPlaneNoise", skyPlaneNoise, sampler)
        skyPlaneMaterialInstance.setParameter("tint", 0f, 0f, 0f, 1f)
        skyPlaneMaterialInstance.setParameter("exposure", 3.02252f)
        skyPlaneMaterialInstance.setParameter("skyValue", realTimeSkyValue)
        skyPlaneMaterialInstance.setParameter("aodValue", 1.00000f)

        // Satellite material
        val skyTextureBuffer = readCompressedAsset("texture-compressed/satellite_basecolor_astc8x8_srgb.ktx")
        satelliteBaseColorMap = KTX1Loader.createTexture(engine, skyTextureBuffer)
        satelliteMaterialInstance = satelliteMaterial.createInstance()
        satelliteMaterialInstance.setParameter("baseColorMap", satelliteBaseColorMap, sampler)
        
        // Light direction: the rotated +Z axis, converted to right-handed coordinates
        val lightEuler = Float3(41f, -466f, -277f)
        // Uses w = 0 so the vector is treated as a direction and only rotation applies. The angles
        // are in degrees and applied in YXZ order. -466° equals -106° and -277° equals 83° after
        // wrapping by 360°.
        val lightRotMatrix = lhToRh(rotation(lightEuler, RotationsOrder.YXZ)).times(Float4(0f, 0f, 1f, 0f))
        // Only x, y and z are passed; the w component of the result stays 0.
        satelliteMaterialInstance.setParameter("lightDir", lightRotMatrix.x, lightRotMatrix.y, lightRotMatrix.z)
        // 8-bit channels scaled to 0..1: 235/255 ≈ 0.922, 249/255 ≈ 0.976, and blue and alpha are
        // 1.0.
        satelliteMaterialInstance.setParameter("lightColor", 235f / 255f, 249f / 255f, 255f / 255f, 255f / 255f)
    }
}
