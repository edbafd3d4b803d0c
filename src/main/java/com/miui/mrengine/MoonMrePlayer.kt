package com.miui.mrengine

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.AssetManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Choreographer
import android.view.Surface
import android.view.SurfaceHolder
import android.view.WindowManager
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.IndexBuffer
import com.google.android.filament.LightManager
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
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
import com.google.android.filament.utils.Utils
import com.google.android.filament.utils.scale
import com.miui.sample_miui_demo_moon.Mesh
import com.xiaomi.filamentplayer.FilamentPlayer
import java.lang.reflect.Field

class MoonMrePlayer constructor(context: Context, holder: SurfaceHolder, displayContext: Context) : FilamentPlayer(context, holder, displayContext) {
    companion object {
        private const val TAG = "MoonMrePlayer"
        init {
            // Always call Utils.init() to load the native library before calling any filament function.
            Utils.init()
        }
    }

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

    private var mContext : Context
    private var mSurfaceHolder : SurfaceHolder
    private var mDisplayContext : Context
    private lateinit var assets : AssetManager
    private lateinit var choreographer : Choreographer
    private lateinit var displayHelper: DisplayHelper

    /**
     * There is a single instance, so removeFrameCallback can match the exact callback that was
     * posted.
     */
    internal val frameScheduler = FrameCallback()
    private lateinit var uiHelper : UiHelper
    private var swapChain : SwapChain? = null
    private lateinit var engine : Engine
    private lateinit var renderer : Renderer
    private lateinit var scene : Scene
    private lateinit var view : View
    private lateinit var camera : Camera
    internal lateinit var mainHandler: Handler
    private var refresh: Int = 0
    internal lateinit var runnable: Runnable

    // RenderableManager
    private lateinit var renderableManager: RenderableManager

    // TransformManager
    private lateinit var transformManager: TransformManager
    
    // LightManager
    private lateinit var lightManager: LightManager

    // aod index change flag
    internal var isLockAutoRunning = false
    internal var isPartMoving = false

    // animator
    private val animator = ValueAnimator.ofFloat(0.0f, 360.0f) // aod auto rotate
    /**
     * Unlike the 0..1 animators, this one runs from -100 to 100.
     */
    private val animatorPhrase = ValueAnimator.ofFloat(-100.0f, 100.0f) //  phrase
    private val animatorLock = ValueAnimator.ofFloat(0.0f, 1.0f) //  lock
    private val animatorAod = ValueAnimator.ofFloat(0.0f, 1.0f)  //  animate AOD to set scene
    private val animatorHome = ValueAnimator.ofFloat(0.0f, 1.0f) //  lock to home
    private val animatorProgress = ValueAnimator.ofFloat(0.0f, 1.0f) // unlock
    private val animatorAutoRot = ValueAnimator.ofFloat(0.0f, 3.0f) //  aod auto rotation
    private val animatorZoomIn = ValueAnimator.ofFloat(0.0f, 1.0f) //  zoom in
    private val animatorZoomOut = ValueAnimator.ofFloat(0.0f, 1.0f) //  fly away
    private val animatorBackgroundToDark = ValueAnimator.ofFloat(0.0f, 1.0f)
    private val animatorBackgroundToBright = ValueAnimator.ofFloat(0.0f, 1.0f)
    private val animatorAway = ValueAnimator.ofFloat(0.0f, 1.0f)
    private val animatorCome = ValueAnimator.ofFloat(0.0f, 1.0f)
    // satellite animator
    // aod | lock |  home
    private val animatorSatelliteAodFirst = ValueAnimator.ofFloat(0.0f, 1.0f) // aod -> key
    private val animatorSatelliteAodSecond = ValueAnimator.ofFloat(0.0f, 1.0f) // key -> end2
    private val animatorSatelliteLockFirst = ValueAnimator.ofFloat(0.0f, 1.0f) // key -> end1
    private val animatorSatelliteLockSecond = ValueAnimator.ofFloat(0.0f, 1.0f) // end1 -> end2
    private val animatorSatelliteHomeFirst = ValueAnimator.ofFloat(0.0f, 1.0f) // end2 -> key
    private val animatorSatelliteHomeSecond = ValueAnimator.ofFloat(0.0f, 1.0f) // key -> aod
    private val animatorSatelliteRot = ValueAnimator.ofFloat(0.0f, 5.0f)

    private var animatorHomeSet = AnimatorSet()



    // sphere
    private var sphere = 0
    private lateinit var mesh : Mesh
    private lateinit var material : Material
    private lateinit var materialInstance : MaterialInstance
    private lateinit var baseColor: Texture
    private lateinit var atomMaterial : Material
    private lateinit var atomMaterialInstance : MaterialInstance
    private lateinit var atomMesh : Mesh

    // parts
    private var light = 0
    private var planet = 0
    /**
     * There are five slots, one per part, left null until loaded.
     */
    private var partMesh: Array<Mesh?> = arrayOfNulls(5)
    private lateinit var  partsMaterial: Material
    private var partBaseColor: Array<Texture?> = arrayOfNulls(5)
    private var partMaterials: Array<MaterialInstance?> = arrayOfNulls(5)
    private var satellite = 0
    private var isFirstHomeTrans = true


    // satellite
    private lateinit var satelliteMaterial : Material
    private lateinit var satelliteMaterialInstance : MaterialInstance
    private lateinit var satelliteMesh : Mesh
    // Key map
    private lateinit var satelliteBaseColorMap : Texture
    private lateinit var satelliteRoughnessMap : Texture
    private lateinit var satelliteMetallicMap : Texture

    // sky plane
    private var skyPlaneRenderable = 0
    private lateinit var skyPlaneVertexBuffer : VertexBuffer
    private lateinit var skyPlaneIndexBuffer : IndexBuffer
    private lateinit var skyPlaneMaterial : Material
    private lateinit var skyPlaneMaterialInstance : MaterialInstance
    private lateinit var skyPlaneBaseColor : Texture
    private lateinit var skyPlaneNoise : Texture

    // normal
    private lateinit var normal : Texture

    // sampler
    private lateinit var sampler : TextureSampler

    // SwipeX
    private var startXShift = 0.0f

    /**
     * Reading either field before its first assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var curMoonState : MoonState
    private lateinit var prevMoonState : MoonState

    private val lockFov = 15.0
    private val zoomIntervalFov = 0.5
    private val aodFov = 18.0
    private val homeFov = 10.0
    private val flyAwayFov = 14.0
    /**
     * This starts at aodFov, and realTimeCameraPosZ starts at startCameraPosZ.
     */
    private var realTimeFov = 18.0

    private val startCameraPosZ = -22.0
    private val flyCameraPosZ = -27.0
    private var realTimeCameraPosZ = -22.0

    private var heightPixels = 0.0
    private var widthPixels = 0.0

    // CameraX Animation
    private var startCameraXShift = 0.0
    private var targetCameraXShift = 0.0
    private var realTimeCameraXShift = 0.0
    private val maxSkyValue = 1.0f
    private var minSkyValue = 0.0f
    private var realTimeSkyValue = minSkyValue
    // part Alpha Animation
    private val maxPartAlpha = 1.0f
    private var minPartAlpha = 0.0f
    private val alphaCompensation = -3.0f
    private var realTimePartAlpha = minPartAlpha
    private var targetPart = 0
    /**
     * This holds one light power per part, indexed like partsLayerMask. The live value starts at
     * part 0's power.
     */
    private val partsLightPower = floatArrayOf(1.0f, 1.3f, 2.0f, 0.8f, 1.3f)
    private var realTimePartLightPower = partsLightPower[0]

    // AOD/LOCK/HOME Animation
    private val lockStateValue = 0.5f
    private val homeStateValue = 1.0f
    private var aodStateValue = 0.0f
    private var realTimeStateValue = aodStateValue
    private val aodDarkValue = 1.0f
    private val homeDarkValue = 1.0f
    private var lockDarkValue = 0.0f


    /**
     * This starts at aodDarkValue, so the first frame matches the AOD look.
     */
    private var realTimeDarkValue = 1.0f


    private var realTimeLightEuler = Float3()
    private var realTimeMoonPos = Float3()
    private var realTimeMoonEuler = Float3()

    private var realTimeSatellitePos = Float3()
    private var realTimeSatelliteRootPos = Float3()
    private var realTimeSatelliteEuler = Float3()
    private var realTimeSatelliteScale = 0.1f
    private var zSatelliteRotEulerOffset = 10
    

    /**
     * A value of -1 means no lock index has been chosen yet.
     */
    private var lockIndex = -1


    private var aodOffsetY = 0.0f

    private var aodMoonEuler = Float3()
    private var aodLightEuler = Float3()

    /**
     * There are fifteen slots, filled by setupMoonPhrase.
     */
    private var phrase : Array<MoonPhrase?> = arrayOfNulls(15)

    private var preHomePhrase = 0
    private var curHomePhrase = 0
    private var prevLockPhraseIndex = 0

    private var lockPhrase : Array<MoonPhrase?> = arrayOfNulls(15)



    class MoonPhrase {
        internal var position = Float3(0.0f)
        internal var rotationY = 0
    }

    private val startEulerAngle = Float3(11.412f, 92.551f, -11.53f)
    private val startLightRotation = Float3(189.6f, 129.874f, 180.0f)

    private val moonPosAOD0 = Float3(0.0f, 0.9f, 1.2f)
    private val moonPosAOD1 = Float3(0.0f, 0.1f, 1.2f)
    private val moonPosAOD2 = Float3(0.0f, -0.7f, 1.2f)
    /**
     * The mid and high resolution positions raise each AOD slot by 0.1 and 0.2 in y.
     */
    private val moonPosAOD0MidResolution = Float3(0.0f, 1.0f, 1.2f)
    private val moonPosAOD1MidResolution = Float3(0.0f, 0.2f, 1.2f)
    private val moonPosAOD2MidResolution = Float3(0.0f, -0.6f, 1.2f)
    private val moonPosAOD0HighResolution = Float3(0.0f, 1.1f, 1.2f)
    private val moonPosAOD1HighResolution = Float3(0.0f, 0.3f, 1.2f)
    private val moonPosAOD2HighResolution = Float3(0.0f, -0.5f, 1.2f)
    private val moonPosAODOff = Float3(0.0f, 0.87f, 1.2f)

    // Satellite animator
    private val satelliteLockKeyPos = Float3(1.016f, -1.087f, 0.234f)
    private val satelliteLockKeyEuler = Float3(-0.087f, -215.65f, 41.955f) // for aod => Key => end2

    private val satelliteLockEndPos = Float3(0.8f, -0.74f, -1.01f)
    private val satelliteLockEndEuler = Float3(-27.911f, -144.944f, 39.12f)

    /**
     * It has the same values as satelliteLockKeyPos but is a separate object.
     */
    private val satelliteHomeKeyPos = Float3(1.016f, -1.087f, 0.234f)

    private val satelliteAodPos = Float3(0.55f, 0.76f, 1.747f)
    private val satelliteAodEuler = Float3(4.921f, -228.37f, 42.465f)

    /**
     * This differs from satelliteLockEndEuler only in z, 77.702 instead of 39.12.
     */
    private val satelliteLockRotEuler = Float3(-27.911f, -144.944f, 77.702f)
    /**
     * This is the same Float3 instance as moonPosAOD1, not a copy. Mutating its fields changes
     * both.
     */
    private val satelliteAodRootPos = moonPosAOD1

    private var realTimeSatellitePosOffset = Float3(0.0f)

    private val satelliteMaxScale = 1.0f
    private val satelliteMinScale = 0.1f

    private val satelliteKeyScale = 0.2f

    private var homePhrase : Array<HomePhrase?> = arrayOfNulls(5)

    class HomePhrase {
        var position = Float3(0.0f)
        var scale = Float3(0.0f)
        var rotationEuler = Float3(0.0f)
    }


    private var prevLandEvent = ""

    /**
     * The same value is passed to loadGlb and loadSatelliteGlb.
     */
    private var AODRES = 0.9

    /**
     * Each entity gets its own bit: moon on bit 0, sky on bit 1, the five parts on bits 2..6, and
     * the satellite on bit 7.
     */
    private var moonLayerMask = 0b00000001
    private var skyLayerMask = 0b00000010
    private var satelliteLayerMask = 0b10000000
    /**
     * The index matches partMesh, partBaseColor, partMaterials and partsLightPower, which all hold
     * five entries.
     */
    private var partsLayerMask = intArrayOf(0b00000100, 0b00001000,0b00010000,0b00100000, 0b01000000) // 0 1 2 3 4
    /**
     * 0b01111100 = 4|8|16|32|64, the OR of all five partsLayerMask entries.
     */
    private var allPartsLayerMask = 0b01111100

    private val maxXShift = 0.25f



    /**
     * This negates x, mirroring geometry across the YZ plane.
     */
    private val st = scale(Float3(-1.0f, 1.0f, 1.0f))

    /**
     * realTimeCameraXShift is read when the runnable runs, not when it is posted.
     */
    private val runnablePart = Runnable {
        cameraXShiftAnimation(realTimeCameraXShift)
    }

    private fun boostThreadPriority() {
        // For the main thread the thread id equals the process id, so this changes the main
        // thread's priority, not the caller's. Priority -19 is one step below the highest value,
        // -20.
        android.os.Process.setThreadPriority(android.os.Process.myPid(), -19)
    }


    private fun resetThreadPriority() {
        // Priority -4 is the value Android uses for display threads.
        android.os.Process.setThreadPriority(android.os.Process.myPid(), -4)
    }


    internal fun resetAnimatorDurationScale() {
        try {
            // sDurationScale is a static field, so it is read and written with a null receiver.
            // Forcing it to 1.0 makes every ValueAnimator in the process run at its nominal
            // duration, whatever the global animation scale is. If reflection fails, the exception
            // is printed and the scale stays unchanged.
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

    private var prevAodOffsetEvent = ""
    private var isSatelliteFly = false

    /**
     * Order matters here. The duration scale is reset before any animator runs, and
     * setupFilament() creates the engine, view and camera that setupView() and setupScene() use.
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

    override fun onInit(context: Context, holder: SurfaceHolder, displayContext: Context) {
        super.onInit(context, holder, displayContext)
    }

    private fun setupSurfaceView() {
        uiHelper = UiHelper(ContextErrorPolicy.DONT_CHECK)
        uiHelper.setRenderCallback(SurfaceCallback())
        uiHelper.attachTo(mSurfaceHolder)
    }

    private fun setupFilament() {
        Log.d("Filament Info", "Android Platform Info: " + Build.HARDWARE)
        engine = Engine.create()
        renderer = engine.createRenderer()
        scene = engine.createScene()
        view = engine.createView()
        camera = engine.createCamera(engine.entityManager.create())
        mainHandler = Handler(Looper.getMainLooper())
        // Removing frameScheduler ends the self-reposting loop in doFrame.
        runnable = Runnable {
            choreographer.removeFrameCallback(frameScheduler)
        }
        transformManager = engine.transformManager
        lightManager = engine.lightManager
        renderableManager = engine.renderableManager

        getRefreshRate()


        setupMoonPhrase()
        setupLockPhrase()
        setupHomePhrase()
    }

    private fun getRefreshRate() {
        val display = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The refresh rate is truncated, so 59.94 Hz becomes 59.
        refresh = display.defaultDisplay.refreshRate.toInt()
    }
    private fun setupView() {
        view.scene = scene
        // The view is drawn with transparency, so uncovered pixels show whatever lies behind the
        // surface.
        view.blendMode = View.BlendMode.TRANSPARENT
        view.renderQuality = view.renderQuality.apply {
            hdrColorBuffer = View.QualityLevel.MEDIUM
        }
        view.postProcessingOptions = view.postProcessingOptions.apply {
            bloomOptions = bloomOptions.apply {
                level = 12
            }
        }
        view.ambientOcclusionOptions = view.ambientOcclusionOptions.apply {
            enabled = true
            quality = View.QualityLevel.HIGH
            intensity = 0.1f
        }
        view.antiAliasing = View.AntiAliasing.FXAA
        view.colorGrading = null
    }
    private fun setupScene() {
        loadGlb(AODRES)
        loadTexture()
        skyPlaneInit()
        setupView()
        loadMaterial()
        setupMaterial()
        loadLight()
        loadSatelliteGlb(AODRES)
        loadSampler()
    }

    inner class SurfaceCallback : UiHelper.RendererCallback {
        override fun onNativeWindowChanged(surface : Surface) {
            // Any previous swap chain is destroyed first, so only one exists per native window.
            swapChain?.let { engine.destroySwapChain(it) }
            swapChain = engine.createSwapChain(surface)
            // This lets the renderer follow the timing of the display that shows this surface.
            displayHelper.attach(renderer, mSurfaceHolder.surface)
        }
        override fun onDetachedFromSurface() {
            displayHelper.detach()
            swapChain?.let {
                engine.destroySwapChain(it)
                // This blocks until the engine has finished with the destroyed swap chain before
                // the surface goes away. Clearing the field afterwards stops later code from
                // reusing the freed chain.
                engine.flushAndWait()
                swapChain = null
            }
        }
        override fun onResized(width : Int, height : Int) {
            val zoom = 2.0
            val aspect = width.toDouble() / height.toDouble()
            // The horizontal extent scales with the aspect ratio. For example, 1080x2400 gives an
            // aspect of 0.45, so x spans -0.9..0.9 while y spans -2..2. The far plane is 40.
            camera.setProjection(Camera.Projection.PERSPECTIVE, -aspect * zoom, aspect * zoom,
                -zoom, zoom, 0.0, 40.0)
            widthPixels = width.toDouble()
            view.viewport = Viewport(0, 0, width, height)
        }
    }
    inner class FrameCallback : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos : Long) {
            // The callback re-posts itself before drawing, so the loop keeps running every frame
            // until something removes frameScheduler, as runnable does. The delay is 1000 / 165 =
            // 6.06 ms, truncated to 6 ms.
            choreographer.postFrameCallbackDelayed(this, (1000f / 165).toLong())
            // Transforms and avatar values are pushed before render(), so each frame draws the
            // latest animated state.
            updateMatrices(frameTimeNanos, realTimeLightEuler, realTimeMoonPos, realTimeMoonEuler, realTimeSatellitePos, realTimeSatelliteEuler, realTimeSatelliteScale)
            updateAvatar((realTimeDarkValue))
            if (uiHelper.isReadyToRender) {
                // 获取渲染的权利, 控制渲染帧率
                if (renderer.beginFrame(swapChain!!)) {
                    renderer.render(view)
                    renderer.endFrame()
                }
            }
        }
    }
}
