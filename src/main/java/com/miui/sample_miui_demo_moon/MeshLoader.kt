package com.miui.sample_miui_demo_moon

import android.content.res.AssetManager
import com.google.android.filament.Box
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.VertexBuffer
import com.google.android.filament.VertexBuffer.AttributeType
import com.google.android.filament.VertexBuffer.VertexAttribute
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A loaded .filamesh: one renderable entity and the buffers it draws from. */
data class Mesh(
    val renderable: Int,
    val vertexBuffer: VertexBuffer,
    val indexBuffer: IndexBuffer
)

private const val MAGIC_LENGTH = 8
private const val DEFAULT_MATERIAL = "DefaultMaterial"
private const val FLAG_TEXCOORD_SNORM16 = 0x2
private const val INDEX_TYPE_USHORT = 1
/** The offset of an attribute the file does not have. */
private const val ABSENT = -1

/**
 * Reads the .filamesh asset at [name]: a header (magic, version, part count, bounding box, flags,
 * the offset and stride of positions, tangents, colors, uv0 and uv1, vertex count and size, index
 * type, count and size), the vertex data, the index data, the parts (index offset and count, min
 * and max index, material id, bounding box) and the material names. It builds one vertex buffer,
 * one index buffer and one renderable with a primitive per part; each part takes the instance
 * that [materials] holds under its material's name, or under "DefaultMaterial" when the map
 * lacks that name.
 */
fun loadMesh(
    assets: AssetManager,
    name: String,
    materials: Map<String, MaterialInstance>,
    engine: Engine
): Mesh {
    val data = ByteBuffer.wrap(assets.open(name).use { it.readBytes() }).order(ByteOrder.LITTLE_ENDIAN)

    data.position(MAGIC_LENGTH)
    data.int // version
    val partCount = data.int
    val aabb = readBox(data)
    val flags = data.int
    val offsets = IntArray(5)
    val strides = IntArray(5)
    for (i in 0 until 5) {
        offsets[i] = data.int
        strides[i] = data.int
    }
    val vertexCount = data.int
    val vertexSize = data.int
    val indexType = data.int
    val indexCount = data.int
    val indexSize = data.int

    val vertexData = copy(data, vertexSize)
    val indexData = copy(data, indexSize)

    // Positions, tangents, colors, uv0 and uv1, in the order of the header's offsets.
    val uv0Type = if (flags and FLAG_TEXCOORD_SNORM16 != 0) AttributeType.SHORT2 else AttributeType.HALF2
    val attributes = arrayOf(
        Triple(VertexAttribute.POSITION, AttributeType.HALF4, false),
        Triple(VertexAttribute.TANGENTS, AttributeType.SHORT4, true),
        Triple(VertexAttribute.COLOR, AttributeType.UBYTE4, true),
        Triple(VertexAttribute.UV0, uv0Type, uv0Type == AttributeType.SHORT2),
        Triple(VertexAttribute.UV1, AttributeType.HALF2, false)
    )
    val vertexBuilder = VertexBuffer.Builder().bufferCount(1).vertexCount(vertexCount)
    attributes.forEachIndexed { i, (attribute, type, normalized) ->
        if (offsets[i] != ABSENT) {
            vertexBuilder.attribute(attribute, 0, type, offsets[i], strides[i])
            if (normalized) vertexBuilder.normalized(attribute)
        }
    }
    val vertexBuffer = vertexBuilder.build(engine)
    vertexBuffer.setBufferAt(engine, 0, vertexData)

    val indexBuffer = IndexBuffer.Builder()
        .indexCount(indexCount)
        .bufferType(
            if (indexType == INDEX_TYPE_USHORT) IndexBuffer.Builder.IndexType.USHORT
            else IndexBuffer.Builder.IndexType.UINT
        )
        .build(engine)
    indexBuffer.setBuffer(engine, indexData)

    class Part(val offset: Int, val count: Int, val materialId: Int)
    val parts = List(partCount) {
        val offset = data.int
        val count = data.int
        data.int // min index
        data.int // max index
        val materialId = data.int
        readBox(data)
        Part(offset, count, materialId)
    }
    val materialNames = List(data.int) {
        val length = data.int
        val bytes = ByteArray(length).also { data.get(it) }
        data.get() // the name's terminating NUL
        String(bytes, Charsets.UTF_8)
    }

    val renderable = EntityManager.get().create()
    val builder = RenderableManager.Builder(partCount).boundingBox(aabb)
    parts.forEachIndexed { i, part ->
        builder.geometry(
            i, RenderableManager.PrimitiveType.TRIANGLES, vertexBuffer, indexBuffer,
            part.offset, part.count
        )
        (materialNames.getOrNull(part.materialId)?.let(materials::get) ?: materials[DEFAULT_MATERIAL])
            ?.let { builder.material(i, it) }
    }
    builder.build(engine, renderable)

    return Mesh(renderable, vertexBuffer, indexBuffer)
}

/** Destroys the mesh's renderable, its entity and its buffers. */
fun destroyMesh(engine: Engine, mesh: Mesh) {
    engine.destroyEntity(mesh.renderable)
    engine.destroyIndexBuffer(mesh.indexBuffer)
    engine.destroyVertexBuffer(mesh.vertexBuffer)
    EntityManager.get().destroy(mesh.renderable)
}

/** A box stored as its center and half extents. */
private fun readBox(data: ByteBuffer) =
    Box(data.float, data.float, data.float, data.float, data.float, data.float)

/** The next size bytes of data, in a direct buffer ready to read. */
private fun copy(data: ByteBuffer, size: Int): ByteBuffer {
    val slice = data.slice().order(ByteOrder.LITTLE_ENDIAN).limit(size) as ByteBuffer
    data.position(data.position() + size)
    return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()).put(slice).flip() as ByteBuffer
}
