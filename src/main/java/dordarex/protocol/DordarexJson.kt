/*
 * One shared Json instance, so every caller using it encodes and decodes with the same lenient
 * settings.
 */
package dordarex.protocol

import kotlinx.serialization.json.Json

/** 共用 Json 配置：忽略未知键，省略 null，写出默认值，非法输入值回落默认。 */
val dordarexJson: Json = Json {
  ignoreUnknownKeys = true
  explicitNulls = false
  encodeDefaults = true
  coerceInputValues = true
}
