package com.miui.mrengine

import android.content.res.AssetManager
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.LightManager
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Scene
import com.google.android.filament.Skybox
import com.google.android.filament.TransformManager
import com.google.android.filament.utils.Float3
import com.google.android.filament.utils.Float4
import com.google.android.filament.utils.Mat4
import com.google.android.filament.utils.RotationsOrder
import com.google.android.filament.utils.rotation
import com.google.android.filament.utils.scale
import com.google.android.filament.utils.translation
import com.google.android.filament.utils.transpose
import com.miui.sample_miui_demo_moon.Mesh
import com.miui.sample_miui_demo_moon.loadMesh
import com.xiaomi.filamentplayer.FilamentPlayer
import java.nio.ByteBuffer

class MoonMrePlayer : FilamentPlayer() {

    private lateinit var mesh: Mesh
    private lateinit var atomMesh: Mesh
    private lateinit var satelliteMesh: Mesh

    private var skyPlaneRenderable = 0
    private var planet = 0
    private var sphere = 0
    private var satellite = 0

    private var light = 0
    private var curMoonState: MoonState = MoonState.AODOFF

    enum class MoonState {
        AOD0, AOD1, AOD2, FAOD, FLOCK, FStaticLock, AODOFF, LOCK, HOME, FHOME, PHRASE
    }

    private lateinit var engine: Engine
    private lateinit var tm: TransformManager
    private lateinit var rm: RenderableManager
    private lateinit var scene: Scene
    private lateinit var camera: Camera
    private lateinit var view: com.google.android.filament.View

    private lateinit var material: Material
    private lateinit var atomMaterial: Material
    private lateinit var satelliteMaterial: Material
    private lateinit var skyPlaneMaterial: Material

    private lateinit var materialInstance: MaterialInstance
    private lateinit var atomMaterialInstance: MaterialInstance
    private lateinit var satelliteMaterialInstance: MaterialInstance

    private val startLightRotation: Float3
    private val startEulerAngle: Float3
    private val moonPosAOD1: Float3

    private val satelliteAodPos: Float3
    private val satelliteAodRootPos: Float3
    private val satelliteAodEuler: Float3

    private var moonLayerMask = 0
    private var skyLayerMask = 0
    private var satelliteLayerMask = 0

    private var realTimeLightEuler: Float3
    private var realTimeMoonPos: Float3
    private var realTimeMoonEuler: Float3
    private var realTimeSatellitePos: Float3
    private var realTimeSatelliteRootPos: Float3
    private var realTimeSatelliteEuler: Float3

    private var aodMoonEuler: Float3
    private var aodLightEuler: Float3

    private lateinit var assets: AssetManager

    private fun setupScene() {
        loadMaterial()

        setupMaterial()

        val skybox = Skybox.Builder().build(engine)
        scene.skybox = skybox
        // The skybox sits on every layer, so it stays visible whatever layers the view selects.
        scene.skybox!!.setLayerMask(0xff, 0xff)

        // The live moon, light and satellite state starts from the AOD start values.
        realTimeMoonPos = moonPosAOD1
        realTimeMoonEuler = startEulerAngle
        aodMoonEuler = realTimeMoonEuler
        aodLightEuler = startLightRotation

        realTimeSatellitePos = satelliteAodPos
        realTimeSatelliteEuler = satelliteAodEuler
        realTimeSatelliteRootPos = satelliteAodRootPos

        // The camera sits 22 units down -Z and looks toward the origin with +Y up.
        camera.lookAt(0.0, 0.0, -22.0, 0.0, 0.0, 1.0, 0.0, 1.0, 0.0)

        // create planet first
        planet = EntityManager.get().create()
        tm.create(planet)

        // the sphere entity is a child of the planet and carries the moon's rotation and scale
        sphere = EntityManager.get().create()
        tm.create(sphere)
        // The sphere's transform is local to the planet, so the planet carries position and the
        // sphere carries rotation and scale.
        tm.setParent(
            tm.getInstance(sphere),
            tm.getInstance(planet)
        )
        // Each transform goes through lhToRh and then transpose before reaching the
        // TransformManager. Keep this pairing for any new transform.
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
        // The same model is loaded twice, once with the atom material and once with the moon
        // material. Both copies are parented to the sphere, so they always share one pose.
        atomMesh = loadMesh(assets, "models/planet128.filamesh", materialMap, engine)
        scene.addEntity(atomMesh.renderable)
        tm.setParent(
            tm.getInstance(atomMesh.renderable),
            tm.getInstance(sphere)
        )
        rm.setLayerMask(rm.getInstance(atomMesh.renderable), moonLayerMask, moonLayerMask)

        materialMap = mapOf("DefaultMaterial" to materialInstance)
        mesh = loadMesh(assets, "models/planet128.filamesh", materialMap, engine)
        scene.addEntity(mesh.renderable)
        tm.setParent(
            tm.getInstance(mesh.renderable),
            tm.getInstance(sphere)
        )
        // With a select mask of 0xff, every layer bit of this renderable is overwritten with
        // moonLayerMask. The atom copy only touches the moonLayerMask bits.
        rm.setLayerMask(rm.getInstance(mesh.renderable), 0xff, moonLayerMask)

        satellite = EntityManager.get().create()
        tm.create(satellite)

        // import satellite model
        materialMap = mapOf("DefaultMaterial" to satelliteMaterialInstance)
        satelliteMesh =
            loadMesh(assets, "models/satellite_converted.filamesh", materialMap, engine)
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
        // The rightmost matrix applies first: the mesh is rotated, then offset, and then placed by
        // the satellite root.
        tm.setTransform(
            tm.getInstance(satelliteMesh.renderable),
            transpose(
                lhToRh(
                    translation(realTimeSatellitePos) *
                            rotation(realTimeSatelliteEuler, RotationsOrder.YXZ)
                )
            ).toFloatArray()
        )

        createSkyPlanes()
        scene.addEntity(skyPlaneRenderable)
        val trMatrix = rotation(Float3(0.0f, 1.0f, 0.0f), 3.126432f) *
                scale(Float3(55.0f, 55.0f, 55.0f))
        tm.setTransform(
            tm.getInstance(skyPlaneRenderable),
            transpose(trMatrix).toFloatArray()
        )
        rm.setLayerMask(rm.getInstance(skyPlaneRenderable), 0xff, skyLayerMask.toInt())

        // Only layers in moonLayerMask are shown. A renderable appears only if its layer bits
        // overlap this mask.
        view.setVisibleLayers(0xff, moonLayerMask)
        // w is 0, so only the rotation acts on +Z and any translation is ignored.
        val lightDirection: Float4 =
            lhToRh(rotation(startLightRotation, RotationsOrder.YXZ)) * Float4(0.0f, 0.0f, 1.0f, 0.0f)
        realTimeLightEuler = startLightRotation
        light = EntityManager.get().create()
        LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .color(0.9019608f, 0.98039216f, 1.0f)
            .direction(lightDirection.x, lightDirection.y, lightDirection.z)
            .castShadows(false)
            .build(engine, light)
        scene.addEntity(light)
        // The state stays AODOFF until setup finishes here.
        curMoonState = MoonState.AOD0
    }

    private fun loadMaterial() {
        // load moon material
        var buffer = readUncompressedAsset("materials/moon.filamat")
        // The payload size comes from remaining(), so the buffer must still be positioned at its
        // start.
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

}
