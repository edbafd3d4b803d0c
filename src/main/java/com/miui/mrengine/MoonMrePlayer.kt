/*
 * Renders and animates a 3D moon scene with Filament: a moon sphere with an atmosphere shell, one
 * detachable land part at a time, an optional satellite and a textured sky plane. It moves the
 * scene between always-on-display, lock-screen and home-screen poses as sendMessage receives
 * string events. Each transition copies the current realTime* fields as its start values and
 * attaches a ValueAnimator listener. On every tick that listener interpolates toward an entry of
 * the phrase tables and writes transforms, the light direction and material parameters. The
 * realTime* fields are state shared by all animations: each one reads them when it starts and
 * writes them per frame, so an interrupted transition hands off from wherever it stopped. Frames
 * come from a Choreographer callback that re-posts itself and may skip frames to lower the
 * effective rate.
 */
package com.miui.mrengine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.res.AssetManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.Trace
import android.text.TextUtils
import android.util.Log
import android.view.Choreographer
import android.view.Display
import android.view.Surface
import android.view.SurfaceHolder
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.annotation.RequiresApi
import com.google.android.filament.Box
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.LightManager
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.Skybox
import com.google.android.filament.SwapChain
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.TransformManager
import com.google.android.filament.VertexBuffer
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.android.DisplayHelper
import com.google.android.filament.android.UiHelper
import com.google.android.filament.android.UiHelper.ContextErrorPolicy
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Float4
import com.google.android.filament.utils.KTX1Loader
import com.google.android.filament.utils.Mat4
import com.google.android.filament.utils.Quaternion
import com.google.android.filament.utils.RotationsOrder
import com.google.android.filament.utils.Utils
import com.google.android.filament.utils.rotation
import com.google.android.filament.utils.scale
import com.google.android.filament.utils.slerp
import com.google.android.filament.utils.translation
import com.google.android.filament.utils.transpose
import com.miui.sample_miui_demo_moon.Mesh
import com.miui.sample_miui_demo_moon.destroyMesh
import com.miui.sample_miui_demo_moon.loadMesh
import com.xiaomi.filamentplayer.FilamentPlayer
import java.lang.reflect.Field
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.internal.Ref
import kotlin.math.pow
import kotlin.random.Random

// Sky plane vertex layout: float3 position followed by float2 uv
private const val POSITION_SIZE = 3
/**
 * Bytes per sky plane vertex: (3 position + 2 uv) floats × 4 bytes = 20. It is the attribute
 * stride for both POSITION and UV0, and it sizes the vertex ByteBuffer (4 vertices × 20 = 80
 * bytes).
 */
private const val VERTEX_STRIDE = 20
/**
 * Number of quads createSkyPlanes builds; each quad adds 4 vertices and 6 indices, and the index
 * buffer size and the renderable loop both scale with it.
 */
private const val quadRenderCount = 1
/**
 * Scalar applied to every sky plane vertex coordinate, so the unit quad at ±1 becomes ±0.5. The
 * same value sets the bounding box centre depth and half extents, so the box keeps matching the
 * quad.
 */
private const val quadSize = 0.5f

@SuppressLint("StaticFieldLeak")
class MoonMrePlayer constructor(context: Context, holder: SurfaceHolder, displayContext: Context) : FilamentPlayer(context, holder, displayContext) {
    /**
     * The per-frame update functions here take the player as an explicit parameter and write its
     * private fields, so they can be invoked from objects outside the instance. The init block
     * runs when the class is first used, which is before any instance can create an Engine.
     */
    companion object {
        private const val TAG = "MoonMrePlayer"
        /**
         * Sample count written every time the MSAA options are rewritten (setupView, lowMemory,
         * checkAndExitLowMemory, switchLowLoadMode); those methods only toggle the enabled flag
         * and always keep 2 samples.
         */
        private const val MSAA_SAMPLE_2 = 2
        init {
            // Always call Utils.init() to load the native library before calling any filament function.
            Utils.init()
        }

        /**
         * Writes one vertex as five floats (20 bytes) at the buffer's current position and returns
         * the buffer so the last call can chain flip(). Only the position is scaled, never the uv.
         * Example: Vertex(1, -1, 1, 1, 0) with scalar 0.5 writes 0.5, -0.5, 0.5, 1, 0.
         */
        private fun createSkyPlanesPut(data: ByteBuffer, scalar: Float, p: Vertex): ByteBuffer {
            return data.putFloat(p.x * scalar)
                    .putFloat(p.y * scalar)
                    .putFloat(p.z * scalar)
                    .putFloat(p.texU).putFloat(p.texV)
        }

        // 锁屏转场的逐帧更新：按动画进度插值星球、光照、相机与材质参数
        internal fun lockTransFormUpdate(
            startMoonQuaternion: Quaternion,
            endMoonQuaternion: Quaternion,
            player: MoonMrePlayer,
            startLightQuaternion: Quaternion,
            endLightQuaternion: Quaternion,
            isSeekBar: Boolean,
            endMoonPos: Float3,
            startMoonPos: Float3,
            cameraXShift: Double,
            partAlpha: Float,
            fov: Double,
            cameraPosZ: Double,
            skyValue: Float,
            stateValue: Float,
            darkValue: Float,
            v: ValueAnimator
        ) {
            // animatedFraction is the fraction after the interpolator, so every value below
            // follows the interpolator that lockTransForm set on the animator, not elapsed time.
            // The same factor drives every channel, so all of them reach their lock targets on the
            // same tick.
            val factor = v.animatedFraction
            // Rotations are blended as quaternions with slerp to take the short arc, then turned
            // back into Euler angles because rotation(), optimizeRot and the later transitions all
            // work with Euler triples.
            player.realTimeMoonEuler =
                slerp(startMoonQuaternion, endMoonQuaternion, factor).toEulerAngles()
            player.realTimeLightEuler =
                slerp(startLightQuaternion, endLightQuaternion, factor).toEulerAngles()
            // When isSeekBar is set, the step is taken from the live realTimeMoonPos, which this
            // same function overwrites each tick. The motion therefore closes a fraction of the
            // remaining gap each frame and is not linear: end 10, start 0, factor 0.5 gives 5,
            // then a factor of 0.6 on the next tick gives 5 + 0.6 × 5 = 8.
            val realTimeMoonPos = if (isSeekBar) {
                val startSeekbarMoonPos = player.realTimeMoonPos
                val tempMoonPos = Float3(
                    endMoonPos.x - startSeekbarMoonPos.x,
                    endMoonPos.y - startSeekbarMoonPos.y,
                    endMoonPos.z - startSeekbarMoonPos.z
                )
                val realTimeBias = Float3(
                    tempMoonPos.x * factor,
                    tempMoonPos.y * factor, tempMoonPos.z * factor
                )
                Float3(
                    startSeekbarMoonPos.x + realTimeBias.x,
                    startSeekbarMoonPos.y + realTimeBias.y,
                    startSeekbarMoonPos.z + realTimeBias.z
                )
            } else {
                // Plain linear blend from the captured start position. Example: start (0, 0.1,
                // 1.2), end (-0.7, 0.3, -15.3) at factor 0.25 gives (-0.175, 0.15, -2.925).
                val tempMoonPos = Float3(
                    endMoonPos.x - startMoonPos.x,
                    endMoonPos.y - startMoonPos.y,
                    endMoonPos.z - startMoonPos.z
                )
                val realTimeBias = Float3(
                    tempMoonPos.x * factor,
                    tempMoonPos.y * factor, tempMoonPos.z * factor
                )
                Float3(
                    startMoonPos.x + realTimeBias.x,
                    startMoonPos.y + realTimeBias.y,
                    startMoonPos.z + realTimeBias.z
                )
            }
            // Stored so that any transition started while this one runs takes the moon's current
            // spot as its start value.
            player.realTimeMoonPos = realTimeMoonPos
            // The horizontal camera shift eases from its start value to 0. It is always negated
            // when passed to setShift, and every writer of realTimeCameraXShift uses that same
            // sign convention.
            player.realTimeCameraXShift = cameraXShift + (0.0 - cameraXShift) * factor
            player.camera.setShift(-player.realTimeCameraXShift, 0.0)

            run {
                // lightTransForm turns the Euler triple into a direction vector; only the
                // direction changes, while colour and intensity stay as built in setupScene.
                val lightEuler = player.lightTransForm(player.realTimeLightEuler)
                player.lm.setDirection(
                    player.lm.getInstance(player.light),
                    lightEuler.x,
                    lightEuler.y,
                    lightEuler.z
                )
            }
            // The planet entity carries only the translation. Rotation and scale live on its child
            // sphere (set up in setupScene), so moving the planet also carries the moon meshes,
            // parts and atmosphere that hang under the sphere.
            run {
                val lhm = translation(player.realTimeMoonPos)
                val rhm = player.lhToRh(lhm)
                player.tm.setTransform(
                    player.tm.getInstance(
                        player.planet
                    ),
                    transpose(rhm).toFloatArray()
                )
            }
            run {
                // YXZ rotation, then a uniform 0.01 scale that shrinks the mesh. The same 0.01 is
                // repeated everywhere the sphere transform is rewritten, so changing the moon's
                // size means changing all of those places together.
                val rotationm = rotation(player.realTimeMoonEuler, RotationsOrder.YXZ)
                val scalem = scale(Float3(0.01f))
                val lhm = rotationm.times(scalem)
                val rhm = player.lhToRh(lhm)
                player.tm.setTransform(
                    player.tm.getInstance(
                        player.sphere
                    ),
                    transpose(rhm).toFloatArray()
                )
            }
            // The part material exists only after loadPartMeshAndTexture has run, and that method
            // is also what clears isFirstHomeTrans. Until then this guard keeps the !! lookup from
            // reaching a null slot.
            if (!player.isFirstHomeTrans) {
                // Part alpha fades toward minPartAlpha (0), so the land part vanishes as the lock
                // pose is reached.
                val realTimeAlpha = partAlpha + (player.minPartAlpha - partAlpha) * factor
                player.partMaterials[player.targetPart]!!.setParameter("alpha", realTimeAlpha)
                player.realTimePartAlpha = realTimeAlpha
            }
            // FOV (vertical degrees) goes toward lockFov 15 and camera Z toward startCameraPosZ
            // -22. Both realTime fields are kept up to date so the next transition starts from
            // them.
            player.realTimeFov = fov + (player.lockFov - fov) * factor
            player.realTimeCameraPosZ = cameraPosZ + factor * (player.startCameraPosZ - cameraPosZ)
            // The sky plane brightens toward maxSkyValue 1; the value is pushed to the material
            // each tick because setParameter copies the number and does not track the field.
            val realTimeSkyValue = skyValue + (player.maxSkyValue - skyValue) * factor
            player.skyPlaneMaterialInstance.setParameter("skyValue", realTimeSkyValue)
            player.realTimeSkyValue = realTimeSkyValue
            // Moon and atmosphere materials get the same stateValue, heading to lockStateValue
            // 0.5, which lies between the AOD value 0 and the home value 1.
            player.realTimeStateValue = stateValue + (player.lockStateValue - stateValue) * factor
            player.materialInstance.setParameter("stateValue", player.realTimeStateValue)
            player.atomMaterialInstance.setParameter("stateValue", player.realTimeStateValue)
            // darkValue heads to lockDarkValue 0 here, while the AOD and home poses both use 1.
            player.realTimeDarkValue = darkValue + factor * (player.lockDarkValue - darkValue)
            player.materialInstance.setParameter("darkValue", player.realTimeDarkValue)
            val sizewh = player.realWidthAndHeightPixels
            // Aspect is width / height in pixels; for example 1080 × 2400 gives 0.45. Near 0.3 and
            // far 1000 match every other setProjection call in the class.
            val ratio = (sizewh.first * 1.0 / sizewh.second).toDouble()
            player.camera.setProjection(
                player.realTimeFov,
                ratio,
                0.3,
                1000.0,
                Camera.Fov.VERTICAL
            )
            // Eye at (0, 0, Z), looking at (0, 0, 1) with +Y up. Z is negative (-22 or -27), so
            // the camera sits behind the origin looking toward +Z, where the moon positions are
            // placed.
            player.camera.lookAt(0.0, 0.0, player.realTimeCameraPosZ, 0.0, 0.0, 1.0, 0.0, 1.0, 0.0)
        }

        /**
         * Per-tick update toward the always-on-display pose: the rotations are slerped, the camera
         * shift goes to 0 and FOV goes toward aodFov. Sky, state and dark values move toward
         * minSkyValue, aodStateValue and aodDarkValue. The moon either moves linearly from a
         * captured start or steps from its live position, depending on fromRealTimeMoonPos.
         */
        internal fun aodTransFormUpdate(
            startMoonEuler: Quaternion,
            endMoonEuler: Quaternion,
            player: MoonMrePlayer,
            startLightEuler: Quaternion,
            endLightEuler: Quaternion,
            startCameraXShift: Double,
            defaultPartAlpha: Float,
            fromRealTimeMoonPos: Boolean,
            endMoonPos: Float3,
            startMoonPos: Float3,
            homeFov: Double,
            startCameraPosZ: Double,
            startSkyPlaneValue: Float,
            startStateValue: Float,
            defaultDarkValue: Float,
            v: ValueAnimator
        ) {
            // All channels share this interpolated fraction, so they finish together when f
            // reaches 1.
            val f = v.animatedFraction
            player.realTimeMoonEuler = slerp(
                startMoonEuler, endMoonEuler, f
            ).toEulerAngles()//欧拉角
            player.realTimeLightEuler = slerp(
                startLightEuler, endLightEuler, f
            ).toEulerAngles()//欧拉角
            // The shift always ends at 0 here, which centres the moon again horizontally.
            player.realTimeCameraXShift =
                startCameraXShift + (0.0 - startCameraXShift) * f
            player.camera.setShift(-player.realTimeCameraXShift, 0.0)
            if (!player.isFirstHomeTrans) { //尚未进入过Home页时，模型保持隐藏的状态
                // The target is alphaCompensation (-3), not 0, so the part fades much faster than
                // the rest of the transition. From a start alpha of 1, the value reaches 0 at f =
                // 1 / 4 and stays clamped there for the remaining three quarters.
                var e = defaultPartAlpha + (player.alphaCompensation - defaultPartAlpha) * f
                // Written as "not greater than 0", so a NaN alpha is also forced to 0 before it
                // reaches the material.
                if (!(e > 0.0f)) {
                    e = 0.0f
                }
                player.partMaterials[player.targetPart]!!.setParameter("alpha", e)
                player.realTimePartAlpha = e
            }

            // This branch closes a share of the remaining gap from the live position on each tick,
            // and it does not push a new light direction; only the other branch calls
            // lm.setDirection.
            if (fromRealTimeMoonPos) {
                val d = (endMoonPos.minus(player.realTimeMoonPos))
                val newMoonPos = d.times(f)
                player.realTimeMoonPos = player.realTimeMoonPos.plus(newMoonPos)
            } else {
                // Linear path from the captured start. It is the branch that also rotates the
                // light, through lightTransForm on the slerped Euler angles.
                val d = (endMoonPos.minus(startMoonPos))
                val newMoonPos = d.times(f)
                val moonPos = startMoonPos.plus(newMoonPos)

                val lightDir: Float4 = player.lightTransForm(player.realTimeLightEuler)
                player.lm.setDirection(
                    player.lm.getInstance(player.light),
                    lightDir.x, lightDir.y, lightDir.z
                )
                player.realTimeMoonPos = moonPos
            }
            // The transforms are pushed on every tick, even if the position did not change, so
            // that the planet always matches realTimeMoonPos. Matrices are transposed before
            // toFloatArray because setTransform takes them in the opposite order from how the math
            // is composed.
            player.tm.setTransform(
                player.tm.getInstance(player.planet),
                transpose(
                    player.lhToRh(
                        translation(
                            player.realTimeMoonPos
                        )
                    )
                ).toFloatArray()
            ) //月球公转
            // Same rotation × 0.01 scale as in every other sphere update.
            player.tm.setTransform(
                player.tm.getInstance(player.sphere),
                transpose(
                    player.lhToRh(
                        rotation(player.realTimeMoonEuler, RotationsOrder.YXZ)
                            .times(scale(Float3(0.01f)))
                    )
                ).toFloatArray()
            ) //月球自转

            //以下是更新几个参数，包括FOV、Z轴位置、DarkValue、SkyValue。
            player.realTimeFov = homeFov + (player.aodFov - homeFov) * f
            // Camera Z returns to startCameraPosZ (-22); aodTransForm is also how the scene leaves
            // the fly-away depth of -27.
            player.realTimeCameraPosZ =
                startCameraPosZ + (player.startCameraPosZ - startCameraPosZ) * f
            // Sky dims toward minSkyValue 0 and the value is pushed to the sky material right
            // away.
            player.realTimeSkyValue =
                startSkyPlaneValue + (player.minSkyValue - startSkyPlaneValue) * f
            player.skyPlaneMaterialInstance.setParameter("skyValue", player.realTimeSkyValue)
            player.realTimeStateValue =
                startStateValue + (player.aodStateValue - startStateValue) * f
            player.materialInstance.setParameter("stateValue", player.realTimeStateValue)
            player.atomMaterialInstance.setParameter("stateValue", player.realTimeStateValue)
            player.realTimeDarkValue = defaultDarkValue + f * (player.aodDarkValue - defaultDarkValue)
            player.materialInstance.setParameter("darkValue", player.realTimeDarkValue)
            // The pixel size is read again on every tick, so a rotation or resize during the
            // transition is reflected in the aspect at once.
            player.getRealWidthAndHeightPixels().run {
                player.camera.setProjection(
                    player.realTimeFov,
                    first.toDouble() / second,
                    0.3,
                    1000.0,
                    Camera.Fov.VERTICAL
                )
            }
            player.camera.lookAt(0.0, 0.0, player.realTimeCameraPosZ, 0.0, 0.0, 1.0, 0.0, 1.0, 0.0)
        }

        /**
         * Per-tick update toward a home phrase pose. It moves the moon linearly, slerps the moon
         * and light rotations, shifts the camera toward targetCameraXShift and fades the current
         * land part toward maxPartAlpha. It also blends the part's lightPower toward
         * partsLightPower[partIdx] and eases state and dark values to their home values. It
         * adjusts FOV only outside the LOCK and FLOCK states.
         */
        internal fun homeTransFormMoonUpdate(
            startMoonQuaternion: Quaternion,
            endMoonQuaternion: Quaternion,
            player: MoonMrePlayer,
            startMoonPos: Float3,
            tgtMoonPos: Float3,
            startLightQuaternion: Quaternion,
            endLightQuaternion: Quaternion,
            startCameraXShift: Double,
            startPartAlpha: Float,
            startStateValue: Float,
            startPartLightPower: Float,
            partIdx: Int,
            startDarkValue: Float,
            startFov: Double,
            aspect: Double,
            v: ValueAnimator
        ) {
            // Interpolated fraction shared by every channel below.
            val fraction = v.animatedFraction
            // 插值计算moon球和光的欧拉角
            player.realTimeMoonEuler = slerp(startMoonQuaternion, endMoonQuaternion, fraction).toEulerAngles()
            // Despite its name this holds the position delta from start to target. Example: start
            // (0, 0.1, 1.2) and target (0, 0, -16.8) give (0, -0.1, -18.0).
            val moonEulerChange =
                Float3(tgtMoonPos.x - startMoonPos.x, tgtMoonPos.y - startMoonPos.y, tgtMoonPos.z - startMoonPos.z)
            val moonChange = Float3(moonEulerChange.x * fraction, moonEulerChange.y * fraction, moonEulerChange.z * fraction)
            player.realTimeMoonPos = Float3(startMoonPos.x + moonChange.x, startMoonPos.y + moonChange.y, startMoonPos.z + moonChange.z)
            player.realTimeLightEuler = slerp(startLightQuaternion, endLightQuaternion, fraction).toEulerAngles()

            // 计算相机的xshift
            val realCameraXShift = startCameraXShift + (player.targetCameraXShift - startCameraXShift) * fraction
            player.realTimeCameraXShift = realCameraXShift
            player.camera.setShift(-realCameraXShift, 0.0)

            // 设置光的欧拉角
            val lightRotation = player.lightTransForm(player.realTimeLightEuler)
            val lightInstance: Int = player.lm.getInstance(player.light)
            player.lm.setDirection(lightInstance, lightRotation.x, lightRotation.y, lightRotation.z)

            // 设置moon球的transform
            // transform矩阵从左手系(lh)转换到右手系(rh)
            // 计算时，列主序；设置应用时，行主序
            val moonTrans =
                player.tm.getInstance(player.planet)
            player.tm.setTransform(moonTrans, transpose(player.lhToRh(translation(player.realTimeMoonPos))).toFloatArray())

            // Only the sphere carries rotation and scale; the parts and both moon meshes are its
            // children and turn with it.
            val sphereTrans =
                player.tm.getInstance(player.sphere)
            player.tm.setTransform(
                sphereTrans,
                transpose(player.lhToRh(rotation(player.realTimeMoonEuler, RotationsOrder.YXZ).times(scale(Float3(0.01f))))).toFloatArray()
            )

            if (!player.isFirstHomeTrans) {
                // maxPartAlpha is 1. The clamp only matters when the starting alpha is negative,
                // and it keeps a negative value from reaching the material.
                var partAlpha = startPartAlpha + (player.maxPartAlpha - startPartAlpha) * fraction
                if (partAlpha < 0.0f) {
                    partAlpha = 0.0f
                }
                player.partMaterials[player.targetPart]!!.setParameter("alpha", partAlpha)
                player.realTimePartAlpha = partAlpha
            }
            player.realTimeStateValue = startStateValue + (player.homeStateValue - startStateValue) * fraction
            player.materialInstance.setParameter("stateValue", player.realTimeStateValue)
            player.atomMaterialInstance.setParameter("stateValue", player.realTimeStateValue)
            // partIdx is the home phrase index (curHomePhrase), not targetPart, so partsLightPower
            // is indexed by phrase and must have an entry for 0..4. The resulting value is written
            // to the material of targetPart.
            player.realTimePartLightPower = startPartLightPower + (player.partsLightPower[partIdx] - startPartLightPower) * fraction
            player.partMaterials[player.targetPart]!!.setParameter(
                "lightPower",
                player.realTimePartLightPower
            )
            player.realTimeDarkValue = startDarkValue + fraction * (player.homeDarkValue - startDarkValue)
            player.materialInstance.setParameter("darkValue", player.realTimeDarkValue)
            // curMoonState is read on every tick, not when the animation starts, so this uses
            // whatever state sendMessage last stored. In LOCK and FLOCK the FOV is left to the
            // away/come camera animators that homeTransForm chains.
            if (player.curMoonState != MoonState.FLOCK &&
                player.curMoonState != MoonState.LOCK
            ) {
                player.realTimeFov = startFov + fraction * (player.homeFov - startFov)
                // Uses the aspect captured when the transition was built, not a fresh pixel read.
                player.camera.setProjection(player.realTimeFov, aspect, 0.3, 1000.0, Camera.Fov.VERTICAL)
            }
        }

        /**
         * Camera part of leaving the lock screen: camera Z is pulled from its start back to
         * flyCameraPosZ (-27) while FOV goes toward flyAwayFov (14). Each value is also written
         * into the Ref holders, so the following "come" animator starts from exactly where this
         * one stopped, even after a cancel. Example: from -22 at fraction 0.4 Z is -22 + (-5 ×
         * 0.4) = -24.
         */
        internal fun homeTransFormCameraUpdate(
            player: MoonMrePlayer,
            startCameraPosZ: Double,
            curCameraPosZ: Ref.DoubleRef,
            startFov: Double,
            curCameraFov: Ref.DoubleRef,
            aspect: Double,
            v: ValueAnimator
        ) {
            val fraction = v.animatedFraction
            player.realTimeCameraPosZ = startCameraPosZ + (player.flyCameraPosZ - startCameraPosZ) * fraction
            // Written on every tick so the Ref always holds the last position reached, which is
            // what the come animator reads as its start.
            curCameraPosZ.element = player.realTimeCameraPosZ
            player.camera.lookAt(0.0, 0.0, player.realTimeCameraPosZ, 0.0, 0.0, 1.0, 0.0, 1.0, 0.0)

            player.realTimeFov = startFov + fraction * (player.flyAwayFov - startFov)
            curCameraFov.element = player.realTimeFov
            player.camera.setProjection(player.realTimeFov, aspect, 0.3, 1000.0, Camera.Fov.VERTICAL)
        }

        /**
         * First stage of satelliteAodTransForm, run on every frame through
         * SatelliteAodTransFormFirstUpdateListener: from the start pose to the lock-key pose, scaling
         * startScale to keyScale.
         */
        internal fun satelliteAodTransFormFirstUpdate(
            startSatellitePos: Float3,
            keySatellitePos: Float3,
            player: MoonMrePlayer,
            startSatelliteQuaternion: Quaternion,
            keySatelliteQuaternion: Quaternion,
            startScale: Float,
            keyScale: Float,
            v: ValueAnimator
        ) = with(player) {
            // Local satellite position, Euler rotation and scale are interpolated independently
            // with the same fraction.
            val fraction = v.animatedFraction
            val v1 = Float3(keySatellitePos.x - startSatellitePos.x, keySatellitePos.y - startSatellitePos.y, keySatellitePos.z - startSatellitePos.z)
            val v2 = Float3(v1.x * fraction, v1.y * fraction, v1.z * fraction)
            realTimeSatellitePos = Float3(startSatellitePos.x + v2.x, startSatellitePos.y + v2.y, startSatellitePos.z + v2.z)
            realTimeSatelliteEuler = slerp(startSatelliteQuaternion, keySatelliteQuaternion, fraction).toEulerAngles()
            var newSize = startScale + fraction * (keyScale - startScale)
            realTimeSatelliteScale = newSize
            // The satellite root follows the live moon position plus the per-flight random offset,
            // so it tracks the moon even while the moon is animating.
            realTimeSatelliteRootPos = Float3(realTimeMoonPos.x + realTimeSatellitePosOffset.x,
                realTimeMoonPos.y + realTimeSatellitePosOffset.y, realTimeMoonPos.z + realTimeSatellitePosOffset.z)
            // The root entity gets only a translation; the mesh entity, parented to it in
            // setupScene, gets translation × rotation × scale. The order T·R·S means the mesh is
            // scaled first, then rotated, then moved within the root's frame.
            var m = transpose(lhToRh(translation(realTimeSatelliteRootPos))).toFloatArray()
            tm.setTransform(tm.getInstance(satellite), m)

            m = transpose(lhToRh(translation(realTimeSatellitePos) * rotation(realTimeSatelliteEuler, RotationsOrder.YXZ)
                    * scale(Float3(newSize)))).toFloatArray()
            tm.setTransform(tm.getInstance(satelliteMesh.renderable), m)
        }

        /**
         * Second stage of satelliteAodTransForm, run on every frame through
         * SatelliteAodTransFormSecondUpdateListener: from the lock-key pose to the AOD pose, scaling
         * keyScale to endScale.
         */
        internal fun satelliteAodTransFormSecondUpdate(
            keySatellitePos: Float3,
            endSatellitePos: Float3,
            player: MoonMrePlayer,
            keySatelliteQuaternion: Quaternion,
            endSatelliteQuaternion: Quaternion,
            keyScale: Float,
            endScale: Float,
            v: ValueAnimator
        ) = with(player) {
            // Same composition as the first stage, continuing from the key pose to the end pose.
            val fraction = v.animatedFraction
            val v1 = Float3(endSatellitePos.x - keySatellitePos.x, endSatellitePos.y - keySatellitePos.y, endSatellitePos.z - keySatellitePos.z)
            val v2 = Float3(v1.x * fraction, v1.y * fraction, v1.z * fraction)
            realTimeSatellitePos = Float3(keySatellitePos.x + v2.x, keySatellitePos.y + v2.y, keySatellitePos.z + v2.z)
            realTimeSatelliteEuler = slerp(keySatelliteQuaternion, endSatelliteQuaternion, fraction).toEulerAngles()
            var newSize = keyScale + fraction * (endScale - keyScale)
            realTimeSatelliteScale = newSize
            // The root is recomputed from realTimeMoonPos on every tick, so a moon moving in
            // parallel still carries the satellite along.
            realTimeSatelliteRootPos = Float3(realTimeMoonPos.x + realTimeSatellitePosOffset.x,
                realTimeMoonPos.y + realTimeSatellitePosOffset.y, realTimeMoonPos.z + realTimeSatellitePosOffset.z)
            var m = transpose(lhToRh(translation(realTimeSatelliteRootPos))).toFloatArray()
            tm.setTransform(tm.getInstance(satellite), m)

            m = transpose(lhToRh(translation(realTimeSatellitePos) * rotation(realTimeSatelliteEuler, RotationsOrder.YXZ)
                    * scale(Float3(newSize)))).toFloatArray()
            tm.setTransform(tm.getInstance(satelliteMesh.renderable), m)
        }
    }

    /**
     * The pose the scene is in or heading to. sendMessage compares it before starting most
     * transitions, so repeating an event for the state already set does nothing, and several
     * update functions read it on every tick.
     */
    enum class MoonState {
        AOD0, // 顶部
        AOD1, // 中部
        AOD2, // 底部
        FAOD, // AOD -> LOCK
        FLOCK, // LOCK -> HOME
        FStaticLock,
        AODOFF, // AOD OFF
        LOCK, // lock
        HOME, // home
        FHOME, // HOME -> LOCK
        PHRASE // show phrase
    }

    private lateinit var mContext: Context
    private var mSurfaceHolder : SurfaceHolder
    private lateinit var mDisplayContext: Context
    private lateinit var assets: AssetManager
    // Choregrapher used for synchronizing animations.
    internal lateinit var choreographer: Choreographer
    /**
     * Attached to the renderer and display whenever a new native window arrives, and detached when
     * the surface goes away.
     */
    private lateinit var displayHelper: DisplayHelper

    /**
     * The one FrameCallback instance. Every post and remove in the class uses this same object,
     * which is what lets runnable, pause and quit stop the render loop.
     */
    internal val frameScheduler = FrameCallback()
    private lateinit var uiHelper: UiHelper
    /**
     * Null before the first surface and again after onDetachedFromSurface; doFrame only touches it
     * once uiHelper reports it is ready to render.
     */
    private var swapChain: SwapChain? = null
    private lateinit var engine: Engine
    private lateinit var renderer: Renderer
    private lateinit var scene: Scene
    private lateinit var view: View
    private lateinit var camera: Camera
    /**
     * Main-thread handler used for delayed stops of the render loop and for the Offset_ runnables.
     */
    internal lateinit var mainHandler: Handler
    /**
     * Display refresh rate in whole Hz. getRefreshRate rewrites it on every frame, and Refresh_
     * events also set it. doFrame throttles only on the exact values 120, 90 and 60.
     */
    private var refresh = 0
    /**
     * Removes the frame callback, which stops rendering until something posts frameScheduler
     * again. Several animation end listeners post it with a 10 ms delay, and the start listeners
     * remove any pending copy before re-posting the callback.
     */
    internal lateinit var runnable: Runnable

    // RenderableManager
    private lateinit var rm: RenderableManager

    // TransformManager
    private lateinit var tm: TransformManager
    
    // LightManager
    private lateinit var lm: LightManager

    // aod index change flag
    internal var isLockAutoRunning = false
    /**
     * Set while the horizontal camera-shift animation runs; doFrame then caps the frame rate near
     * 60 unless the home animator is running or preview is on.
     */
    internal var isPartMoving = false

    // animator
    // -------------------------- 动画定义 --------------------------//
    private val animator = ValueAnimator.ofFloat(0.0f, 360.0f) // aod auto rotate
    private val animatorPhrase = ValueAnimator.ofFloat(-100.0f, 100.0f) //  phrase
    /**
     * Separate animators let the AOD, lock and home transitions be driven on their own. The Land
     * handling reads animatorHome's fraction and duration.
     */
    //  变为锁屏的动画
    //  lock
    private val animatorLock = ValueAnimator.ofFloat(0f, 1f)
    //  animate AOD to set scene
    private val animatorAod = ValueAnimator.ofFloat(0f, 1f)
    //  变为桌面的动画
    //  lock to home
    private val animatorHome = ValueAnimator.ofFloat(0f, 1f)
    //  移动部件的动画
    // unlock
    private val animatorProgress = ValueAnimator.ofFloat(0f, 1f)
    // 自旋和初始状态切换时的动画
    //  aod auto rotation
    private val animatorAutoRot = ValueAnimator.ofFloat(0f, 3f)
    // 缩小时的移动动画
    //  zoom in
    private val animatorZoomIn = ValueAnimator.ofFloat(0f, 1f)
    //  放大时的移动动画
    private val animatorZoomOut = ValueAnimator.ofFloat(0.0f, 1.0f) //  fly away
    /**
     * Dark and bright halves of the land switch in landSwitchAnim; the dark one starts the bright
     * one when it ends.
     */
    private val animatorBackgroundToDark = ValueAnimator.ofFloat(0f, 1f)
    private val animatorBackgroundToBright = ValueAnimator.ofFloat(0f, 1f)
    //  分离桌面和星球时的动画
    private val animatorAway = ValueAnimator.ofFloat(0f, 1f)
    //  拉近桌面和星球时的动画
    private val animatorCome = ValueAnimator.ofFloat(0f, 1f)
    // satellite animator
    // aod | lock |  home
    // aod -> key
    private val animatorSatelliteAodFirst = ValueAnimator.ofFloat(0f, 1f)
    // key -> end2
    private val animatorSatelliteAodSecond = ValueAnimator.ofFloat(0f, 1f)
    // 卫星入画入画时的动画
    private val animatorSatelliteLockFirst = ValueAnimator.ofFloat(0.0f, 1.0f) // key -> end1
    /**
     * Second half of the satellite's lock entrance; its end listener starts the idle swing in
     * satelliteRot.
     */
    private val animatorSatelliteLockSecond = ValueAnimator.ofFloat(0.0f, 1.0f) // end1 -> end2
    // 卫星出画时的动画
    private val animatorSatelliteHomeFirst = ValueAnimator.ofFloat(0.0f, 1.0f) // end2 -> key
    private val animatorSatelliteHomeSecond = ValueAnimator.ofFloat(0.0f, 1.0f) // key -> aod
    /**
     * Only its fraction is read by satelliteRot; the 0..5 values themselves are never used as
     * angles.
     */
    private val animatorSatelliteRot = ValueAnimator.ofFloat(0f, 5f)

    //  切换到桌面状态时的隐藏动画
    private var animatorHomeSet = AnimatorSet()



    // sphere
    private var sphere = 0
    private lateinit var mesh: Mesh
    private lateinit var material: Material
    private lateinit var materialInstance: MaterialInstance
    private lateinit var baseColor: Texture
    private lateinit var atomMaterial: Material
    private lateinit var atomMaterialInstance: MaterialInstance
    private lateinit var atomMesh : Mesh

    // parts
    private var light = 0
    private var planet = 0
    /**
     * Five slots per array, one per land part, indexed by targetPart and filled lazily by
     * loadPartMeshAndTexture. Slot i loads asset number i + 1 and uses partsLayerMask[i].
     */
    private var partMesh = arrayOfNulls<Mesh>(5)
    private lateinit var  partsMaterial: Material
    private var partBaseColor = arrayOfNulls<Texture>(5)
    private var partMaterials = arrayOfNulls<MaterialInstance>(5)
    /**
     * Root entity for the satellite; the satellite mesh is its child, so moving the root carries
     * the mesh.
     */
    private var satellite = 0
    //是不是刚切换到这个模式，后面用来判断即使切换前部件是隐藏的也要露出一个
    private var isFirstHomeTrans = true


    // satellite
    private lateinit var satelliteMaterial: Material
    private lateinit var satelliteMaterialInstance: MaterialInstance
    private lateinit var satelliteMesh: Mesh
    // Key map
    private lateinit var satelliteBaseColorMap : Texture
    private lateinit var satelliteRoughnessMap : Texture
    private lateinit var satelliteMetallicMap : Texture

    // sky plane
    private var skyPlaneRenderable = 0
    /**
     * Built once in createSkyPlanes and destroyed in quit.
     */
    private lateinit var skyPlaneVertexBuffer : VertexBuffer
    private lateinit var skyPlaneIndexBuffer : IndexBuffer
    private lateinit var skyPlaneMaterial: Material
    private lateinit var skyPlaneMaterialInstance: MaterialInstance
    private lateinit var skyPlaneBaseColor: Texture
    private lateinit var skyPlaneNoise: Texture

    // normal
    private lateinit var normal: Texture

    // sampler
    private lateinit var sampler: TextureSampler

    // SwipeX
    private var startXShift = 0.0f

    /**
     * Assigned at the end of setupScene, so it must not be read during construction before that
     * point. prevMoonState is only written by the two forced lock events.
     */
    private lateinit var curMoonState: MoonState
    private lateinit var prevMoonState: MoonState

    // ------------------------------------------------------------ 控制星球旋转角度与光照角度  ---------------------------------------------------------------//
    private val lockFov = 15.0
    private val zoomIntervalFov = 0.5
    /**
     * Vertical FOV in degrees for the AOD pose; the fields around it give the lock (15), home (10)
     * and fly-away (14) FOVs that the transitions move toward.
     */
    private val aodFov = 18.0
    private val homeFov = 10.0
    private val flyAwayFov = 14.0
    //用来记录实时变化的fov
    private var realTimeFov = 18.0

    /**
     * Resting camera Z for every pose. The lock-to-home path pulls back to flyCameraPosZ -27 and
     * then returns here.
     */
    private val startCameraPosZ = -22.0
    private val flyCameraPosZ = -27.0
    //实时的相机Z轴位置
    private var realTimeCameraPosZ = -22.0

    /**
     * Written only by SysRes_ events; projection code reads the pixel size through
     * getRealWidthAndHeightPixels instead.
     */
    private var heightPixels = 0.0
    private var widthPixels = 0.0

    // CameraX Animation
    private var startCameraXShift = 0.0
    private var targetCameraXShift = 0.0
    //实时的相机位移
    private var realTimeCameraXShift = 0.0
    /**
     * Sky brightness target: lock transitions go to 1 and AOD transitions go to minSkyValue 0.
     */
    private val maxSkyValue = 1.0f
    private var minSkyValue = 0.0f
    //实时天空盒
    private var realTimeSkyValue = minSkyValue
    // part Alpha Animation
    private val maxPartAlpha = 1.0f
    private var minPartAlpha = 0.0f
    /**
     * Overshoot target for part alpha during AOD transitions. Because the value is clamped at 0,
     * this makes the part disappear within the first part of the animation (a quarter of the way
     * when starting from 1).
     */
    private val alphaCompensation = -3.0f
    //实时部件透明度
    private var realTimePartAlpha = minPartAlpha
    /**
     * Index of the land part currently shown, 0..4. getLandLayer derives it from the home phrase,
     * and all part arrays and partsLayerMask are indexed by it.
     */
    private var targetPart = 0
    /**
     * Light power per home phrase, not per part; home and land animations index it with
     * curHomePhrase or preHomePhrase, which must therefore stay within 0..4.
     */
    private val partsLightPower = floatArrayOf(1.0f, 1.3f, 2.0f, 0.8f, 1.3f)
    private var realTimePartLightPower = partsLightPower[0]

    // AOD/LOCK/HOME Animation
    private val lockStateValue = 0.5f
    private val homeStateValue = 1.0f
    private var aodStateValue = 0.0f
    // Current values passed to the materials' stateValue, skyValue and darkValue parameters
    //实时的星球物理状态
    private var realTimeStateValue = aodStateValue
    /**
     * darkValue targets: 1 in AOD and home, 0 in lock. landSwitchAnim instead drives the separate
     * "dark" parameter through 0 and back to 1.
     */
    private val aodDarkValue = 1.0f
    private val homeDarkValue = 1.0f
    private var lockDarkValue = 0.0f


    //实时的星球明暗程度
    private var realTimeDarkValue = 1.0f


    //实时获取到的日光球的旋转角度
    private var realTimeLightEuler = Float3()
    // real time moon pos
    //实时获取到的月球位置
    private var realTimeMoonPos = Float3()
    /**
     * Moon Euler angles in degrees, YXZ order, as fed to rotation().
     */
    private var realTimeMoonEuler = Float3()

    // 卫星实时状态部分
    // 卫星本地坐标系局部位置（以卫星坐标系的中心为原点）
    private var realTimeSatellitePos = Float3()
    // 卫星世界坐标系的最核心位置
    private var realTimeSatelliteRootPos = Float3()
    private var realTimeSatelliteEuler = Float3()
    /**
     * Starts at 0.1, the AOD size. The satellite transitions read it as their starting scale.
     */
    private var realTimeSatelliteScale = 0.1f
    /**
     * Degrees added to the satellite's z angle per idle swing. satelliteRot flips its sign
     * whenever the next swing would leave the allowed range.
     */
    private var zSatelliteRotEulerOffset = 10
    

    private var lockIndex = -1


    /**
     * aod偏移量，来自AODOffset事件，除以屏幕高度后用于计算月球y坐标
     */
    private var aodOffsetY = 0.0f

    // AOD transform
    private var aodMoonEuler = Float3()
    /**
     * AOD target rotations. Phrase_ events rewrite both, and the next AOD transition uses them as
     * its end pose.
     */
    private var aodLightEuler = Float3()

    /**
     * There are fifteen slots, filled by setupMoonPhrase.
     * The setup functions write fixed indices, so each array's size must
     * match its table: an extra entry throws ArrayIndexOutOfBoundsException.
     */
    private var phrase : Array<MoonPhrase?> = arrayOfNulls(15)

    /**
     * Home phrase indices: Land_ events copy curHomePhrase into preHomePhrase before overwriting
     * it, so the dark half of a land switch can fade using the old phrase's light power.
     */
    private var preHomePhrase = 0
    private var curHomePhrase = 0
    /**
     * Last lock phrase index chosen; ForceStaticLock reuses it while the state is already
     * FStaticLock.
     */
    private var prevLockPhraseIndex = 0

    private var lockPhrase : Array<MoonPhrase?> = arrayOfNulls(15)



    /**
     * A keyframe of light and moon Euler angles in degrees. The meaning of data depends on the
     * table: in phrase, data.x is the sorted key from -100 to 100 and data.y the shell power; in
     * lockPhrase, data is the moon position.
     */
    data class MoonPhrase(
        val lightRot: Float3,
        val moonRot: Float3,
        val data: Float3
    )

    /**
     * Initial moon Euler angles, also the first AOD target until a Phrase_ event replaces
     * aodMoonEuler.
     */
    private val startEulerAngle = Float3(11.412f, 92.551f, -11.53f)
    private val startLightRotation = Float3(189.6f, 129.874f, 180.0f)

    //与aod相关的各分辨率点位配置
    private val moonPosAOD0 = Float3(0.0f, 0.9f, 1.2f)
    private val moonPosAOD1 = Float3(0.0f, 0.1f, 1.2f)
    private val moonPosAOD2 = Float3(0.0f, -0.7f, 1.2f)
    private val moonPosAOD0MidResolution = Float3(0.0f, 1.0f, 1.2f)
    private val moonPosAOD1MidResolution = Float3(0.0f, 0.2f, 1.2f)
    private val moonPosAOD2MidResolution = Float3(0.0f, -0.6f, 1.2f)
    private val moonPosAOD0HighResolution = Float3(0.0f, 1.1f, 1.2f)
    private val moonPosAOD1HighResolution = Float3(0.0f, 0.3f, 1.2f)
    private val moonPosAOD2HighResolution = Float3(0.0f, -0.5f, 1.2f)
    private val moonPosAODOff = Float3(0.0f, 0.87f, 1.2f)

    // Satellite animator
    // 卫星进画关键帧数据
    private val satelliteLockKeyPos = Float3(1.016f, -1.087f, 0.234f)
    private val satelliteLockKeyEuler = Float3(-0.087f, -215.65f, 41.955f) // for aod => Key => end2

    // 卫星入画的终点数据
    private val satelliteLockEndPos = Float3(0.8f, -0.74f, -1.01f)
    /**
     * The z angle here (39.12) is the lower bound of the idle swing in satelliteRot.
     */
    private val satelliteLockEndEuler = Float3(-27.911f, -144.944f, 39.12f)

    // 卫星锁屏态的关键点位置
    private val satelliteHomeKeyPos = Float3(1.016f, -1.087f, 0.234f)

    // 卫星AOD态的位置信息
    private val satelliteAodPos = Float3(0.55f, 0.76f, 1.747f)
    /**
     * Satellite pose in AOD; setupScene starts there, and both the AOD and home exits end there.
     */
    private val satelliteAodEuler = Float3(4.921f, -228.37f, 42.465f)

    /**
     * Only its z (77.702) is read, as the upper bound of the idle swing in satelliteRot.
     */
    private val satelliteLockRotEuler = Float3(-27.911f, -144.944f, 77.702f)
    /**
     * Refers to the same Float3 object as moonPosAOD1; setupScene assigns it to
     * realTimeSatelliteRootPos.
     */
    private val satelliteAodRootPos = moonPosAOD1

    // 卫星的世界坐标系偏移量
    private var realTimeSatellitePosOffset = Float3(0.0f)

    /**
     * Scale limits: the lock entrance grows to 1, and the home exit shrinks to 0.1.
     */
    private val satelliteMaxScale = 1.0f
    private val satelliteMinScale = 0.1f

    // 进画时，卫星的入点位置的缩放
    private val satelliteKeyScale = 0.2f

    /**
     * Five home poses indexed by curHomePhrase; data is the moon position. getLandLayer maps each
     * index to a part.
     */
    private var homePhrase : Array<HomePhrase?> = arrayOfNulls(5)

    data class HomePhrase(
        val lightRot: Float3,
        val moonRot: Float3,
        val data: Float3
    )


    /**
     * The last Land_ event seen. A repeat of the same event string is ignored, so only a change of
     * phrase triggers a switch.
     */
    private var prevLandEvent = ""

    private var AODRES = 0.9

    //目前显示在桌面上的月球
    private var moonLayerMask = 0b00000001
    private var skyLayerMask = 0b00000010
    private var satelliteLayerMask = 0b10000000
    private var partsLayerMask = intArrayOf(0b00000100, 0b00001000,0b00010000,0b00100000, 0b01000000) // 0 1 2 3 4
    /**
     * The OR of the five part bits.
     */
    private var allPartsLayerMask = 0b01111100

    //与Offset事件相关的数据
    private val maxXShift = 0.25f



    /**
     * Mirror on X. lhToRh computes st × m × st, which flips handedness: a translation (x, y, z)
     * becomes (-x, y, z), and rotations about Y and Z reverse direction.
     */
    private val st = scale(Float3(-1.0f, 1.0f, 1.0f))

    /**
     * Starts a camera-shift animation from the current shift toward targetCameraXShift; Offset_
     * events post it.
     */
    private val runnablePart = Runnable {
        cameraXShiftAnimation(realTimeCameraXShift)
    }

    /**
     * setThreadPriority takes a thread id. Passing the process id addresses the process's main
     * thread, because on Linux its tid equals the pid. Lower nice values mean higher priority, and
     * -19 is near the top of the -20..19 range.
     */
    private fun boostThreadPriority() {
        android.os.Process.setThreadPriority(android.os.Process.myPid(), -19)
    }


    /**
     * Puts the same thread back to a milder nice value of -4 when rendering pauses.
     */
    private fun resetThreadPriority() {
        android.os.Process.setThreadPriority(android.os.Process.myPid(), -4)
    }


    /**
     * Reads and writes ValueAnimator's static duration scale by reflection and forces it to 1, so
     * a system animation-scale setting (including 0, which would end animations at once) does not
     * change these timings. Any reflection error is printed and the scale is left unchanged. Most
     * animation start listeners call this again right before running.
     */
    internal fun resetAnimatorDurationScale() {
        try {
            val field: Field = ValueAnimator::class.java.getDeclaredField("sDurationScale")
            field.isAccessible = true
            val currentScale = field.getFloat(null)
            if (currentScale != 1.0f) {
                field.setFloat(null, 1.0f)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * prevAodOffsetEvent 用于记录滑动条上一次滑动事件
     */
    private var prevAodOffsetEvent = ""
    private var isSatelliteFly = false

    /**
     * The order is required: the surface helper needs uiHelper, setupFilament creates the engine,
     * managers and phrase tables, setupView needs the camera and scene, and setupScene needs all
     * of them. The duration scale is reset first so any animator built later sees 1.
     */
    init {
        mContext = context
        mSurfaceHolder = holder
        mDisplayContext = displayContext
        assets = mContext.assets
        choreographer = Choreographer.getInstance()
        displayHelper = DisplayHelper(mContext)
        resetAnimatorDurationScale()
        setupSurfaceView()
        setupFilament()
        setupView()
        setupScene()
    }

    /**
     * Only forwards to the base class; all setup already ran in the init block.
     */
    override fun onInit(context: Context, holder: SurfaceHolder, displayContext: Context) {
        super.onInit(context, holder, displayContext)
    }

    /**
     * DONT_CHECK skips context-error checking. attachTo makes UiHelper deliver window and size
     * changes to SurfaceCallback, which creates the swap chain that doFrame needs.
     */
    private fun setupSurfaceView() {
        uiHelper = UiHelper(ContextErrorPolicy.DONT_CHECK)
        uiHelper.setRenderCallback(SurfaceCallback())
        uiHelper.attachTo(mSurfaceHolder)
    }

    private fun setupFilament() {
        Log.d("Filament Info", "Android Platform Info: " + Build.HARDWARE)
        // The renderer, scene, view and camera all belong to this engine and are destroyed through
        // it in quit. The camera component sits on a new entity that quit also destroys.
        engine = Engine.create()
        renderer = engine.createRenderer()
        scene = engine.createScene()
        view = engine.createView()
        camera = engine.createCamera(engine.entityManager.create())
        mainHandler = Handler(Looper.getMainLooper())
        // Stopping the frame loop from a posted runnable lets animations delay the stop by a few
        // milliseconds after they end.
        runnable = Runnable {
            choreographer.removeFrameCallback(frameScheduler)
        }
        tm = engine.transformManager
        lm = engine.lightManager
        rm = engine.renderableManager

        // Read once here so doFrame has a value before the first event; doFrame reads it again on
        // every frame.
        getRefreshRate()


        // The phrase tables must be filled before any event arrives, because the event handlers
        // dereference their slots with !!.
        setupMoonPhrase()
        setupLockPhrase()
        setupHomePhrase()
    }

    /**
     * The rate is truncated to an Int, so 59.94 Hz becomes 59. That value matches none of the
     * exact 120, 90 or 60 cases in doFrame, so no frames are skipped at that rate.
     */
    private fun getRefreshRate() {
        val display = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        refresh = display.defaultDisplay.refreshRate.toInt()
    }

    /**
     * lowLoadMode starts false; switchLowLoadMode later only toggles MSAA. Shadows, refraction and
     * post-processing are turned off, and the depth buffer is 16-bit.
     */
    private fun setupView() {
        lowLoadMode = false
        view.setDepthBuffer16Bit(true)
        view.setScreenSpaceRefractionEnabled(false)
        view.setShadowingEnabled(false)
        view.setPostProcessingEnabled(false)
        view.setCamera(camera)
        view.setScene(scene)
        // Each option object is read, changed and written back, so the change applies whether or
        // not the getter returns a copy.
        view.renderQuality = view.renderQuality.also {
            it.hdrColorBuffer = View.QualityLevel.LOW
        }
        view.dynamicResolutionOptions = view.dynamicResolutionOptions.also {
            it.enabled = true
            it.quality = View.QualityLevel.LOW
        }
        view.antiAliasing = View.AntiAliasing.NONE
        view.dithering = View.Dithering.NONE
        // MSAA with 2 samples starts on; switchLowLoadMode, lowMemory and checkAndExitLowMemory
        // later flip the enabled flag.
        view.multiSampleAntiAliasingOptions = view.multiSampleAntiAliasingOptions.also {
            it.enabled = true
            it.sampleCount = MSAA_SAMPLE_2
        }
    }

    /**
     * The materials and material instances must exist before any mesh is loaded, because loadMesh
     * and the sky plane builder take instances created in setupMaterial.
     */
    private fun setupScene() {
        loadMaterial()

        setupMaterial()

        // A default skybox shown on every layer bit, so it stays visible whatever setVisibleLayers
        // selects.
        val skybox = Skybox.Builder().build(engine)
        scene.skybox = skybox
        scene.skybox!!.setLayerMask(0xff, 0xff)

        // Copied because the AODOffset handler writes realTimeMoonPos.y in place. Without the
        // copy, that write would move the shared moonPosAOD1 constant as well.
        realTimeMoonPos = moonPosAOD1.copy()
        realTimeMoonEuler = startEulerAngle
        aodMoonEuler = realTimeMoonEuler
        aodLightEuler = startLightRotation

        realTimeSatellitePos = satelliteAodPos
        realTimeSatelliteEuler = satelliteAodEuler
        realTimeSatelliteRootPos = satelliteAodRootPos

        // Same eye position as startCameraPosZ (-22), the value realTimeCameraPosZ starts with.
        camera.lookAt(0.0, 0.0, -22.0, 0.0, 0.0, 1.0, 0.0, 1.0, 0.0)

        // create planet first
        planet = EntityManager.get().create()
        tm.create(planet)

        // the sphere entity is a child of the planet and carries the moon's rotation and scale
        sphere = EntityManager.get().create()
        tm.create(sphere)
        // Parenting must come before any child is attached to the sphere; the moon meshes, parts
        // and atmosphere all hang under it.
        tm.setParent(
            tm.getInstance(sphere),
            tm.getInstance(planet)
        )
        tm.setTransform(
            tm.getInstance(planet),
            transpose(lhToRh(translation(realTimeMoonPos))).toFloatArray()
        )
        val localTransform: Mat4 =
            (rotation(realTimeMoonEuler, RotationsOrder.YXZ) * scale(Float3(0.01f)))
        tm.setTransform(
            tm.getInstance(sphere),
            transpose(lhToRh(localTransform)).toFloatArray()
        )

        // param materialInstances default instance = DefaultMaterial
        var materialMap: Map<String, MaterialInstance> = mapOf("DefaultMaterial" to atomMaterialInstance)
        // The atmosphere uses the same model file as the moon but its own material. As a child of
        // the sphere it rotates with the moon. Its layer mask call changes only the moon bit, to
        // on.
        atomMesh = loadMesh(assets, "models/planet128.filamesh", materialMap, engine)
        scene.addEntity(atomMesh.renderable)
        tm.setParent(
            tm.getInstance(atomMesh.renderable),
            tm.getInstance(sphere)
        )
        rm.setLayerMask(rm.getInstance(atomMesh.renderable), moonLayerMask, moonLayerMask)

        materialMap = mapOf("DefaultMaterial" to materialInstance)
        // The moon mesh is given exactly the moon bit (select 0xff), so only views that show bit 0
        // draw it.
        mesh = loadMesh(assets, "models/planet128.filamesh", materialMap, engine)
        scene.addEntity(mesh.renderable)
        tm.setParent(
            tm.getInstance(mesh.renderable),
            tm.getInstance(sphere)
        )
        rm.setLayerMask(rm.getInstance(mesh.renderable), 0xff, moonLayerMask)

        // Root entity for the satellite. The mesh below is parented to it, so the root carries the
        // moon-relative offset and the mesh carries the local pose.
        satellite = EntityManager.get().create()
        tm.create(satellite)

        // import satellite model
        materialMap = mapOf("DefaultMaterial" to satelliteMaterialInstance)
        satelliteMesh =
            loadMesh(assets, "models/satellite_converted.filamesh", materialMap, engine)
        // Only bit 7 is set, so the satellite stays hidden while the view shows only the moon bit,
        // as it does at start.
        rm.setLayerMask(
            rm.getInstance(satelliteMesh.renderable),
            0xff,
            satelliteLayerMask.toInt()
        )
        tm.setParent(
            tm.getInstance(satelliteMesh.renderable),
            tm.getInstance(satellite)
        )
        scene.addEntity(satelliteMesh.renderable)
        tm.setTransform(
            tm.getInstance(satellite),
            transpose(lhToRh(translation(realTimeSatelliteRootPos))).toFloatArray()
        )
        tm.setTransform(
            tm.getInstance(satelliteMesh.renderable),
            transpose(
                lhToRh(
                    translation(realTimeSatellitePos) *
                            rotation(realTimeSatelliteEuler, RotationsOrder.YXZ)
                )
            ).toFloatArray()
        )

        // createSkyPlanes creates the renderable entity, so it must run before the entity is added
        // and transformed.
        createSkyPlanes()
        scene.addEntity(skyPlaneRenderable)
        // The ±0.5 quad is scaled by 55 to span ±27.5 units. This transform is not passed through
        // lhToRh, unlike the moon and satellite transforms.
        val trMatrix = rotation(Float3(0.0f, 1.0f, 0.0f), 3.126432f) *
                scale(Float3(55.0f, 55.0f, 55.0f))
        tm.setTransform(
            tm.getInstance(skyPlaneRenderable),
            transpose(trMatrix).toFloatArray()
        )
        // Only the sky bit is set on the sky plane.
        rm.setLayerMask(rm.getInstance(skyPlaneRenderable), 0xff, skyLayerMask.toInt())

        // Only the moon bit is visible at start, so the sky, parts and satellite stay hidden until
        // an event selects them.
        view.setVisibleLayers(0xff, moonLayerMask)
        // The +Z axis rotated by the start light angles and mirrored to right-handed coordinates;
        // this is the same computation as lightTransForm.
        val lightDirection: Float4 =
            lhToRh(rotation(startLightRotation, RotationsOrder.YXZ)) * Float4(0.0f, 0.0f, 1.0f, 0.0f)
        realTimeLightEuler = startLightRotation
        light = EntityManager.get().create()
        // A directional light without shadows. Transitions later change only its direction through
        // lm.setDirection.
        LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .color(0.9019608f, 0.98039216f, 1.0f)
            .direction(lightDirection.x, lightDirection.y, lightDirection.z)
            .castShadows(false)
            .build(engine, light)
        scene.addEntity(light)
        // The state is first set here, once setup finishes.
        curMoonState = MoonState.AOD0
    }

    // Reacts to surface changes by rebuilding the swap chain, attaching or detaching the
    // display helper, and updating the camera projection and viewport when the size changes.
    inner class SurfaceCallback : UiHelper.RendererCallback {
        /**
         * The old swap chain is destroyed before a new one is created for the new surface. Since
         * API 30 the display comes from the display context; before that, from WindowManager.
         */
        override fun onNativeWindowChanged(surface: Surface) {
            if (swapChain != null) {
                engine.destroySwapChain(swapChain!!)
            }

            swapChain = engine.createSwapChain(surface)

            val display: Display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                 mDisplayContext.display!!
            } else {
                val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                 wm.defaultDisplay
            }
            displayHelper.attach(renderer, display)
        }

        /**
         * flushAndWait makes the engine finish its pending work before the swap chain reference is
         * dropped. Setting the field to null keeps doFrame's !! from reaching a destroyed chain.
         */
        override fun onDetachedFromSurface() {
            displayHelper.detach()
            if (swapChain != null) {
                engine.destroySwapChain(swapChain!!)
                engine.flushAndWait()
                swapChain = null
            }
        }

        /**
         * 1.0 × width forces floating-point division; for example 1080 / 2400 gives 0.45. The
         * projection keeps the current realTimeFov, and the viewport always covers the whole
         * surface.
         */
        override fun onResized(width: Int, height: Int) {
            val aspect = 1.0 * width / height
            camera.setProjection(realTimeFov, aspect.toDouble(), 0.3, 1000.0, Camera.Fov.VERTICAL)
            view.viewport = Viewport(0, 0, width, height)
        }
    }
    inner class FrameCallback : Choreographer.FrameCallback {
        private var doFrameCount = 0
        @SuppressLint("TraceMaker")
        @RequiresApi(Build.VERSION_CODES.Q)
        override fun doFrame(frameTimeNanos: Long) {
            // The rate is re-read every frame, so the skip ratios below follow the display's
            // current mode.
            getRefreshRate()
            // Counted on every callback, including skipped ones, so the modulo checks below pick a
            // fixed subset of vsyncs.
            doFrameCount++
            if (isLockAutoRunning && !isPreview) {
                // While the lock auto-rotation runs, every mode is reduced to about 30 fps: 120 Hz
                // renders when count % 4 == 1 (1 in 4), 90 Hz when count % 3 == 1, and 60 Hz when
                // count % 2 == 1. Skipped frames still re-post the callback so the loop continues.
                if (refresh == 120) {
                    //降到30
                    if (doFrameCount % 4 == 1) {
                        //执行
                    } else {
                        choreographer!!.postFrameCallback(frameScheduler)
                        return
                    }
                } else if (refresh == 90) {
                    //降到30
                    if (doFrameCount % 3 == 1) {
                        //执行
                    } else {
                        choreographer!!.postFrameCallback(frameScheduler)
                        return
                    }
                } else if (refresh == 60) {
                    //降到30
                    if (doFrameCount % 2 == 1) {
                        //执行
                    } else {
                        choreographer!!.postFrameCallback(frameScheduler)
                        return
                    }
                }
            }

            // 挂件展开时如果交互状态没有动效 刷新率降到60
            if (isPartMoving && !animatorHome.isRunning && !isPreview) {
                // While a part is moving and the home animator is idle, the rate is capped near
                // 60: at 120 Hz every even count is skipped, and at 90 Hz every third. The trace
                // section is begun on every frame that reaches this branch.
                Trace.beginAsyncSection("Fluency_Test:refresh_rate_range:60", 2);
                if (refresh == 120) {
                    //降到60
                    if (doFrameCount % 2 == 0) {
                        //不执行
                        choreographer!!.postFrameCallback(frameScheduler)
                        return
                    }
                } else if (refresh == 90) {
                    //降到60
                    if (doFrameCount % 3 == 0) {
                        //不执行
                        choreographer!!.postFrameCallback(frameScheduler)
                        return
                    }
                }
            }

            // Re-posting before rendering keeps the loop alive on every path; only removing
            // frameScheduler (runnable, pause, quit) stops it.
            choreographer!!.postFrameCallback(frameScheduler)
            // isReadyToRender is true only after a surface arrived, which is also when swapChain
            // was created, so the !! below relies on it.
            if (uiHelper.isReadyToRender) {
                // If beginFrame() returns false the frame is skipped.
                if (renderer.beginFrame(swapChain!!, frameTimeNanos)) {
                    renderer.render(view)
                    renderer.endFrame()
                }
            }

        }
    }

    /**
     * Fifteen keyframes whose data.x keys rise strictly from -100 to 100.
     * phraseChangeLightDirection and phraseChangeMoonDirection depend on that order to find the
     * segment around a value. data.y is the atmosphere's shell power at that key.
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

    /**
     * Five home poses: light Euler, moon Euler and moon position. The home transitions and
     * setCurPartTransform index this table with curHomePhrase.
     */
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
     * Three groups of five: entries 0–4 and 10–14 share one moon position, and entries 5–9 use
     * another and a different light. sendMessage never shows the satellite for entries 5..9.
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
     * All four materials are read into memory whole and built right away. Material.Builder takes
     * the payload size from remaining(), which readUncompressedAsset leaves equal to the file
     * length.
     */
    private fun loadMaterial() {
        // load moon material
        var buffer = readUncompressedAsset("materials/moon.filamat")
        material = Material.Builder().payload(buffer, buffer.remaining()).build(engine)

        // load atom material
        buffer = readUncompressedAsset("materials/atom.filamat")
        atomMaterial = Material.Builder().payload(buffer, buffer.remaining()).build(engine)

        // load skyplane material
        buffer = readUncompressedAsset("materials/skyplane.filamat")
        skyPlaneMaterial = Material.Builder().payload(buffer, buffer.remaining()).build(engine)

        // load satellite material
        buffer = readUncompressedAsset("materials/satellite.filamat")
        satelliteMaterial = Material.Builder().payload(buffer, buffer.remaining()).build(engine)
    }

    /**
     * One sampler is shared by every texture binding. Its filters and wrap modes are set before
     * the first setParameter that binds it. Scalar parameters taken from realTime* fields are
     * copied in at their current values.
     */
    private fun setupMaterial() {
        materialInstance = material.createInstance()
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
        // The realTime fields are copied in at their current values. A later
        // change to a field reaches a material only when setParameter is called again.
        materialInstance.setParameter("stateValue", realTimeStateValue)
        materialInstance.setParameter("lightPower", 1.35000f)
        materialInstance.setParameter("lightPower2", 1.15000f)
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
        val lightRotMatrix = lhToRh(rotation(lightEuler, RotationsOrder.YXZ)).times(Float4(0f, 0f, 1f, 0f))
        satelliteMaterialInstance.setParameter("lightDir", lightRotMatrix.x, lightRotMatrix.y, lightRotMatrix.z)
        satelliteMaterialInstance.setParameter("lightColor", 235f / 255f, 249f / 255f, 255f / 255f, 255f / 255f)
    }

    /**
     * On the first call, loads the shared part material and clears isFirstHomeTrans. After that,
     * each part index is loaded only once: texture, material instance and mesh. Parts 2 and 3 get
     * a 0.01 scale and the others 0.995. Each part is parented to the sphere so it turns with the
     * moon, and it is given its own layer bit.
     */
    private fun loadPartMeshAndTexture(partIdx:Int){
        if(isFirstHomeTrans){ //第一次加载homepart资源
            var buffer = readUncompressedAsset("materials/part.filamat")
            partsMaterial = Material.Builder().payload(buffer, buffer.remaining()).build(engine)
            isFirstHomeTrans = false
        }

        // A non-null mesh slot marks the part as fully loaded, so calling again with the same
        // index does nothing.
        if(partMesh[partIdx] == null){
            partMaterials[partIdx] = partsMaterial.createInstance()
            // Asset numbers are one-based: index 0 loads part1 and index 4 loads part5.
            var buffer = readCompressedAsset("texture-compressed/part${partIdx + 1}_astc8x8_srgb_veryfast.ktx")
            partBaseColor[partIdx] = KTX1Loader.createTexture(engine, buffer)
            partMaterials[partIdx]!!.setParameter("baseColor", partBaseColor[partIdx]!!, sampler)
            // The light power is taken from curHomePhrase at load time only, which must be 0..4 to
            // index partsLightPower.
            partMaterials[partIdx]!!.setParameter("lightPower", partsLightPower[curHomePhrase])
            partMaterials[partIdx]!!.setParameter("alpha", 1.0f)
            partMaterials[partIdx]!!.setParameter("dark", 1.0f)
            partMaterials[partIdx]!!.setParameter("aodValue", 1.0f)
            partMaterials[partIdx]!!.setParameter("fadeValue", 1.0f)

            val materials = mapOf("DefaultMaterial" to partMaterials[partIdx]!!)
            val mesh = loadMesh(assets, "models/part${partIdx + 1}.filamesh", materials, engine)

            // The transform is set on the mesh before it is parented to the sphere; once parented,
            // it is interpreted relative to the sphere.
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
            tm.setParent(ti, tm.getInstance(sphere))
            rm.setLayerMask(rm.getInstance(partMesh[partIdx]!!.renderable), 0xff, partsLayerMask[partIdx])
        }
    }

    /**
     * The buffer is sized from available() and filled with a single read, which assumes the asset
     * stream reports and delivers the whole file at once.
     */
    private fun readCompressedAsset(assetName: String): ByteBuffer {
        val input = assets.open(assetName)
        val bytes = ByteArray(input.available())
        input.read(bytes)
        return ByteBuffer.wrap(bytes)
    }

    /**
     * Two-stage satellite move into AOD: from the current pose to the lock key pose while scaling
     * from 1 to 0.2, then to the AOD pose while scaling from 0.2 to 0.1. Both durations are 0 in
     * power-save mode or when the satellite is not flying, so the pose snaps without visible
     * motion.
     */
    private fun satelliteAodTransForm(){
        val startSatellitePos = realTimeSatellitePos
        val keySatellitePos = satelliteLockKeyPos
        // The start rotation is the satellite's live Euler angles, so an interrupted entrance or
        // exit continues from where it stopped.
        val startSatelliteQuaternion = Quaternion.fromEuler(realTimeSatelliteEuler)
        val keySatelliteQuaternion = Quaternion.fromEuler(satelliteLockKeyEuler)
        val endSatellitePos = satelliteAodPos
        val endSatelliteQuaternion = Quaternion.fromEuler(satelliteAodEuler)

        var animatorSet = AnimatorSet()
        animatorSatelliteAodFirst.removeAllUpdateListeners()
        animatorSatelliteAodFirst.addUpdateListener(SatelliteAodTransFormFirstUpdateListener(startSatellitePos, keySatellitePos, this,
            startSatelliteQuaternion, keySatelliteQuaternion, 1.0f, 0.2f))
        animatorSatelliteAodSecond.removeAllUpdateListeners()
        animatorSatelliteAodSecond.addUpdateListener(SatelliteAodTransFormSecondUpdateListener(keySatellitePos, endSatellitePos, this,
            keySatelliteQuaternion, endSatelliteQuaternion, 0.2f, 0.1f))
        animatorSatelliteAodSecond.removeAllListeners()
        // Hides the satellite bit as the second stage starts, so the rest of the move happens out
        // of sight.
        animatorSatelliteAodSecond.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
                view.setVisibleLayers(satelliteLayerMask, 0)
            }
        })
        animatorSatelliteAodFirst.duration = if(isPowerSaveMode || !isSatelliteFly) 0 else 400
        animatorSatelliteAodSecond.duration = if(isPowerSaveMode || !isSatelliteFly) 0 else 1100
        // Setting the interpolator on the AnimatorSet applies it to both child animators.
        animatorSet.interpolator = Spring()
        animatorSet.playSequentially(animatorSatelliteAodFirst, animatorSatelliteAodSecond)
        //noinspection AndroidLintAnimatorRunOnUiThread
        animatorSet.start()
    }

    /**
     * Lock entrance of the satellite in two stages. It first moves from its current position to
     * the key pose while hidden, scaling toward 0.2. Then it becomes visible and moves to the end
     * pose while growing to 1. When the second stage ends it starts the idle swing. duration1 and
     * duration2 are 0 for forced locks, which makes the entrance instant.
     */
    private fun satelliteLockTransForm(duration1: Long, duration2: Long) {
        // 开始的变换数据
        val startSatellitePos = realTimeSatellitePos
        val keySatellitePos = satelliteLockKeyPos
        val startSatelliteQuaternion = Quaternion.fromEuler(this.satelliteAodEuler)
        val keySatelliteQuaternion = Quaternion.fromEuler(this.satelliteLockKeyEuler)
        val startSatelliteScale = realTimeSatelliteScale
        val keySatelliteScale = satelliteKeyScale

        // 入画的终点数据
        val endSatellitePos = this.satelliteLockEndPos
        val endSatelliteQuaternion = Quaternion.fromEuler(this.satelliteLockEndEuler)
        val endSatelliteScale = satelliteMaxScale

        // A new random root offset is drawn for each entrance, so the satellite sits slightly
        // differently relative to the moon each time.
        val set = AnimatorSet()

        // 生成随机的卫星世界坐标系位置
        this.realTimeSatellitePosOffset =
            Float3(randomFloat(), randomFloat(), randomFloat())

        // 第一段动画：从入点到关键帧
        animatorSatelliteLockFirst.removeAllUpdateListeners()
        // Each listener reads its own animator's fraction rather than the argument, and every
        // value is computed from start and key constants captured above, so restarting the set
        // rebuilds them.
        animatorSatelliteLockFirst.addUpdateListener {
            val lastFrac = animatorSatelliteLockFirst.animatedFraction

            // 1.缩放的处理
            val realTimeScale =
                startSatelliteScale + (keySatelliteScale - startSatelliteScale) * lastFrac
            this.realTimeSatelliteScale = realTimeScale

            // 2.位置的处理
            val xLinear = keySatellitePos.x - startSatellitePos.x
            val yLinear = keySatellitePos.y - startSatellitePos.y
            val zLinear = keySatellitePos.z - startSatellitePos.z

            // 实际上，真正的卫星的坐标点 = 局部模型位置 + 世界位置（更准确来说，世界位置是相对于月亮的坐标系的位置）
            // 就像人体似的，有大循环和小循环一样。局部模型位置相当于小循环，世界位置相当于大循环
            val localSatelliteXLinearPos = xLinear * lastFrac
            val localSatelliteYLinearPos = yLinear * lastFrac
            val localSatelliteZLinearPos = zLinear * lastFrac
            val localRealTimeSatellitePos = Float3(
                startSatellitePos.x + localSatelliteXLinearPos,
                startSatellitePos.y + localSatelliteYLinearPos,
                startSatellitePos.z + localSatelliteZLinearPos,
            )
            this.realTimeSatellitePos = localRealTimeSatellitePos

            // 3.旋转的处理
            val realTimeSatelliteQuaternion =
                slerp(startSatelliteQuaternion, keySatelliteQuaternion, lastFrac)
            this.realTimeSatelliteEuler = realTimeSatelliteQuaternion.toEulerAngles()

            // 处理实际的世界坐标系位置
            this.realTimeSatelliteRootPos = Float3(
                this.realTimeMoonPos.x + this.realTimeSatellitePosOffset.x,
                this.realTimeMoonPos.y + this.realTimeSatellitePosOffset.y,
                this.realTimeMoonPos.z + this.realTimeSatellitePosOffset.z,
            )

            // 设置仿射变换信息
            tm.setTransform(
                tm.getInstance(this.satellite),
                transpose(lhToRh(translation(this.realTimeSatelliteRootPos))).toFloatArray(),
            )

            val realTimeRot = rotation(this.realTimeSatelliteEuler, RotationsOrder.YXZ)
            val realTimeTranslation = translation(localRealTimeSatellitePos)
            val realTimeScaleMatrix = scale(Float3(this.realTimeSatelliteScale))
            // T × R × S: the mesh is scaled, then rotated, then placed at the local position
            // inside the root's frame.
            val transformMatrix = realTimeTranslation * realTimeRot * realTimeScaleMatrix
            val transMatrix = transpose(lhToRh(transformMatrix))
            tm.setTransform(
                tm.getInstance(satelliteMesh.renderable),
                transMatrix.toFloatArray(),
            )
        }

        // 第二段动画：从关键帧到终点
        animatorSatelliteLockSecond.removeAllUpdateListeners()
        animatorSatelliteLockSecond.addUpdateListener {
            val lastFrac = animatorSatelliteLockSecond.animatedFraction

            val realTimeScale =
                keySatelliteScale + (endSatelliteScale - keySatelliteScale) * lastFrac
            this.realTimeSatelliteScale = realTimeScale

            // 2.位置的处理
            val xLinear = endSatellitePos.x - keySatellitePos.x
            val yLinear = endSatellitePos.y - keySatellitePos.y
            val zLinear = endSatellitePos.z - keySatellitePos.z

            // 实际上，真正的卫星的坐标点 = 局部模型位置 + 世界位置（更准确来说，世界位置是相对于月亮的坐标系的位置）
            // 就像人体似的，有大循环和小循环一样。局部模型位置相当于小循环，世界位置相当于大循环
            val localSatelliteXLinearPos = xLinear * lastFrac
            val localSatelliteYLinearPos = yLinear * lastFrac
            val localSatelliteZLinearPos = zLinear * lastFrac
            val localRealTimeSatellitePos = Float3(
                keySatellitePos.x + localSatelliteXLinearPos,
                keySatellitePos.y + localSatelliteYLinearPos,
                keySatellitePos.z + localSatelliteZLinearPos,
            )
            this.realTimeSatellitePos = localRealTimeSatellitePos

            // 3.旋转的处理
            val realTimeSatelliteQuaternion =
                slerp(keySatelliteQuaternion, endSatelliteQuaternion, lastFrac)
            this.realTimeSatelliteEuler = realTimeSatelliteQuaternion.toEulerAngles()

            // 处理实际的世界坐标系位置
            this.realTimeSatelliteRootPos = Float3(
                this.realTimeMoonPos.x + this.realTimeSatellitePosOffset.x,
                this.realTimeMoonPos.y + this.realTimeSatellitePosOffset.y,
                this.realTimeMoonPos.z + this.realTimeSatellitePosOffset.z,
            )

            // 设置仿射变换信息
            tm.setTransform(
                tm.getInstance(this.satellite),
                transpose(lhToRh(translation(this.realTimeSatelliteRootPos))).toFloatArray(),
            )

            val realTimeRot = rotation(this.realTimeSatelliteEuler, RotationsOrder.YXZ)
            val realTimeTranslation = translation(localRealTimeSatellitePos)
            val realTimeScaleMatrix = scale(Float3(this.realTimeSatelliteScale))
            val transformMatrix = realTimeTranslation * realTimeRot * realTimeScaleMatrix
            val transMatrix = transpose(lhToRh(transformMatrix))
            tm.setTransform(
                tm.getInstance(this.satelliteMesh.renderable),
                transMatrix.toFloatArray(),
            )
        }

        animatorSatelliteLockFirst.removeAllListeners()
        animatorSatelliteLockFirst.addListener(object : AnimatorListenerAdapter() {
            // The satellite bit is cleared for the whole first stage, so the approach to the key
            // pose is not seen.
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
                view.setVisibleLayers(this@MoonMrePlayer.satelliteLayerMask, 0)
            }
        })

        animatorSatelliteLockSecond.removeAllListeners()
        animatorSatelliteLockSecond.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
                // Selecting the satellite bit with value 0xFF turns only that bit on, so the
                // satellite appears at the start of the second stage.
                view.setVisibleLayers(this@MoonMrePlayer.satelliteLayerMask, 0xFF)
            }

            override fun onAnimationEnd(animation: Animator) {
                // 结束后执行卫星的自转逻辑
                satelliteRot()
            }
        })

        // Accelerate into the key pose, then decelerate out of it, so the two stages join at
        // speed.
        animatorSatelliteLockFirst.apply {
            duration = duration1
            interpolator = AccelerateInterpolator()
        }

        animatorSatelliteLockSecond.apply {
            duration = duration2
            interpolator = DecelerateInterpolator(0.65f)
        }

        set.playSequentially(animatorSatelliteLockFirst, animatorSatelliteLockSecond)
        set.start()
    }

    /**
     * Home exit of the satellite: it moves from its live position to the home key pose and then to
     * the AOD pose, scaling to 0.2 and then 0.1. Its rotation is left at its current Euler angles.
     * Each stage takes 600 ms if the satellite is flying, else 0. The satellite is hidden when the
     * set ends.
     */
    private fun satelliteHomeTransForm() {
        val startSatellitePos = this.realTimeSatellitePos // 卫星待机动画起点（实时）
        val keySatellitePos = this.satelliteHomeKeyPos // 卫星待机动画关键点位置
        val endSatellitePos = this.satelliteAodPos // 卫星AOD态的位置信息
        val startSatelliteScale = realTimeSatelliteScale // 卫星待机动画起点缩放（实时）
        val keySatelliteScale = satelliteKeyScale // 卫星待机动画关键点缩放
        val endSatelliteScale = satelliteMinScale // 卫星AOD态的缩放信息

        val set = AnimatorSet()

        // 第一段动画：从当前实时位置到关键帧
        animatorSatelliteHomeFirst.removeAllUpdateListeners()
        animatorSatelliteHomeFirst.addUpdateListener {
            val lastFrac = animatorSatelliteHomeFirst.animatedFraction

            // 1.缩放的处理
            val realTimeScale = startSatelliteScale + (keySatelliteScale - startSatelliteScale) * lastFrac
            this.realTimeSatelliteScale = realTimeScale

            // 2.位置的处理
            val xLinear = keySatellitePos.x - startSatellitePos.x
            val yLinear = keySatellitePos.y - startSatellitePos.y
            val zLinear = keySatellitePos.z - startSatellitePos.z

            val localSatelliteXLinearPos = xLinear * lastFrac
            val localSatelliteYLinearPos = yLinear * lastFrac
            val localSatelliteZLinearPos = zLinear * lastFrac
            val localRealTimeSatellitePos = Float3(
                startSatellitePos.x + localSatelliteXLinearPos,
                startSatellitePos.y + localSatelliteYLinearPos,
                startSatellitePos.z + localSatelliteZLinearPos,
            )
            this.realTimeSatellitePos = localRealTimeSatellitePos

            this.realTimeSatelliteRootPos = Float3(
                this.realTimeMoonPos.x + this.realTimeSatellitePosOffset.x,
                this.realTimeMoonPos.y + this.realTimeSatellitePosOffset.y,
                this.realTimeMoonPos.z + this.realTimeSatellitePosOffset.z,
            )

            // 设置仿射变换信息
            tm.setTransform(
                tm.getInstance(this.satellite),
                transpose(lhToRh(translation(this.realTimeSatelliteRootPos))).toFloatArray(),
            )

            // The rotation is not interpolated here; the last Euler angles are reused so the
            // satellite keeps its facing while it shrinks.
            tm.setTransform(
                tm.getInstance(satelliteMesh.renderable),
                transpose(lhToRh(translation(localRealTimeSatellitePos).times(rotation(this.realTimeSatelliteEuler, RotationsOrder.YXZ)).times(scale(Float3(this.realTimeSatelliteScale)))))
                    .toFloatArray(),
            )
        }

        // 第二段动画：从关键帧到AOD态位置
        animatorSatelliteHomeSecond.removeAllUpdateListeners()
        animatorSatelliteHomeSecond.addUpdateListener {
            val lastFrac = animatorSatelliteHomeSecond.animatedFraction

            // 1.缩放的处理
            val realTimeScale = keySatelliteScale + (endSatelliteScale - keySatelliteScale) * lastFrac
            this.realTimeSatelliteScale = realTimeScale

            // 2.位置的处理
            val xLinear = endSatellitePos.x - keySatellitePos.x
            val yLinear = endSatellitePos.y - keySatellitePos.y
            val zLinear = endSatellitePos.z - keySatellitePos.z

            val localSatelliteXLinearPos = xLinear * lastFrac
            val localSatelliteYLinearPos = yLinear * lastFrac
            val localSatelliteZLinearPos = zLinear * lastFrac
            val localRealTimeSatellitePos = Float3(
                keySatellitePos.x + localSatelliteXLinearPos,
                keySatellitePos.y + localSatelliteYLinearPos,
                keySatellitePos.z + localSatelliteZLinearPos,
            )
            this.realTimeSatellitePos = localRealTimeSatellitePos

            this.realTimeSatelliteRootPos = Float3(
                this.realTimeMoonPos.x + this.realTimeSatellitePosOffset.x,
                this.realTimeMoonPos.y + this.realTimeSatellitePosOffset.y,
                this.realTimeMoonPos.z + this.realTimeSatellitePosOffset.z,
            )

            // 设置仿射变换信息
            tm.setTransform(
                tm.getInstance(this.satellite),
                transpose(lhToRh(translation(this.realTimeSatelliteRootPos))).toFloatArray(),
            )

            tm.setTransform(
                tm.getInstance(satelliteMesh.renderable),
                transpose(lhToRh(translation(realTimeSatellitePos).times(rotation(this.realTimeSatelliteEuler, RotationsOrder.YXZ)).times(scale(Float3(this.realTimeSatelliteScale)))))
                    .toFloatArray(),
            )
        }

        // 根据是否在飞行动画中设置动画时长
        animatorSatelliteHomeFirst.duration = if (isSatelliteFly) {
            600L
        } else {
            0L
        }
        animatorSatelliteHomeSecond.duration = if (isSatelliteFly) {
            600L
        } else {
            0L
        }
        set.interpolator = Spring()
        set.playSequentially(animatorSatelliteHomeFirst, animatorSatelliteHomeSecond)

        set.removeAllListeners()
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
            }

            // The end listener also runs after a cancel, so the satellite is hidden in both cases.
            override fun onAnimationEnd(animation: Animator) {
                view.setVisibleLayers(this@MoonMrePlayer.satelliteLayerMask, 0)
            }
        })
        set.start()
    }

    // Moves the satellite between two positions while scaling it; its root follows the moon.
    private fun updateSatelliteHomeTransForm(keySatellitePos: Float3, endSatellitePos: Float3, startScale: Float, endScale: Float, v: ValueAnimator) {
        val fraction = v.animatedFraction
        realTimeSatellitePos = keySatellitePos + (endSatellitePos - keySatellitePos) * fraction
        realTimeSatelliteScale = startScale + fraction * (endScale - startScale)
        val satelliteScale = realTimeSatelliteScale
        // The root follows the live moon position plus the random offset, as in the other
        // satellite updates.
        realTimeSatelliteRootPos = realTimeMoonPos + realTimeSatellitePosOffset
        tm.setTransform(tm.getInstance(satellite), transpose(lhToRh(translation(realTimeSatelliteRootPos))).toFloatArray())
        tm.setTransform(tm.getInstance(satelliteMesh.renderable), transpose(lhToRh(translation(realTimeSatellitePos) * rotation(
            realTimeSatelliteEuler, RotationsOrder.YXZ) * scale(Float3(satelliteScale)))).toFloatArray())
    }

    /**
     * One idle swing of the satellite's z angle by zSatelliteRotEulerOffset degrees, slerped over
     * 3 s. Nothing in it schedules a further swing. Example: at z = 70 with offset 10 the next z
     * would be 80, above 77.702, so the offset flips to -10 and the swing ends at 60.
     */
    private fun satelliteRot() {
        val startQ = Quaternion.fromEuler(realTimeSatelliteEuler)
        // Reverse the swing direction once the next step would leave the allowed z range.
        if (realTimeSatelliteEuler.z+zSatelliteRotEulerOffset > satelliteLockRotEuler.z||realTimeSatelliteEuler.z+zSatelliteRotEulerOffset < satelliteLockEndEuler.z) {
            zSatelliteRotEulerOffset *= -1
        }
        // Only z changes; x and y keep their current values.
        val endQ = Quaternion.fromEuler(Float3(realTimeSatelliteEuler.x,realTimeSatelliteEuler.y,realTimeSatelliteEuler.z+zSatelliteRotEulerOffset))
        animatorSatelliteRot.removeAllUpdateListeners()
        animatorSatelliteRot.addUpdateListener {
            realTimeSatelliteEuler = slerp(startQ, endQ, it.animatedFraction).toEulerAngles()
            tm.setTransform(tm.getInstance(satelliteMesh.renderable), transpose(lhToRh(translation(
                realTimeSatellitePos) * rotation(realTimeSatelliteEuler, RotationsOrder.YXZ) * scale(Float3(realTimeSatelliteScale)))).toFloatArray())
        }
        animatorSatelliteRot.duration = 3000
        animatorSatelliteRot.interpolator = AccelerateDecelerateInterpolator()
        animatorSatelliteRot.start()
    }

    /**
     * Prepares animatorTo for a move to lockPhrase[moonPhrase] but does not start it; the caller
     * calls start(). It cancels the away, come, home-set, AOD, home, auto-rotation and progress
     * animators, so only this transition writes the shared fields. The light's start rotation goes
     * through optimizeRot; the moon's start is used as it is.
     */
    private fun lockTransForm(moonPhrase: Int, animatorTo: ValueAnimator, outTimeScale : Long, isSeekChanged:Boolean){
        val startCameraZ = realTimeCameraPosZ
        val startCameraX = realTimeCameraXShift
        val startTranslation = realTimeMoonPos
        val startFov = realTimeFov
        val startPartAlpha = realTimePartAlpha
        val startLightsIntensity = realTimeSkyValue
        val startStateValue = realTimeStateValue
        val startDarkValue = realTimeDarkValue
        var isLockCancel = Ref.BooleanRef()
        // !! relies on setupLockPhrase having filled every slot; moonPhrase must be in 0..14.
        val endMoonRotEuler = lockPhrase[moonPhrase]!!.moonRot
        val targetPosition = lockPhrase[moonPhrase]!!.data
        val targetLightEuler = lockPhrase[moonPhrase]!!.lightRot
        val endMoonRotQ = Quaternion.fromEuler(endMoonRotEuler)
        val endLightRotQ = Quaternion.fromEuler(targetLightEuler)
        // Rewrites the start light angles into the equivalent closest to the target, so the slerp
        // does not start from a far-off wrap of the same orientation.
        val startLightEuler = optimizeRot(realTimeLightEuler, targetLightEuler)
        val startLightRotQ = Quaternion.fromEuler(startLightEuler)
        val startMoonRotQ = Quaternion.fromEuler(realTimeMoonEuler)

        Log.d("MoonMrePlayer", "转换到LOCK状态-月球起始位置："+realTimeMoonPos+"，月球终止位置："+targetPosition+"，月球起始欧拉角："+realTimeMoonEuler+"，月球终止欧拉角："+endMoonRotEuler+
                "，光照起始欧拉角："+startLightEuler+"，"+
                " 光照终止欧拉角："+targetLightEuler+"，起始fov: "+startFov+"，"+" 终止fov："+lockFov+"，"+" camera起始Z轴位置："+
                realTimeCameraPosZ+"，camera终止Z轴位置："+startCameraPosZ)

        animatorTo.removeAllUpdateListeners()
        // All start values are captured now. If a listener runs after another animation has moved
        // the scene, it still interpolates from these captured values, except for the moon
        // position in seek mode.
        animatorTo.addUpdateListener(LockTransFormUpdateListener(startMoonRotQ,endMoonRotQ,this,startLightRotQ,endLightRotQ,
            isSeekChanged, targetPosition,startTranslation,startCameraX,startPartAlpha,startFov,startCameraZ,startLightsIntensity,startStateValue,startDarkValue))
        animatorTo.removeAllListeners()
        animatorTo.addListener(LockTransFormListener(this,isLockCancel))
        animatorCome.cancel()
        animatorAway.cancel()
        animatorHomeSet.cancel()
        animatorAod.cancel()
        animatorHome.cancel()
        animatorAutoRot.cancel()
        animatorProgress.cancel()
        animatorTo.interpolator = Spring()
        animatorTo.duration = outTimeScale
    }

    // -----------------------------Home相关的动画-------------------------------//
    //  长按移动部件的动画
    // 将进度条线性插值成 xShift
    fun cameraXShiftAnimation(curXShift: Double) {
        // Outside HOME and FHOME nothing happens, so Offset_ events received on other screens only
        // update targetCameraXShift for the next home transition.
        if (!(curMoonState == MoonState.HOME || curMoonState == MoonState.FHOME)) {
            return
        }
        animatorProgress.removeAllUpdateListeners()
        // The start shift is captured per call, so each new Offset_ restarts a 4 s decelerating
        // ease from wherever the shift currently is.
        animatorProgress.addUpdateListener { v: ValueAnimator ->
            val ratio = v.animatedFraction.toDouble()
            realTimeCameraXShift = curXShift + ratio * (targetCameraXShift - curXShift)
            camera.setShift(-realTimeCameraXShift, 0.0)
        }
        animatorProgress.removeAllListeners()
        animatorProgress.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
                isPartMoving = true
                // The pending stop is removed first, then the frame callback is removed and posted
                // again, so exactly one callback is queued while the shift animates.
                mainHandler.removeCallbacks(runnable)
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
                // While the home animator runs it owns layer visibility. Otherwise exactly the
                // current part and the moon are shown, which also turns the sky bit off.
                if (!animatorHome.isRunning) {
                    view.setVisibleLayers(
                        0xff,
                        partsLayerMask[targetPart] or moonLayerMask
                    )
                }
                switchLowLoadMode(true)
            }

            override fun onAnimationEnd(animation: Animator) {
                Trace.endAsyncSection("Fluency_Test:refresh_rate_range:60", 2);
                // Rendering stops 10 ms after the ease ends, unless another animation posts the
                // frame callback again.
                mainHandler.postDelayed(runnable, 10)
                isPartMoving = false
            }
        })
        animatorProgress.setDuration(4000)
        animatorProgress.setInterpolator(DecelerateInterpolator())
        animatorProgress.start()
    }

    // 转换到AOD状态的转场动画
    private fun aodTransForm(
        duration: Long, animator: ValueAnimator, endMoonEuler: Float3,
        endMoonPos: Float3, endLightEuler: Float3,
        isSeekBar: Boolean
    ) {
        // This flag is shared with the listener, so a cancel keeps it from re-posting runnable.
        // Each call makes a fresh flag.
        val isAodCancel = Ref.BooleanRef()
        isAodCancel.element = false
        // The moon mesh's current transform is read into a local array.
        val mat = FloatArray(16)
        tm.getTransform(tm.getInstance(mesh.renderable), mat)
        val endMoonQuaternion = Quaternion.fromEuler(endMoonEuler)
        val startMoonPos = realTimeMoonPos

        // Example: current y 170 and target -170 give a raw difference of -340, which wraps to 20,
        // so the start becomes -190. That is the same orientation as 170 but only 20° from the
        // target, so the slerp takes the short way.
        val optMoonEuler = optimizeRot(realTimeMoonEuler, endMoonEuler)
        val startMoonQuaternion = Quaternion.fromEuler(optMoonEuler)

        val optLightEuler = optimizeRot(realTimeLightEuler, endLightEuler)
        val startLightQuaternion = Quaternion.fromEuler(optLightEuler)
        val endLightQuaternion = Quaternion.fromEuler(endLightEuler)
        val cameraXShift = realTimeCameraXShift
        val partAlpha = realTimePartAlpha
        val originFov = realTimeFov
        val cameraPosZ = realTimeCameraPosZ
        val skyValue = realTimeSkyValue
        val stateValue = realTimeStateValue
        val darkValue = realTimeDarkValue
        Log.d(
            "MoonMrePlayer",
            "转换到AOD状态-起始位置：" + startMoonPos + "，" + " 终止位置：" + endMoonPos + "，" + " 起始欧垃角：" + optMoonEuler + "，" + " 终止欧拉角：" + endMoonEuler + "，" + " 起始光照欧拉角：" + optLightEuler + "，" + " 终止光照欧拉角: " + endLightEuler + "，起始fov: " + originFov + "，" + " 终止fov：" + aodFov + "，camera起始Z轴位置：" + cameraPosZ + "，" + " camera终止Z轴位置：" + startCameraPosZ
        )
        animator.removeAllUpdateListeners()
        // The listener receives every start value captured above, so the AOD update always
        // interpolates from the state at the moment this transition was built.
        animator.addUpdateListener(
            AodTransFormUpdateListener(
                startMoonQuaternion, endMoonQuaternion, this@MoonMrePlayer,
                startLightQuaternion, endLightQuaternion, cameraXShift, partAlpha, isSeekBar, endMoonPos, startMoonPos,
                originFov, cameraPosZ, skyValue, stateValue, darkValue
            )
        )
        animator.removeAllListeners()
        // A new cancel flag is made for each call, so a cancel of this run cannot affect a later
        // one.
        animator.addListener(AodTransFormListener(this, isAodCancel))
        animator.setDuration(duration)
        animator.setInterpolator(Spring())
        // Every other scene animator is cancelled before start, so the AOD update is the only
        // writer of the shared fields while it runs.
        animatorHomeSet.cancel()
        animatorAway.cancel()
        animatorCome.cancel()
        animatorLock.cancel()
        animatorHome.cancel()
        animatorProgress.cancel()
        animatorAutoRot.cancel()
        animatorZoomOut.cancel()
        animatorZoomIn.cancel()
        animator.start()
    }

    /**
     * Builds and starts animatorHomeSet: the moon/light animator runs together with a camera set.
     * The camera set is empty unless the state is LOCK or FLOCK when this method is called, and
     * then it chains the away and come animators. getLandLayer and loadPartMeshAndTexture run
     * before the listeners, so the part material the update writes already exists.
     */
    private fun homeTransForm(
        durationMs: Long,
        animator: ValueAnimator,
        startMoonEuler: Float3,
        curHomePhrase: Int
    ) {
        // Local flag captured by the listener below. A cancel also cancels the camera set, and a
        // normal end marks the first home transition as done.
        var isCanceled = false
        val startFov = realTimeFov
        val startCameraZ = realTimeCameraPosZ
        // Away动画结束时的相机位置与fov，作为Come动画的起点
        val curCameraPosZCome = Ref.DoubleRef().apply { element = realTimeCameraPosZ }
        val curCameraFovCome = Ref.DoubleRef().apply { element = realTimeFov }

        // A new set replaces the old one on every call, so cancelling animatorHomeSet elsewhere
        // affects only the latest transition.
        animatorHomeSet = AnimatorSet()

        val animatorSet = AnimatorSet()
        val endLightRot = homePhrase[curHomePhrase]!!.lightRot
        val endMoonRot = homePhrase[curHomePhrase]!!.moonRot
        val endLightOri = Quaternion.fromEuler(endLightRot)
        val endMoonOri = Quaternion.fromEuler(endMoonRot)
        val endMoonPos = homePhrase[curHomePhrase]!!.data
        val startMoonPos = realTimeMoonPos

        val startLightEulerRot = optimizeRot(realTimeLightEuler, endLightRot)
        // The moon's start is the startMoonEuler argument, not always realTimeMoonEuler, rewritten
        // into the equivalent closest to the target.
        val startMoonEulerRot = optimizeRot(startMoonEuler, endMoonRot)

        val startLightOri = Quaternion.fromEuler(startLightEulerRot)
        val startMoonOri = Quaternion.fromEuler(startMoonEulerRot)

        val startPartAlpha = realTimePartAlpha
        val startCameraXShift = realTimeCameraXShift
        val startPartLightPower = realTimePartLightPower

        // The aspect is captured once here and reused by every listener in this transition.
        val aspectRatio = getRealWidthAndHeightPixels().run {
            first.toDouble() / second
        }
        val startStateValue = realTimeStateValue
        val startDarkValue = realTimeDarkValue

        Log.d(
            "MoonMrePlayer",
            "\u8f6c\u6362\u5230Home\u72b6\u6001-\u6708\u7403\u8d77\u59cb\u4f4d\u7f6e\uff1a$startMoonPos" +
                    "\uff0c\u6708\u7403\u7ec8\u6b62\u4f4d\u7f6e\uff1a${endMoonPos}" +
                    "\uff0c\u6708\u7403\u8d77\u59cb\u6b27\u62c9\u89d2\uff1a${startMoonEulerRot}" +
                    "\uff0c\u6708\u7403\u7ec8\u6b62\u6b27\u62c9\u89d2\uff1a${endMoonRot}" +
                    "\uff0c\u5149\u7167\u8d77\u59cb\u6b27\u62c9\u89d2\uff1a${startLightEulerRot}" +
                    ", \u5149\u7167\u7ec8\u6b62\u6b27\u62c9\u89d2\uff1a${endLightRot}" +
                    "\uff0c\u8d77\u59cbfov: ${startFov}, \u7ec8\u6b62fov\uff1a$homeFov" +
                    ", camera\u8d77\u59cbZ\u8f74\u4f4d\u7f6e\uff1a$startCameraZ" +
                    "\uff0ccamera\u7ec8\u6b62Z\u8f74\u4f4d\u7f6e\uff1a$startCameraPosZ"
        )

        // Must precede loadPartMeshAndTexture, because it sets the targetPart that the loader and
        // the update listener use.
        getLandLayer(curHomePhrase)
        loadPartMeshAndTexture(targetPart)
        animator.run {
            removeAllUpdateListeners()
            addUpdateListener(HomeTransFormMoonUpdateListener(startMoonOri, endMoonOri, this@MoonMrePlayer, startMoonPos, endMoonPos,
                startLightOri, endLightOri, startCameraXShift, startPartAlpha, startStateValue, startPartLightPower,
                curHomePhrase, startDarkValue, startFov, aspectRatio))
            removeAllListeners()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    isCanceled = false
                }

                override fun onAnimationCancel(animation: Animator) {
                    isCanceled = true
                    animatorSet.cancel()
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (!isCanceled) {
                        isFirstHomeTrans = false
                    }
                }
            })
            addListener(HomeTransFormListener(this@MoonMrePlayer, Ref.BooleanRef(), animatorSet))
        }

        // Only from LOCK or FLOCK does the camera first pull back to flyCameraPosZ and
        // flyAwayFov, then return to startCameraPosZ and homeFov.
        if (curMoonState == MoonState.LOCK || curMoonState == MoonState.FLOCK) {
            animatorAway.apply {
                removeAllUpdateListeners()
                addUpdateListener(HomeTransFormCameraUpdateListener(this@MoonMrePlayer, startCameraZ, curCameraPosZCome, startFov, curCameraFovCome, aspectRatio))
            }

            animatorCome.apply {
                removeAllUpdateListeners()
                // Eases camera Z from where the away animator stopped back to startCameraPosZ, and
                // FOV back to homeFov. The start is read from the Refs on every tick, so it
                // reflects the away animator's last value.
                addUpdateListener { v: ValueAnimator ->
                    val f = v.animatedFraction
                    realTimeCameraPosZ =
                        curCameraPosZCome.element + (startCameraPosZ - curCameraPosZCome.element) * f
                    camera.lookAt(
                        0.0, 0.0, realTimeCameraPosZ, 0.0, 0.0,
                        1.0, 0.0, 1.0, 0.0
                    )
                    // Update the FOV to the new FOV
                    realTimeFov = curCameraFovCome.element + f * (homeFov - curCameraFovCome.element)
                    // Update the camera with the new FOV
                    camera.setProjection(
                        realTimeFov,
                        aspectRatio,
                        0.3,
                        1000.0,
                        Camera.Fov.VERTICAL
                    )
                }
            }

            animatorAway.apply {
                removeAllListeners()
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        resetAnimatorDurationScale()
                    }
                })
            }

            animatorCome.apply {
                removeAllListeners()
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        resetAnimatorDurationScale()
                    }
                })
            }

            // 500 ms out and 1000 ms back, both decelerating. Together they fit inside a typical
            // 1.5 s home transition.
            animatorAway.interpolator = DecelerateInterpolator()
            animatorAway.duration = 500
            animatorCome.interpolator = DecelerateInterpolator()
            animatorCome.duration = 1000
            animatorSet.playSequentially(animatorAway, animatorCome)
        }
        // The AOD, lock and zoom animators are cancelled so they stop writing the shared fields
        // while the home transition plays.
        animatorAod.cancel()
        animatorLock.cancel()
        animatorAutoRot.cancel()
        animatorZoomOut.cancel()
        animatorZoomIn.cancel()
        animator.interpolator = Spring()
        animator.duration = durationMs
        animatorHomeSet.childAnimations.clear()
        // Both run together, so the moon pose and the camera pull-back move at the same time.
        animatorHomeSet.playTogether(animator, animatorSet)
        animatorHomeSet.start()


    }

    /**
     * Land switch in two chained 500 ms halves. The dark half fades the old part and moon (dark
     * toward 0, FOV toward 11, light power toward the previous phrase's value). When it ends, the
     * bright half swaps in the new part, fades dark back to 1 and FOV to homeFov, and snaps the
     * moon to the new phrase pose on every tick.
     */
    private fun landSwitchAnim(realAspect: Double) {
        // Ref holders so both listeners share start values; each half's start listener refreshes
        // them from the live fields, so a restart mid-way continues without a jump.
        val curDarkValue = Ref.FloatRef()
        curDarkValue.element = realTimeDarkValue
        val curFov = Ref.DoubleRef()
        curFov.element = realTimeFov
        val curPartLightPower = Ref.FloatRef()
        curPartLightPower.element = realTimePartLightPower

        // 切换过渡动画 亮->暗
        animatorBackgroundToDark.removeAllUpdateListeners()
        animatorBackgroundToDark.addUpdateListener { v: ValueAnimator ->
            val fraction = v.animatedFraction
            realTimePartLightPower =
                curPartLightPower.element + (partsLightPower[preHomePhrase] - curPartLightPower.element) * fraction
            realTimeDarkValue = curDarkValue.element + (0.0f - curDarkValue.element) * fraction
            realTimeFov = curFov.element + (11 - curFov.element) * fraction
            camera.setProjection(realTimeFov, realAspect, 0.3, 1000.0, Camera.Fov.VERTICAL)
            // Uses the targetPart of the old phrase, because getLandLayer runs only when the
            // bright half starts.
            partMaterials[targetPart]!!.setParameter("dark", realTimeDarkValue)
            partMaterials[targetPart]!!.setParameter("lightPower", realTimePartLightPower)
            // This drives the moon's "dark" parameter, not darkValue, which the lock and AOD
            // transitions use.
            materialInstance.setParameter("dark", realTimeDarkValue)
        }
        animatorBackgroundToDark.removeAllListeners()
        animatorBackgroundToDark.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                animatorBackgroundToBright.cancel()
                curFov.element = realTimeFov
                curDarkValue.element = realTimeDarkValue
                curPartLightPower.element = realTimePartLightPower
                resetAnimatorDurationScale()
                // The pending stop is removed and the frame callback re-posted, so frames keep
                // coming through both halves.
                mainHandler.removeCallbacks(runnable)
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
            }

            override fun onAnimationEnd(animation: Animator) {
                animatorBackgroundToBright.start()
            }
        })
        animatorBackgroundToDark.interpolator = AccelerateInterpolator()
        animatorBackgroundToDark.duration = 500
        // Starting before the bright animator is configured works because the dark half's end,
        // which starts it, comes only after this method has returned.
        animatorBackgroundToDark.start()

        // 切换过渡动画 暗->亮
        animatorBackgroundToBright.removeAllUpdateListeners()
        animatorBackgroundToBright.addUpdateListener { v: ValueAnimator ->
            val fraction = v.animatedFraction
            realTimePartLightPower =
                curPartLightPower.element + (partsLightPower[curHomePhrase] - curPartLightPower.element) * fraction
            realTimeDarkValue = curDarkValue.element + (1.0f - curDarkValue.element) * fraction
            realTimeFov = curFov.element + (homeFov - curFov.element) * fraction
            camera.setProjection(realTimeFov, realAspect, 0.3, 1000.0, Camera.Fov.VERTICAL)

            partMaterials[targetPart]!!.setParameter("dark", realTimeDarkValue)
            partMaterials[targetPart]!!.setParameter("lightPower", realTimePartLightPower)
            materialInstance.setParameter("dark", realTimeDarkValue)
            // Snaps the camera shift, light and moon to the new phrase on every tick, under cover
            // of the fade, instead of interpolating them.
            setCurPartTransform()
        }
        animatorBackgroundToBright.removeAllListeners()
        animatorBackgroundToBright.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                resetAnimatorDurationScale()
                animatorBackgroundToDark.cancel()
                curFov.element = realTimeFov
                curDarkValue.element = realTimeDarkValue
                curPartLightPower.element = realTimePartLightPower
                // The new phrase's part is selected and loaded at the darkest moment, so the swap
                // is not visible.
                getLandLayer(curHomePhrase)
                loadPartMeshAndTexture(targetPart)
                mainHandler.removeCallbacks(runnable)
                choreographer.removeFrameCallback(frameScheduler)
                choreographer.postFrameCallback(frameScheduler)
            }
        })
        animatorBackgroundToBright.interpolator = DecelerateInterpolator()
        animatorBackgroundToBright.duration = 500
    }

    /**
     * Turns the moon about Y by the animated value (0 to 3 degrees over 3 s, linear), measured
     * from the angles captured at the start, so restarting does not add up rotations from earlier
     * runs. While it runs, low-load mode is on and isLockAutoRunning makes doFrame throttle to
     * about 30 fps. The frame loop is stopped 10 ms after the end.
     */
    internal fun autoRot() {
        val realTimeMoonEuler = realTimeMoonEuler
        animatorAutoRot.removeAllUpdateListeners()
        animatorAutoRot.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            val rotY = realTimeMoonEuler.y - value
            // periodRotValue wraps the result back into [-180, 180]; example: y = -179 minus 3
            // becomes -182, which wraps to 178.
            this.realTimeMoonEuler = periodRotValue((Float3(realTimeMoonEuler.x,rotY,realTimeMoonEuler.z)))

            tm.setTransform(
                tm.getInstance(sphere),
                transpose(
                    lhToRh(rotation(this.realTimeMoonEuler, RotationsOrder.YXZ) * scale(Float3(0.01f)))
                ).toFloatArray()
            )
        }
        animatorAutoRot.removeAllListeners()
        animatorAutoRot.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // Trace sections are skipped in preview.
                if (!isPreview) {
                    Trace.beginAsyncSection("Fluency_Test:refresh_rate_range:30", 1)
                }
                resetAnimatorDurationScale()
                switchLowLoadMode(true)
                isLockAutoRunning = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (!isPreview) {
                    Trace.endAsyncSection("Fluency_Test:refresh_rate_range:30", 1)
                }
                switchLowLoadMode(false)
                mainHandler.postDelayed(runnable, 10)
            }

            override fun onAnimationCancel(animation: Animator) {
                isLockAutoRunning = false
            }
        })
        animatorAutoRot.setDuration(3000)
        animatorAutoRot.setInterpolator(LinearInterpolator())
        animatorAutoRot.start()
    }

    /**
     * Returns a start rotation equal to src modulo 360 but within one wrap of tgt. The difference
     * tgt - src is wrapped by periodRotValue and then subtracted from tgt. Only one component is
     * wrapped per call, because periodRotValue stops after its first correction.
     */
    private fun optimizeRot(src: Float3, tgt: Float3): Float3 {
        val optimize = periodRotValue(Float3(tgt.x - src.x, tgt.y - src.y, tgt.z - src.z))
        return Float3(tgt.x - optimize.x, tgt.y - optimize.y, tgt.z - optimize.z)
    }

    // Wraps the first out-of-range euler component back into [-180, 180].
    private fun periodRotValue(rot: Float3): Float3 {
        if (rot.x > 180) {
            rot.x -= 360f
        } else if (rot.x < -180) {
            rot.x += 360f
        } else if (rot.y > 180) {
            rot.y -= 360f
        } else if (rot.y < -180) {
            rot.y += 360f
        } else if (rot.z > 180) {
            rot.z -= 360f
        } else if (rot.z < -180) {
            rot.z += 360f
        }
        return rot
    }

    /**
     * Sets the camera shift, light direction, planet position and sphere rotation straight to
     * homePhrase[curHomePhrase], without animation. The realTime* fields are not updated, so a
     * later transition still starts from their older values.
     */
    private fun setCurPartTransform(){
        camera.setShift(-targetCameraXShift, 0.0)
        val lightRot = lightTransForm(homePhrase[curHomePhrase]!!.lightRot)
        lm.setDirection(
                lm.getInstance(light), lightRot.x, lightRot.y, lightRot.z
        )
        tm.setTransform(
                tm.getInstance(planet),
                transpose(lhToRh(translation(homePhrase[curHomePhrase]!!.data))).toFloatArray()
        )
        tm.setTransform(
                tm.getInstance(sphere),
                transpose(lhToRh(rotation(homePhrase[curHomePhrase]!!.moonRot, RotationsOrder.YXZ) * scale(Float3(0.01f)))).toFloatArray()
        )
    }

    // Maps the home phrase to the index of its land part layer.
    private fun getLandLayer(homePhrase: Int) {
        // Mapping from home phrase to part index: 0→0, 1→1, 2→4, 3→2, 4→3. Any other value passes
        // through unchanged and must still be a valid index of partsLayerMask.
        targetPart = when (homePhrase) {
            2 -> {
                Log.d(TAG, "getLandLayer: 2")
                4
            }

            3 -> {
                Log.d(TAG, "getLandLayer: 3")
                2
            }

            4 -> {
                Log.d(TAG, "getLandLayer: 4")
                3
            }

            else -> {
                Log.d(TAG, "getLandLayer: $homePhrase")
                homePhrase
            }
        }
        // Shows exactly the chosen part, the moon and the sky, and turns off the satellite and the
        // other parts.
        view.setVisibleLayers((0xFF), partsLayerMask[targetPart] or moonLayerMask or skyLayerMask)
    }

    /**
     * w = 0 makes the vector a direction, so only the rotation acts on it; the result is the
     * rotated +Z axis in right-handed coordinates.
     */
    private fun lightTransForm(lightRot: Float3): Float4 {
        return lhToRh(rotation(lightRot, RotationsOrder.YXZ)) * Float4(0f, 0f, 1f, 0f)
    }

    /**
     * Finds the phrase segment whose data.x keys bracket phraseNum and blends the two light Euler
     * triples and shell powers linearly. Example: -95 lies halfway between keys -100 and -90,
     * giving light (-2.75, -161.5, 90) and shell power 0.25. Outside -100..100 no segment matches:
     * shell power stays 0.85, and the returned value is the light's current direction vector.
     */
    private fun phraseChangeLightDirection(phraseNum: Float): Float3 {
        val updateDirection = FloatArray(3)
        lm.getDirection(lm.getInstance(light), updateDirection)
        var lightRot = Float3(updateDirection[0], updateDirection[1], updateDirection[2])
        var shellPower = 0.85f

        // At a value equal to a key two segments match. The later one wins, and it gives the same
        // result, because the earlier ends at percentage 1 and the later starts at 0.
        for (i in 0..<(phrase.size - 1)) {
            if (phrase[i]!!.data.x <= phraseNum && phrase[i + 1]!!.data.x >= phraseNum) {
                val percentage = (phraseNum - phrase[i]!!.data.x) / (phrase[i + 1]!!.data.x - phrase[i]!!.data.x)
                val lightF1 = phrase[i]!!.lightRot * (1 - percentage)
                val lightF2 = phrase[i + 1]!!.lightRot * percentage
                lightRot = Float3(lightF1.x + lightF2.x, lightF1.y + lightF2.y, lightF1.z + lightF2.z)
                shellPower = phrase[i]!!.data.y * (1 - percentage) + phrase[i + 1]!!.data.y * percentage
            }
        }
        atomMaterialInstance.setParameter("phraseShellPower", shellPower)
        return lightRot
    }

    /**
     * Same segment search and linear blend as the light version, on moonRot. Outside -100..100 the
     * result is the zero vector.
     */
    private fun phraseChangeMoonDirection(phraseNum: Float): Float3 {
        var phrase1 = Float3(0f, 0f, 0f)

        for (i in 0..<(phrase.size - 1)) {
            if (phrase[i]!!.data.x <= phraseNum && phrase[i + 1]!!.data.x >= phraseNum) {
                val percentage =
                        (phraseNum - phrase[i]!!.data.x) / (phrase[i + 1]!!.data.x - phrase[i]!!.data.x)
                val lightF1 = phrase[i]!!.moonRot * (1 - percentage)
                val lightF2 = phrase[i + 1]!!.moonRot * percentage
                phrase1 = Float3(lightF1.x + lightF2.x, lightF1.y + lightF2.y, lightF1.z + lightF2.z)
            }
        }
        return phrase1
    }

    /**
     * Asks UiHelper for a scaled render surface size; example: 1080 × 2400 with scale 0.5 gives
     * 540 × 1200.
     */
    private fun setResolution(resScale: Double) {
        val wh = getRealWidthAndHeightPixels()
        uiHelper.setDesiredSize((wh.first * resScale).toInt(), (wh.second * resScale).toInt())
    }

    /**
     * nextFloat is in [0, 1), so the result lies in [-0.05, 0.05).
     */
    private fun randomFloat(): Float {
        val random = 0.1f
        return (Random.nextFloat() * 1.0f - 0.5f) * random
    }

    /**
     * Conjugates by the X mirror: right-multiplying changes the input frame and left-multiplying
     * changes the output, so the matrix does the same thing in mirrored coordinates.
     */
    private fun lhToRh(lhm: Mat4): Mat4 {
        return st * lhm * st
    }

    private fun readUncompressedAsset(assetName: String): ByteBuffer {
        // use closes the stream even if reading fails.
        assets.open(assetName).use { input ->
            val bytes = ByteArray(input.available())
            input.read(bytes)
            return ByteBuffer.wrap(bytes)
        }
    }

    private fun createSkyPlanes(){
        // 4 vertices × 20 bytes. Native byte order is required because the vertex buffer takes the
        // bytes as they are.
        val vertexData = ByteBuffer.allocate(4 * VERTEX_STRIDE).order(ByteOrder.nativeOrder())
        val quadVertices = arrayOf(
            Vertex(-1f, -1f, 1f, 0f, 0f),
            Vertex(1f, -1f, 1f, 1f, 0f),
            Vertex(1f, 1f, 1f, 1f, 1f),
            Vertex(-1f, 1f, 1f, 0f, 1f))
        // Four vertices at z = 1 scaled by 0.5: (±0.5, ±0.5, 0.5). The flip after the last put
        // sets the limit to 80 bytes and the position to 0, so setBufferAt uploads the whole
        // buffer.
        createSkyPlanesPut(vertexData, quadSize, quadVertices[0])
        createSkyPlanesPut(vertexData, quadSize, quadVertices[1])
        createSkyPlanesPut(vertexData, quadSize, quadVertices[2])
        createSkyPlanesPut(vertexData, quadSize, quadVertices[3])
            .flip()

        val boxs = arrayOf(
            Box(0f, 0f, quadSize, quadSize, quadSize, 1f))

        skyPlaneVertexBuffer = VertexBuffer.Builder()
            .bufferCount(1)
            .vertexCount(4)
            .attribute(VertexBuffer.VertexAttribute.POSITION, 0,
                VertexBuffer.AttributeType.FLOAT3, 0, VERTEX_STRIDE)
            .attribute(VertexBuffer.VertexAttribute.UV0, 0,
                VertexBuffer.AttributeType.FLOAT2, POSITION_SIZE * Float.SIZE_BYTES, VERTEX_STRIDE )
            .build(engine)
            .apply {
                setBufferAt(engine, 0, vertexData)
            }
        // Indices: This is separated out from vertices so we can reference vertices from multiple primitives.
        val indexByteCount = 6 * quadRenderCount * Short.SIZE_BYTES
        val indexData = ByteBuffer.allocate(indexByteCount).order(ByteOrder.nativeOrder())
        for (j in 0 until quadRenderCount) {
            // Two triangles 0-1-2 and 0-2-3 share the diagonal from vertex 0 to vertex 2.
            val i = j * 4 // 4个顶点，6个索引组成2个三角形
            indexData.putShort((0 + i).toShort())
                .putShort((1 + i).toShort())
                .putShort((2 + i).toShort())
                .putShort((0 + i).toShort())
                .putShort((2 + i).toShort())
                .putShort((3 + i).toShort())
        }
        indexData.flip()
        // Index Buffer：定义四边形如何使用顶点的顺序（三角形组成四边形）
        skyPlaneIndexBuffer = IndexBuffer.Builder()
            .indexCount(8)
            .bufferType(IndexBuffer.Builder.IndexType.USHORT)
            .build(engine).apply { setBuffer(engine, indexData) }

        // Each iteration creates a new entity and overwrites skyPlaneRenderable, so the field
        // holds the last quad's entity; with one quad that is the only one. Each quad uses indices
        // starting at 6 × i.
        for(i in 0 until quadRenderCount){
            skyPlaneRenderable = EntityManager.get().create()

            RenderableManager.Builder(1)
                .boundingBox(boxs[i])
                .culling(true)
                .geometry(0,  RenderableManager.PrimitiveType.TRIANGLES, skyPlaneVertexBuffer, skyPlaneIndexBuffer, 6 * i , 6)
                .material(0, skyPlaneMaterialInstance)
                .build(engine, skyPlaneRenderable)
        }
    }

    /**
     * Raises the thread priority and starts the frame loop; pause undoes both.
     */
    override fun resume() {
        boostThreadPriority()
        choreographer.postFrameCallback(frameScheduler)
    }

    override fun pause() {
        resetThreadPriority()
        choreographer.removeFrameCallback(frameScheduler)
    }

    /**
     * Stops the frame loop and cancels every animator first, so no listener writes to a destroyed
     * object, then releases the Filament objects and the engine. It ends by killing the whole
     * process, so an instance cannot be resumed after quit.
     */
    override fun quit() {
        choreographer.removeFrameCallback(frameScheduler)

        animator.cancel()
        animatorPhrase.cancel()
        animatorLock.cancel()
        animatorAod.cancel()
        animatorHome.cancel()
        animatorProgress.cancel()
        animatorAutoRot.cancel()
        animatorZoomIn.cancel()
        animatorZoomOut.cancel()
        animatorBackgroundToDark.cancel()
        animatorBackgroundToBright.cancel()
        animatorAway.cancel()
        animatorCome.cancel()
        animatorSatelliteAodFirst.cancel()
        animatorSatelliteAodSecond.cancel()
        animatorSatelliteLockFirst.cancel()
        animatorSatelliteLockSecond.cancel()
        animatorSatelliteHomeFirst.cancel()
        animatorSatelliteHomeSecond.cancel()
        animatorSatelliteRot.cancel()

        // Detaching from the surface holder stops the window callbacks before the engine goes
        // away.
        uiHelper.detach()

        destroyMesh(engine, mesh)

        engine.destroyEntity(light)
        engine.destroyRenderer(renderer)
        engine.destroyMaterialInstance(materialInstance)
        engine.destroyMaterial(material)

        engine.destroyTexture(baseColor)
        engine.destroyTexture(normal)


        // The part arrays hold null for parts never loaded, so each slot is checked before
        // destruction.
        for (i in partMaterials) {
            if (i != null) {
                engine.destroyMaterialInstance(i)
            }
        }

        for (i in partMesh) {
            if (i != null) {
                destroyMesh(engine, i)
            }
        }

        for (i in partBaseColor) {
            if (i != null) {
                engine.destroyTexture(i)
            }
        }

        engine.destroyMaterialInstance(atomMaterialInstance)
        engine.destroyMaterial(atomMaterial)

        engine.destroyEntity(skyPlaneRenderable)
        engine.destroyMaterialInstance(skyPlaneMaterialInstance)
        engine.destroyIndexBuffer(skyPlaneIndexBuffer)
        engine.destroyVertexBuffer(skyPlaneVertexBuffer)
        engine.destroyMaterial(skyPlaneMaterial)
        engine.destroyTexture(skyPlaneBaseColor)
        engine.destroyTexture(skyPlaneNoise)

        engine.destroyView(view)
        engine.destroyScene(scene)
        engine.destroyCameraComponent(camera.entity)

        EntityManager.get().run {
            destroy(light)
            destroy(camera.entity)
        }

        // Destroying the engine comes after everything created through it.
        engine.destroy()

        kill()
    }

    /**
     * Kills the hosting process; any code after quit will not run.
     */
    private fun kill(){
        Process.killProcess(Process.myPid())
    }

    /**
     * 根据事件切换月球在AOD、锁屏、桌面之间的状态与动画
     */
    override fun sendMessage(event: String) {
        // Every event is logged before dispatch, including those that match nothing.
        Log.d(TAG, "mreSendMessage-event: $event")
        // Screen height in pixels, used as the resolution tier for AOD positions: above 3000 high,
        // above 2600 mid, otherwise low. Example: 3200 picks high, 2800 mid, 2400 low.
        val screenHeight = getRealWidthAndHeightPixels().run {
            second
        }
        // Both prefixes enter this group, so ForceStaticAOD_1 is handled like AOD_1 but with
        // duration 0, which snaps the scene.
        if (event.startsWith("AOD") || event.startsWith("ForceStaticAOD")) {
            // The value 0xff turns on the current part, moon and sky bits. The satellite bit is
            // not selected, so it keeps its state.
            view.setVisibleLayers(partsLayerMask[targetPart] or moonLayerMask or skyLayerMask, 0xff)
            val duration = if (event.startsWith("ForceStaticAOD")) 0L else 1_500L
            when {
                // A bare AOD event always uses the middle position from the low-resolution set
                // with 1.5 s, whatever the screen height.
                TextUtils.equals(event, "AOD") -> {
                    view.setVisibleLayers(
                        partsLayerMask[targetPart] or moonLayerMask or skyLayerMask,
                        0xff
                    )
                    curMoonState = MoonState.AOD1
                    aodTransForm(1_500L, animatorAod, aodMoonEuler, moonPosAOD1, aodLightEuler, false)
                    satelliteAodTransForm()
                }
                // The slot suffix selects the position. The state check makes a repeat of the
                // current slot do nothing, including its satellite move.
                event.endsWith("_0") -> {
                    if (curMoonState != MoonState.AOD0) {
                        when {
                            screenHeight > 3000 -> {
                                aodTransForm(
                                    duration,
                                    animatorAod,
                                    aodMoonEuler,
                                    moonPosAOD0HighResolution,
                                    aodLightEuler,
                                    false
                                )
                            }
                            screenHeight > 2600 -> {
                                aodTransForm(
                                    duration,
                                    animatorAod,
                                    aodMoonEuler,
                                    moonPosAOD0MidResolution,
                                    aodLightEuler,
                                    false
                                )
                            }
                            else -> {
                                aodTransForm(duration, animatorAod, aodMoonEuler, moonPosAOD0, aodLightEuler, false)
                            }
                        }
                        // The satellite move starts right after the moon transition and runs
                        // alongside it.
                        satelliteAodTransForm()
                        curMoonState = MoonState.AOD0
                    }
                }
                event.endsWith("_1") -> {
                    if (curMoonState != MoonState.AOD1) {
                        when {
                            screenHeight > 3000 -> {
                                aodTransForm(
                                    duration,
                                    animatorAod,
                                    aodMoonEuler,
                                    moonPosAOD1HighResolution,
                                    aodLightEuler,
                                    false
                                )
                            }
                            screenHeight > 2600 -> {
                                aodTransForm(
                                    duration,
                                    animatorAod,
                                    aodMoonEuler,
                                    moonPosAOD1MidResolution,
                                    aodLightEuler,
                                    false
                                )
                            }
                            else -> {
                                aodTransForm(duration, animatorAod, aodMoonEuler, moonPosAOD1, aodLightEuler, false)
                            }
                        }
                        satelliteAodTransForm()

                        curMoonState = MoonState.AOD1
                    }
                }
                event.endsWith("_2") -> {
                    if (curMoonState != MoonState.AOD2) {
                        when {
                            screenHeight > 3000 -> {
                                aodTransForm(
                                    duration,
                                    animatorAod,
                                    aodMoonEuler,
                                    moonPosAOD2HighResolution,
                                    aodLightEuler,
                                    false
                                )
                            }
                            screenHeight > 2600 -> {
                                aodTransForm(
                                    duration,
                                    animatorAod,
                                    aodMoonEuler,
                                    moonPosAOD2MidResolution,
                                    aodLightEuler,
                                    false
                                )
                            }
                            else -> {
                                aodTransForm(duration, animatorAod, aodMoonEuler, moonPosAOD2, aodLightEuler, false)
                            }
                        }
                        satelliteAodTransForm()
                        curMoonState = MoonState.AOD2
                    }
                }
                // Format is AODOffset_<x>_<offset>, and only the third field is read. The moon's y
                // is set at once from a quadratic in t = offset / screen height, with no
                // animation. Example, low-resolution tier with t = 0.5: -1.178 × 0.25 - 6.015 ×
                // 0.5 + 3.383 = 0.081.
                event.startsWith("AODOffset") || event.startsWith("ForceStaticAODOffset_") -> {
                    // In FLOCK the offset event is ignored, and prevAodOffsetEvent is not updated.
                    if (curMoonState == MoonState.FLOCK) {
                        //若当前状态为FLOCK，则不响应滑动条事件
                        Log.d(TAG, "EVENT_AOD_OFFSET: AOD未开启，不响应指令")
                        return
                    }
                    // AOD相比HOME模块使用简单，直接设置moon pos即可，点位、动画控制都不用。
                    // 记录滑动条最新事件
                    prevAodOffsetEvent = event
                    val dataStr = event.split("_")
                    val screenY = getRealWidthAndHeightPixels().run {
                        second
                    }
                    aodOffsetY = dataStr[2].toFloat()
                    val t = aodOffsetY / screenY
                    Log.d(TAG, "screenY: $screenY")
                    Log.d(TAG, "aodOffsetY: $aodOffsetY")
                    when {
                        screenHeight > 3000 -> {
                            //高分辨率处理
                            realTimeMoonPos.y =
                                0.919f * t.toDouble().pow(2).toFloat() - 8.18f * t + 4.170f
                        }
                        screenHeight > 2600 -> {
                            //中分辨率处理
                            realTimeMoonPos.y =
                                1.384f * t.toDouble().pow(2).toFloat() - 8.55f * t + 4.086f
                        }
                        else -> {
                            realTimeMoonPos.y =
                                -1.178f * t.toDouble().pow(2).toFloat() - 6.015f * t + 3.383f
                        }
                    }
                    Log.d(TAG, "realTimeMoonPos: ${realTimeMoonPos.y}")
                    // The planet transform is written directly because no animator drives this
                    // change.
                    tm.setTransform(
                        tm.getInstance(planet),
                        transpose(lhToRh(translation(realTimeMoonPos))).toFloatArray()
                    )
                }
                else -> {
                    Log.d(TAG, "mreSendMessage: no event match with AOD event!")
                    return
                }
            }
        } else if (TextUtils.equals(event, "ForceStaticLock")) {
            // Restores full quality first if a low-memory episode has ended.
            checkAndExitLowMemory()
            prevMoonState = curMoonState
            // A new random lock phrase is drawn unless the state is already FStaticLock; in that
            // case the previous one is kept, so repeated events keep the same pose.
            prevLockPhraseIndex = if (curMoonState != MoonState.FStaticLock) {
                Random.nextInt(0, lockPhrase.size)
            } else {
                prevLockPhraseIndex
            }
            // Duration 0 makes the lock pose apply at once; lockTransForm only prepares the
            // animator, so start() follows.
            lockTransForm(prevLockPhraseIndex, animatorLock, 0L, false)
            curMoonState = MoonState.FStaticLock

            animatorLock.start()
        } else if (TextUtils.equals(event, "ForceLock")) {
            checkAndExitLowMemory()
            prevMoonState = curMoonState
            if (curMoonState != MoonState.FLOCK) {
                // The moon and sky bits are turned on; the parts keep whatever state they had.
                view.setVisibleLayers(moonLayerMask or skyLayerMask, 0xff)
                val lockPhraseIdx = Random.nextInt(0, lockPhrase.size)
                prevLockPhraseIndex = lockPhraseIdx
                lockTransForm(prevLockPhraseIndex, animatorLock, 0L, false)
                animatorLock.start()

                // 幸运卫星出现(lock fly)
                if (lockPhraseIdx in 5..9 || Random.nextInt(0, 3) != 0) {
                    //消除彩蛋卫星
                    view.setVisibleLayers(
                        satelliteLayerMask,
                        0
                    )
                    isSatelliteFly = false
                } else {
                    isSatelliteFly = true
                    satelliteLockTransForm(0L, 0L)
                }
            } else {
                // Already in FLOCK: the frame loop is restarted, and a new auto-rotation and, if
                // the satellite is flying, a new swing are started instead of a new pose.
                resume()
                autoRot()
                if (isSatelliteFly) {
                    satelliteRot()
                }
            }

            curMoonState = MoonState.FLOCK
        } else if (TextUtils.equals(event, "ForceStaticDesk")) {
            // The state is set to HOME before homeTransForm, so the LOCK/FLOCK check inside it
            // fails and no camera away/come set is built; duration 0 applies the pose at once.
            curMoonState = MoonState.HOME
            homeTransForm(0L, animatorHome, realTimeMoonEuler, curHomePhrase)
        } else if (event.startsWith("Desk")) {
            // The state is set after homeTransForm, so when coming from LOCK or FLOCK the camera
            // pull-back is included; a repeated Desk while already HOME does nothing.
            if (curMoonState != MoonState.HOME) {
                homeTransForm(1_500L, animatorHome, realTimeMoonEuler, curHomePhrase)
                satelliteHomeTransForm()
                curMoonState = MoonState.HOME
            }
        } else if (TextUtils.equals(event, "Lock")) {
            checkAndExitLowMemory()
            // The current part, moon and sky bits are turned on before the state check, so they
            // change even if the lock transition is skipped.
            view.setVisibleLayers(partsLayerMask[targetPart] or moonLayerMask or skyLayerMask, 0xff)
            val lockPhraseIdx = Random.nextInt(0, lockPhrase.size)
            // Only a change from a non-lock state starts the 1.5 s transition; the satellite's 100
            // ms hidden approach and 1.4 s visible entrance run alongside it.
            if (curMoonState != MoonState.LOCK && curMoonState != MoonState.FLOCK) {
                curMoonState = MoonState.LOCK
                lockTransForm(lockPhraseIdx, animatorLock, 1_500L, false)
                // 幸运卫星出现
                if (lockPhraseIdx in 5..9 || Random.nextInt(0, 3) != 0) {
                    //消除彩蛋卫星
                    view.setVisibleLayers(
                        satelliteLayerMask,
                        0
                    )
                    isSatelliteFly = false
                } else {
                    isSatelliteFly = true
                    satelliteLockTransForm(100L, 1400L)
                }
                animatorLock.start()
            }
        } else if (event.startsWith("Refresh_")) {
            // "Refresh_" is 8 characters, so the rest is the rate; example: Refresh_120 stores
            // 120.
            refresh = event.subSequence(8, event.length).toString().toInt()
        } else if (event.startsWith("SysRes_")) {
            // Format SysRes_<width>_<height>.
            val dataStr = event.split("_")
            widthPixels = dataStr[1].toDouble()
            heightPixels = dataStr[2].toDouble()
        } else if (TextUtils.equals(event, "ForceLand")) {
            // Applies the current home phrase at once; the state is set afterwards, so a
            // transition from LOCK or FLOCK still builds the camera set, and with 0 ms it
            // completes immediately as well.
            homeTransForm(0L, animatorHome, realTimeMoonEuler, curHomePhrase)
            curMoonState = MoonState.HOME
        } else if (event.startsWith("Phrase_")) {
            // Only the AOD target rotations change here; nothing moves until the next AOD
            // transition uses them.
            val phrase = event.substringAfter("Phrase_").toInt().toFloat()
            aodMoonEuler = phraseChangeMoonDirection(phrase)
            aodLightEuler = phraseChangeLightDirection(phrase)
        } else if (event.startsWith("Land_")) {
            val dataStr = event.split("_")
            preHomePhrase = curHomePhrase
            // The phrase index is stored before the checks below, so even an ignored Land_ event
            // changes which pose the next home transition uses.
            curHomePhrase = dataStr[1].toInt()
            val realAspect = getRealWidthAndHeightPixels().run {
                first.toDouble() / second
            }
            when {
                // A new phrase while on the home screen. In preview it plays landSwitchAnim,
                // waiting for the running home animator; example: duration 1500 and fraction 0.6
                // give a 600 ms delay. Outside preview the pose is applied at once through
                // homeTransForm.
                prevLandEvent != event && (curMoonState == MoonState.HOME || curMoonState == MoonState.FHOME) -> {
                    prevLandEvent = event
                    if (isPreview) {
                        if (animatorHome.isRunning) {
                            val remainLandAnimTime =
                                ((1 - animatorHome.animatedFraction) * animatorHome.duration).toLong()
                            mainHandler.postDelayed(
                                {
                                    landSwitchAnim(realAspect)
                                },
                                remainLandAnimTime
                            )
                        } else {
                            landSwitchAnim(realAspect)
                        }
                    } else {
                        homeTransForm(0L, animatorHome, realTimeMoonEuler, curHomePhrase)
                    }
                }
                // Off the home screen the event is only remembered, so the same event repeated
                // later on the home screen is ignored.
                prevLandEvent != event -> {
                    prevLandEvent = event
                }
                else -> {
                    if (isPreview) return
                }
            }
        } else if (event.startsWith("Offset_")) {
            // "Offset_" is 7 characters; the rest is a percentage scaled by maxXShift. The
            // camera-shift animation is posted 2 ms later, and an 8 ms delayed removal drops any
            // copy of runnablePart still pending then.
            targetCameraXShift = (event.subSequence(7, event.length).toString().toDouble()) * maxXShift / 100
            mainHandler.postDelayed({
                mainHandler.removeCallbacks(runnablePart)
            }, 8)
            mainHandler.postDelayed(runnablePart, 2)
        } else if (event.startsWith("IsPreview_")) {
            // Only the suffix "true" enables the flag; any other text disables it.
            isPreview = event.endsWith("true")
            Log.d(TAG, "mreSendMessage: isPreview ---- $isPreview")
        } else if (event.startsWith("IsPowerSaveMode_")) {
            isPowerSaveMode = event.endsWith("true")
            Log.d(TAG, "mreSendMessage: IsPowerSaveMode ---- $isPowerSaveMode")
        } else if (event.startsWith("ResScale_")) {
            // Example: ResScale_0.5 halves both dimensions of the render surface.
            setResolution(event.substringAfter("ResScale_").toDouble())
        } else {
            Log.d(TAG, "mreSendMessage: no event match!")
        }
    }

    /**
     * Lowers render cost when the system reports low memory: MSAA off, a LOW HDR buffer and
     * dynamic resolution between 0.3 and 0.7 of full size. isLowMemory marks that
     * checkAndExitLowMemory should try to restore quality on the next lock event.
     */
    override fun lowMemory() {

        Log.d(TAG, "MoonMrePlayer Receiver low memory")

        isLowMemory = true

        val multiSampleAntiAliasingOptions = view.multiSampleAntiAliasingOptions
        multiSampleAntiAliasingOptions.enabled = false
        multiSampleAntiAliasingOptions.sampleCount = MSAA_SAMPLE_2
        view.multiSampleAntiAliasingOptions = multiSampleAntiAliasingOptions

        var renderQuality = view.renderQuality
        renderQuality.hdrColorBuffer = View.QualityLevel.LOW
        view.renderQuality = renderQuality

        var dynamicOptions = view.dynamicResolutionOptions
        dynamicOptions.enabled = true
        dynamicOptions.minScale = 0.3f
        dynamicOptions.maxScale = 0.7f
        dynamicOptions.homogeneousScaling = true
        dynamicOptions.quality = View.QualityLevel.LOW
        view.dynamicResolutionOptions = dynamicOptions


    }

    /**
     * Runs from the lock events. The flag is cleared before the memory check, so if the system
     * still reports low memory the reduced settings remain and no retry happens until lowMemory
     * sets the flag again. On restore, quality goes to MEDIUM with dynamic resolution off, not to
     * the LOW settings setupView used.
     */
    private fun checkAndExitLowMemory() {
        if (!isLowMemory) return
        isLowMemory = false
        var am = mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var memoryInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memoryInfo)
        if (!memoryInfo.lowMemory) {
            Log.d(TAG, "MoonMrePlayer Exit Low Memory")
            val multiSampleAntiAliasingOptions = view.multiSampleAntiAliasingOptions
            multiSampleAntiAliasingOptions.enabled = true
            multiSampleAntiAliasingOptions.sampleCount = MSAA_SAMPLE_2
            view.multiSampleAntiAliasingOptions = multiSampleAntiAliasingOptions

            var renderQuality = view.renderQuality
            renderQuality.hdrColorBuffer = View.QualityLevel.MEDIUM
            view.renderQuality = renderQuality

            var dynamicOptions = view.dynamicResolutionOptions
            dynamicOptions.enabled = false
            dynamicOptions.minScale = 0.5f
            dynamicOptions.maxScale = 1.0f
            dynamicOptions.homogeneousScaling = false
            dynamicOptions.quality = View.QualityLevel.MEDIUM
            view.dynamicResolutionOptions = dynamicOptions
        }
    }

    /**
     * Only the MSAA enabled flag follows the mode; the sample count stays 2. Auto-rotation and the
     * camera shift turn it on, and the auto-rotation end turns it off.
     */
    internal fun switchLowLoadMode(lowloadmode: Boolean) {
        this.lowLoadMode = lowloadmode
        val multiSampleAntiAliasingOptions = view.multiSampleAntiAliasingOptions
        multiSampleAntiAliasingOptions.enabled = !lowLoadMode
        multiSampleAntiAliasingOptions.sampleCount = MSAA_SAMPLE_2
        view.multiSampleAntiAliasingOptions = multiSampleAntiAliasingOptions

    }

    /**
     * t is the elapsed share of totalTime. Example: currentTime 1, totalTime 2 and start 0 give t
     * = 0.5 and 0.5 × (0.5 - 2) = -0.75.
     */
    private fun quadOut(currentTime: Float, start: Float, totalTime: Float): Float {
        val t = currentTime / totalTime
        return start + t * (t - 2)
    }
}
