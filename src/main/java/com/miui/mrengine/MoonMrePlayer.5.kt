package com.miui.mrengine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.res.AssetManager
import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Scene
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.TransformManager
import com.google.android.filament.View
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.KTX1Loader
import com.google.android.filament.utils.Quaternion
import com.google.android.filament.utils.RotationsOrder
import com.google.android.filament.utils.rotation
import com.google.android.filament.utils.scale
import com.google.android.filament.utils.slerp
import com.google.android.filament.utils.translation
import com.google.android.filament.utils.transpose
import com.miui.sample_miui_demo_moon.Mesh
import com.miui.sample_miui_demo_moon.loadMesh
import com.xiaomi.filamentplayer.FilamentPlayer
import java.nio.ByteBuffer

// This file shows part of the class MoonMrePlayer. This part loads the part meshes and their
// textures, and drives the satellite's animations.
// Members used here, declared in other parts:
//   fun resetAnimatorDurationScale()
//   private fun lhToRh(lhm: Mat4): Mat4
//   private fun readUncompressedAsset(assetName: String): ByteBuffer
class MoonMrePlayer : FilamentPlayer() {
    companion object {
    }

    private lateinit var engine: Engine
    private lateinit var material: Material
    private lateinit var partsMaterial: Material
    private lateinit var sampler: TextureSampler
    private lateinit var scene: Scene
    private lateinit var rm: RenderableManager
    private var sphere = 0
    private var satellite = 0
    private lateinit var view: View

    private val partsLightPower = floatArrayOf(3.0f, 3.7f, 3.8f, 3.6f)
    private var curHomePhrase = 0
    private lateinit var realTimeMoonPos: Float3
    private lateinit var realTimeSatellitePos: Float3
    private lateinit var realTimeSatelliteRootPos: Float3
    private lateinit var realTimeSatelliteEuler: Float3
    private var realTimeSatelliteScale = 0f
    private lateinit var satelliteLockKeyPos: Float3
    private lateinit var satelliteLockKeyEuler: Float3
    private lateinit var satelliteAodPos: Float3
    private lateinit var satelliteAodEuler: Float3
    private lateinit var realTimeSatellitePosOffset: Float3
    private var isSatelliteFly = false
    private val animatorSatelliteAodFirst = ValueAnimator.ofFloat(0f, 1f)
    private val animatorSatelliteAodSecond = ValueAnimator.ofFloat(0f, 1f)
    private var satelliteLayerMask = 0
    private lateinit var partsLayerMask: IntArray
    private var partMesh = Array<Mesh?>(5) { null }
    private var partBaseColor = Array<Texture?>(5) { null }
    private var partMaterials = Array<MaterialInstance?>(5) { null }
    private lateinit var mesh: Mesh
    private var isFirstHomeTrans = true
    private lateinit var satelliteMesh: Mesh
    private lateinit var tm: TransformManager
    private lateinit var assets: AssetManager

    /**
     * Loads part partIdx (0..4) once. Later calls for the same index do nothing, because
     * partMesh[partIdx] stays non-null after the first load.
     */
    private fun loadPartMeshAndTexture(partIdx:Int){
        // The shared part material is built only on the first call. It must exist before any
        // createInstance below.
        if(isFirstHomeTrans){ //第一次加载homepart资源
            var buffer = readUncompressedAsset("materials/part.filamat")
            partsMaterial = Material.Builder().payload(buffer, buffer.remaining()).build(engine)
            isFirstHomeTrans = false
        }

        if(partMesh[partIdx] == null){
            partMaterials[partIdx] = partsMaterial.createInstance()
            // Asset names are 1-based: partIdx 0 reads part1 files.
            var buffer = readCompressedAsset("texture-compressed/part${partIdx + 1}_astc8x8_srgb_veryfast.ktx")
            partBaseColor[partIdx] = KTX1Loader.createTexture(engine, buffer)
            partMaterials[partIdx]!!.setParameter("baseColor", partBaseColor[partIdx]!!, sampler)
            // The light power is taken from curHomePhrase at load time only, which must be 0..3 to
            // index partsLightPower.
            partMaterials[partIdx]!!.setParameter("lightPower", partsLightPower[curHomePhrase])
            partMaterials[partIdx]!!.setParameter("alpha", 1.0f)
            partMaterials[partIdx]!!.setParameter("dark", 1.0f)
            partMaterials[partIdx]!!.setParameter("aodValue", 1.0f)
            partMaterials[partIdx]!!.setParameter("fadeValue", 1.0f)

            val materials = mapOf("DefaultMaterial" to partMaterials[partIdx]!!)
            val mesh = loadMesh(assets, "models/part${partIdx + 1}.filamesh", materials, engine)

            // Parts 2 and 3 start shrunk to 0.01. The others start at 0.995.
            if (partIdx == 2 || partIdx == 3) {
                var m = transpose(scale(Float3(0.01f))).toFloatArray()
                tm.setTransform(tm.getInstance(mesh.renderable), m)
            } else {
                var m = transpose(scale(Float3(0.995f))).toFloatArray()
                tm.setTransform(tm.getInstance(mesh.renderable), m)
            }

            partMesh[partIdx] = mesh
            scene.addEntity(partMesh[partIdx]!!.renderable)

            val ti = tm.getInstance(partMesh[partIdx]!!.renderable)
            // Parenting to sphere makes the scale above local to the sphere's transform, so the
            // part follows it.
            tm.setParent(ti, tm.getInstance(sphere))
            // Mask 0xff replaces every layer bit with this part's mask.
            rm.setLayerMask(rm.getInstance(partMesh[partIdx]!!.renderable), 0xff, partsLayerMask[partIdx])
        }
    }

    private fun readCompressedAsset(assetName: String): ByteBuffer {
        val input = assets.open(assetName)
        val bytes = ByteArray(input.available())
        input.read(bytes)
        return ByteBuffer.wrap(bytes)
    }

    /**
     * Plays two stages in sequence. The first goes from the current pose to the lock-key pose in
     * 400 ms, scaling 1.0 to 0.2. The second goes on to the AOD pose in 1100 ms, scaling 0.2 to
     * 0.1.
     */
    private fun satelliteAodTransForm(){
        // Start values are captured now. The listeners reassign realTimeSatellitePos and
        // realTimeSatelliteEuler, so interpolating from those fields would drift.
        val startSatellitePos = realTimeSatellitePos
        val keySatellitePos = satelliteLockKeyPos
        val startSatelliteQuaternion = Quaternion.fromEuler(realTimeSatelliteEuler)
        val keySatelliteQuaternion = Quaternion.fromEuler(satelliteLockKeyEuler)
        val endSatellitePos = satelliteAodPos
        val endSatelliteQuaternion = Quaternion.fromEuler(satelliteAodEuler)

        var animatorSet = AnimatorSet()
        // The animators are reused across calls, so old listeners are removed first to stop them
        // stacking.
        animatorSatelliteAodFirst.removeAllUpdateListeners()
        animatorSatelliteAodFirst.addUpdateListener { v ->
            val fraction = v.animatedFraction
            // Linear interpolation: at fraction 0.5 the position is the midpoint of start and key.
            val v1 = Float3(keySatellitePos.x - startSatellitePos.x, keySatellitePos.y - startSatellitePos.y, keySatellitePos.z - startSatellitePos.z)
            val v2 = Float3(v1.x * fraction, v1.y * fraction, v1.z * fraction)
            realTimeSatellitePos = Float3(startSatellitePos.x + v2.x, startSatellitePos.y + v2.y, startSatellitePos.z + v2.z)
            realTimeSatelliteEuler = slerp(startSatelliteQuaternion, keySatelliteQuaternion, fraction).toEulerAngles()
            // Example: at fraction 0.5, the size is 1.0 + 0.5 * -0.8 = 0.6.
            var newSize = 1.0f + fraction * (0.2f - 1.0f)
            realTimeSatelliteScale = newSize
            // The root is recomputed every frame so it tracks realTimeMoonPos if the moon moves
            // mid-animation.
            realTimeSatelliteRootPos = Float3(realTimeMoonPos.x + realTimeSatellitePosOffset.x,
                realTimeMoonPos.y + realTimeSatellitePosOffset.y, realTimeMoonPos.z + realTimeSatellitePosOffset.z)
            var m = transpose(lhToRh(translation(realTimeSatelliteRootPos))).toFloatArray()
            tm.setTransform(tm.getInstance(satellite), m)

            // Scale is applied first, then YXZ rotation, then translation.
            m = transpose(lhToRh(translation(realTimeSatellitePos) * rotation(realTimeSatelliteEuler, RotationsOrder.YXZ)
                    * scale(Float3(newSize)))).toFloatArray()
            tm.setTransform(tm.getInstance(satelliteMesh.renderable), m)
        }
        animatorSatelliteAodSecond.removeAllUpdateListeners()
        animatorSatelliteAodSecond.addUpdateListener { v ->
            val fraction = v.animatedFraction
            val v1 = Float3(endSatellitePos.x - keySatellitePos.x, endSatellitePos.y - keySatellitePos.y, endSatellitePos.z - keySatellitePos.z)
            val v2 = Float3(v1.x * fraction, v1.y * fraction, v1.z * fraction)
            realTimeSatellitePos = Float3(keySatellitePos.x + v2.x, keySatellitePos.y + v2.y, keySatellitePos.z + v2.z)
            realTimeSatelliteEuler = slerp(keySatelliteQuaternion, endSatelliteQuaternion, fraction).toEulerAngles()
            // Starts at 0.2, where the first stage ended, so the size does not jump.
            var newSize = 0.2f + fraction * (0.1f - 0.2f)
            realTimeSatelliteScale = newSize
            realTimeSatelliteRootPos = Float3(realTimeMoonPos.x + realTimeSatellitePosOffset.x,
                realTimeMoonPos.y + realTimeSatellitePosOffset.y, realTimeMoonPos.z + realTimeSatellitePosOffset.z)
            var m = transpose(lhToRh(translation(realTimeSatelliteRootPos))).toFloatArray()
            tm.setTransform(tm.getInstance(satellite), m)

            m = transpose(lhToRh(translation(realTimeSatellitePos) * rotation(realTimeSatelliteEuler, RotationsOrder.YXZ)
                    * scale(Float3(newSize)))).toFloatArray()
            tm.setTransform(tm.getInstance(satelliteMesh.renderable), m)
        }
        animatorSatelliteAodSecond.removeAllListeners()
        animatorSatelliteAodSecond.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
                // Sets the layer bits chosen by satelliteLayerMask to 0 when the second stage
                // begins.
                view.setVisibleLayers(satelliteLayerMask, 0)
            }
        })
        // In power save mode, or when the satellite is not flying, zero durations jump straight to
        // the end pose.
        animatorSatelliteAodFirst.duration = if(isPowerSaveMode || !isSatelliteFly) 0 else 400
        animatorSatelliteAodSecond.duration = if(isPowerSaveMode || !isSatelliteFly) 0 else 1100
        // The set's interpolator is applied to both stages.
        animatorSet.interpolator = Spring()
        animatorSet.playSequentially(animatorSatelliteAodFirst, animatorSatelliteAodSecond)
        //noinspection AndroidLintAnimatorRunOnUiThread
        animatorSet.start()
    }
}
