package com.miui.mrengine

import android.animation.ValueAnimator
import android.os.Process
import android.view.Choreographer
import com.google.android.filament.Box
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.Texture
import com.google.android.filament.VertexBuffer
import com.google.android.filament.View
import com.google.android.filament.android.UiHelper
import com.miui.sample_miui_demo_moon.Mesh
import com.miui.sample_miui_demo_moon.destroyMesh
import com.xiaomi.filamentplayer.FilamentPlayer
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Sky plane vertex layout: float3 position followed by float2 uv
private const val POSITION_SIZE = 3
/**
 * Bytes per vertex: 3 position floats plus 2 uv floats, 5 * 4 = 20.
 */
private const val VERTEX_STRIDE = 20
private const val quadRenderCount = 1
private const val quadSize = 0.5f

class MoonMrePlayer : FilamentPlayer() {

    private lateinit var engine: Engine
    private lateinit var uiHelper: UiHelper

    private lateinit var renderer: Renderer

    private lateinit var camera: Camera

    private lateinit var view: View
    private lateinit var scene: Scene

    private var light: Int = 0

    private lateinit var mesh: Mesh
    private lateinit var material: Material
    private lateinit var materialInstance: MaterialInstance

    private lateinit var baseColor: Texture
    private lateinit var normal: Texture

    private var partMesh = arrayOfNulls<Mesh>(5)
    private var partMaterials = arrayOfNulls<MaterialInstance>(5)
    private var partBaseColor = arrayOfNulls<Texture>(5)

    private lateinit var atomMaterial: Material
    private lateinit var atomMaterialInstance: MaterialInstance


    private lateinit var skyPlaneMaterial: Material
    private lateinit var skyPlaneMaterialInstance: MaterialInstance
    private var skyPlaneRenderable: Int = 0
    private lateinit var skyPlaneVertexBuffer: VertexBuffer
    private lateinit var skyPlaneIndexBuffer: IndexBuffer
    private lateinit var skyPlaneBaseColor: Texture
    private lateinit var skyPlaneNoise: Texture

    private lateinit var choreographer: Choreographer
    private val frameScheduler = FrameCallback()
    private val animator = ValueAnimator.ofFloat(0f, 360f)
    private val animatorPhrase = ValueAnimator.ofFloat(-100f, 100f)
    private val animatorLock = ValueAnimator.ofFloat(0f, 1f)
    private val animatorAod = ValueAnimator.ofFloat(0f, 1f)
    private val animatorHome = ValueAnimator.ofFloat(0f, 1f)
    private val animatorProgress = ValueAnimator.ofFloat(0f, 1f)
    private val animatorAutoRot = ValueAnimator.ofFloat(0f, 3f)
    private val animatorZoomIn = ValueAnimator.ofFloat(0f, 1f)
    private val animatorZoomOut = ValueAnimator.ofFloat( 0f, 1f)
    private val animatorBackgroundToDark = ValueAnimator.ofFloat(0f, 1f)
    private val animatorBackgroundToBright = ValueAnimator.ofFloat(0f, 1f)
    private val animatorAway = ValueAnimator.ofFloat(0f, 1f)
    private val animatorCome = ValueAnimator.ofFloat(0f, 1f)
    private val animatorSatelliteAodFirst = ValueAnimator.ofFloat(0f, 1f)
    private val animatorSatelliteAodSecond = ValueAnimator.ofFloat(0f, 1f)
    private val animatorSatelliteLockFirst = ValueAnimator.ofFloat(0f, 1f)
    private val animatorSatelliteLockSecond = ValueAnimator.ofFloat(0f, 1f)
    private val animatorSatelliteHomeFirst = ValueAnimator.ofFloat(0f, 1f)
    private val animatorSatelliteHomeSecond = ValueAnimator.ofFloat(0f, 1f)
    private val animatorSatelliteRot = ValueAnimator.ofFloat(0f, 5f)

    private fun createSkyPlanes(){
        // 4 vertices * 20 bytes = 80 bytes, in native byte order because the buffer is uploaded as
        // raw bytes.
        val vertexData = ByteBuffer.allocate(4 * VERTEX_STRIDE).order(ByteOrder.nativeOrder())
        val quadVertices = arrayOf(
            SkyPlaneVertex(-1f, -1f, 1f, 0f, 0f),
            SkyPlaneVertex(1f, -1f, 1f, 1f, 0f),
            SkyPlaneVertex(1f, 1f, 1f, 1f, 1f),
            SkyPlaneVertex(-1f, 1f, 1f, 0f, 1f))
        vertexData.putVertex(quadSize, quadVertices[0])
            .putVertex(quadSize, quadVertices[1])
            .putVertex(quadSize, quadVertices[2])
            .putVertex(quadSize, quadVertices[3])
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
            // Quad j uses vertices 4j..4j+3, drawn as triangles (0,1,2) and (0,2,3).
            val i = j * 4 // 4个顶点，6个索引组成2个三角形
            indexData.putShort((0 + i).toShort())
                .putShort((1 + i).toShort())
                .putShort((2 + i).toShort())
                .putShort((0 + i).toShort())
                .putShort((2 + i).toShort())
                .putShort((3 + i).toShort())
        }
        // Rewinds to index 0 before the upload, as with the vertex data.
        indexData.flip()
        // Index Buffer：定义四边形如何使用顶点的顺序（三角形组成四边形）
        skyPlaneIndexBuffer = IndexBuffer.Builder()
            .indexCount(8)
            .bufferType(IndexBuffer.Builder.IndexType.USHORT)
            .build(engine).apply { setBuffer(engine, indexData) }

        for(i in 0 until quadRenderCount){
            // A new entity is created per quad, and the field holds the last one made.
            skyPlaneRenderable = EntityManager.get().create()

            RenderableManager.Builder(1)
                .boundingBox(boxs[i])
                .culling(true)
                .geometry(0,  RenderableManager.PrimitiveType.TRIANGLES, skyPlaneVertexBuffer, skyPlaneIndexBuffer, 6 * i , 6)
                .material(0, skyPlaneMaterialInstance)
                .build(engine, skyPlaneRenderable)
        }
    }

    override fun resume() {
        // The boost is undone in pause(), together with removing the frame callback.
        boostThreadPriority()
        choreographer.postFrameCallback(frameScheduler)
    }

    override fun pause() {
        resetThreadPriority()
        choreographer.removeFrameCallback(frameScheduler)
    }

    override fun quit() {
        // Removed before anything is destroyed, so no later frame callback touches released
        // objects.
        choreographer.removeFrameCallback(frameScheduler)

        // Every animator is stopped before the objects it animates are destroyed.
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

        uiHelper.detach()

        destroyMesh(engine, mesh)

        engine.destroyEntity(light)
        engine.destroyRenderer(renderer)
        // Each material instance is destroyed before the material it was created from.
        engine.destroyMaterialInstance(materialInstance)
        engine.destroyMaterial(material)

        engine.destroyTexture(baseColor)
        engine.destroyTexture(normal)


        // The part arrays have 5 slots, and slots that were never filled stay null and are
        // skipped.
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

        // Instance first, then its material, as above.
        engine.destroyMaterialInstance(atomMaterialInstance)
        engine.destroyMaterial(atomMaterial)

        // The renderable goes first, before the material instance and buffers it references.
        engine.destroyEntity(skyPlaneRenderable)
        engine.destroyMaterialInstance(skyPlaneMaterialInstance)
        engine.destroyIndexBuffer(skyPlaneIndexBuffer)
        engine.destroyVertexBuffer(skyPlaneVertexBuffer)
        engine.destroyMaterial(skyPlaneMaterial)
        engine.destroyTexture(skyPlaneBaseColor)
        engine.destroyTexture(skyPlaneNoise)

        engine.destroyView(view)
        engine.destroyScene(scene)
        // This removes only the camera component, and the entity id itself is freed below through
        // EntityManager.
        engine.destroyCameraComponent(camera.entity)

        // Entity ids are released only after every engine component on them is gone.
        EntityManager.get().run {
            destroy(light)
            destroy(camera.entity)
        }

        // Last, because every object above belongs to this engine.
        engine.destroy()

        // Ends the whole process, so no code after quit() runs.
        kill()
    }

    private fun kill(){
        Process.killProcess(Process.myPid())
    }

}
