package dordarex.brain

import dordarex.protocol.Brief
import kotlinx.serialization.Serializable

/** 编导提议的一条切片选题：一份简报，附一句说明。 */
@Serializable
data class Topic(val brief: Brief, val note: String)
