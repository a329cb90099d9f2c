/*
 * Parses UTF-8 bytes into a JSON object, decodes LessonMeta from that whole object, and keeps its
 * "content" element unparsed; construction fails if either step fails. imagePaths later scans that
 * kept content for image blocks.
 */
package com.zenrodex

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class Lesson(data: ByteArray) {
    private val obj: JsonObject
    val meta: LessonMeta
    /** 课程文档 JSON（不解析成 Block 模型） */
    val content: JsonElement

    init {
        val text = String(data, Charsets.UTF_8)
        val element = json.parseToJsonElement(text)
        // A top-level value that is not an object makes this cast throw.
        obj = element as JsonObject
        meta = json.decodeFromJsonElement(LessonMeta.serializer(), obj)
        content = obj["content"] ?: throw AppError(L("课程内容格式错误"))
    }

    /** 图片节点 attrs.src 的列表 */
    val imagePaths: List<String> get() {
        val paths = mutableListOf<String>()
        // Recomputed on every access, and only top-level blocks are scanned; a missing or
        // non-object structure gives an empty list.
        val root = content as? JsonObject ?: return paths
        val blocks = root["content"] as? JsonArray ?: return paths
        for (blockEl in blocks) {
            val block = blockEl as? JsonObject ?: continue
            // jsonPrimitive throws if "type" or "src" holds an object or array.
            if (block["type"]?.jsonPrimitive?.content != "image") continue
            val attrs = block["attrs"] as? JsonObject ?: continue
            val src = attrs["src"]?.jsonPrimitive?.content ?: continue
            paths.add(src)
        }
        return paths
    }
}
