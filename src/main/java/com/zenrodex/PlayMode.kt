/*
 * Defines the four playback modes, each with the string id used for saving, plus a label and note
 * built through L. from() turns a saved id back into a mode.
 */
package com.zenrodex

// 播放模式及其持久化用的字符串 id
enum class PlayMode(val id: String) { SEQUENTIAL("sequential"), LOOP_ALL("loopAll"), LOOP_ONE("loopOne"), STOP("stop");
    val label: String get() = when (this) {
        SEQUENTIAL -> L("顺序播放"); LOOP_ALL -> L("列表循环"); LOOP_ONE -> L("单讲循环"); STOP -> L("播完停止") }
    val note: String get() = when (this) {
        SEQUENTIAL -> L("一讲听完，接着播放下一讲，播完合集后停止")
        LOOP_ALL -> L("播完合集最后一讲，自动回到第一讲循环播放")
        LOOP_ONE -> L("反复循环播放当前这一讲")
        STOP -> L("只播当前这一讲，播完后停止") }
    /**
     * Only LOOP_ALL and LOOP_ONE repeat; SEQUENTIAL and STOP end playback.
     */
    val loops: Boolean get() = this == LOOP_ALL || this == LOOP_ONE
    /**
     * For example, from("x", true) gives SEQUENTIAL, and from(null, false) gives STOP.
     */
    companion object {
        // 找不到对应 id 时按旧 autoNext 布尔回退：true 为顺序播放，false 为播完停止
        fun from(raw: String?, legacyAutoNext: Boolean): PlayMode =
            entries.firstOrNull { it.id == raw }
                ?: if (legacyAutoNext) SEQUENTIAL else STOP
    }
}
