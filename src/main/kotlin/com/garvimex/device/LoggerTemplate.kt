/*
 * Holds a reusable set of logger settings that can be taken from a DeviceConfig, saved as a small
 * JSON file in the templates directory, listed, read back and applied to another config.
 * fromConfig and applyTo move values between template and config, with the enum settings kept as
 * their names. toJson and load turn a template into text and back with a hand-written writer and a
 * regex reader, which finds each key anywhere in the text.
 */
package com.garvimex.device

import com.garvimex.StoragePaths
import java.io.File

data class LoggerTemplate(
    val name: String = "",
    val period: Int = 60,
    val recordType: String = "REWRITE_CYCLIC",
    val startType: String = "BUTTON",
    val isBlinking: Boolean = true,
    val hazardLvlLo: Int = 0,
    val hazardLvlHi: Int = 0,
    val hazardTimeLo: Int = 0,
    val hazardTimeHi: Int = 0
) {
    /**
     * A blank name leaves the config's name unchanged. A type string that is not an enum constant
     * makes valueOf throw, so runCatching keeps the config's current value.
     */
    fun applyTo(cfg: DeviceConfig) {
        if (name.isNotBlank()) cfg.name = name
        cfg.period = period
        cfg.recordType = runCatching { DeviceConfig.RecordType.valueOf(recordType) }
            .getOrDefault(cfg.recordType)
        cfg.startType = runCatching { DeviceConfig.StartType.valueOf(startType) }
            .getOrDefault(cfg.startType)
        cfg.isBlinking = isBlinking
        // Hazard levels and times are copied only when the config reports hazard support;
        // otherwise the template's values are ignored.
        if (cfg.hasHazard) {
            cfg.hazardLvlLo  = hazardLvlLo
            cfg.hazardLvlHi  = hazardLvlHi
            cfg.hazardTimeLo = hazardTimeLo
            cfg.hazardTimeHi = hazardTimeHi
        }
    }

    /**
     * Keys are written in a fixed order, one per line, and only the string values are quoted
     * through jsonStr.
     */
    fun toJson(): String = buildString {
        appendLine("{")
        appendLine("  \"name\": ${jsonStr(name)},")
        appendLine("  \"period\": $period,")
        appendLine("  \"recordType\": ${jsonStr(recordType)},")
        appendLine("  \"startType\": ${jsonStr(startType)},")
        appendLine("  \"isBlinking\": $isBlinking,")
        appendLine("  \"hazardLvlLo\": $hazardLvlLo,")
        appendLine("  \"hazardLvlHi\": $hazardLvlHi,")
        appendLine("  \"hazardTimeLo\": $hazardTimeLo,")
        appendLine("  \"hazardTimeHi\": $hazardTimeHi")
        append("}")
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again: a"b becomes "a\"b".
     */
    private fun jsonStr(value: String) =
        "\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\""

    companion object {
        private fun templateDir(): File = StoragePaths.templatesDir()

        /**
         * Overwrites any file of the same name in the templates directory and returns it.
         */
        fun save(template: LoggerTemplate, fileName: String = "default"): File {
            val f = File(templateDir(), "$fileName.json")
            f.writeText(template.toJson())
            return f
        }

        /**
         * listFiles returns null when the directory cannot be listed, which gives an empty list;
         * entries are sorted by file name without the .json extension.
         */
        fun listTemplates(): List<Pair<String, File>> =
            templateDir().listFiles { f -> f.extension == "json" }
                ?.map { it.nameWithoutExtension to it }
                ?.sortedBy { it.first }
                ?: emptyList()

        /**
         * Any read or parse exception yields null. Missing or non-numeric values fall back to the
         * constructor defaults, except isBlinking, which is true only when its raw value is
         * exactly true.
         */
        fun load(file: File): LoggerTemplate? = runCatching {
            val text = file.readText()
            LoggerTemplate(
                name           = jsonVal(text, "name")?.let { jsonUnquote(it) } ?: "",
                period         = jsonVal(text, "period")?.toIntOrNull() ?: 60,
                recordType     = jsonVal(text, "recordType")?.trim('"') ?: "REWRITE_CYCLIC",
                startType      = jsonVal(text, "startType")?.trim('"') ?: "BUTTON",
                isBlinking     = jsonVal(text, "isBlinking") == "true",
                hazardLvlLo    = jsonVal(text, "hazardLvlLo")?.toIntOrNull() ?: 0,
                hazardLvlHi    = jsonVal(text, "hazardLvlHi")?.toIntOrNull() ?: 0,
                hazardTimeLo   = jsonVal(text, "hazardTimeLo")?.toIntOrNull() ?: 0,
                hazardTimeHi   = jsonVal(text, "hazardTimeHi")?.toIntOrNull() ?: 0
            )
        }.getOrNull()

        /**
         * Stores the enum names so that applyTo can resolve them again with valueOf.
         */
        fun fromConfig(cfg: DeviceConfig): LoggerTemplate = LoggerTemplate(
            name       = cfg.name,
            period     = cfg.period,
            recordType = cfg.recordType.name,
            startType  = cfg.startType.name,
            isBlinking = cfg.isBlinking,
            hazardLvlLo  = cfg.hazardLvlLo,
            hazardLvlHi  = cfg.hazardLvlHi,
            hazardTimeLo = cfg.hazardTimeLo,
            hazardTimeHi = cfg.hazardTimeHi
        )

        // Raw value after "key": a whole quoted string with its escapes, or up to the next
        // comma, newline or closing brace, trimmed.
        private fun jsonVal(text: String, key: String): String? =
            Regex("\"$key\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,\\n}]+)").find(text)?.groupValues?.get(1)?.trim()

        // Strips the surrounding quotes and undoes the escapes written by jsonStr.
        private fun jsonUnquote(value: String): String =
            Regex("\\\\(.)").replace(value.removeSurrounding("\"")) { it.groupValues[1] }
    }
}
