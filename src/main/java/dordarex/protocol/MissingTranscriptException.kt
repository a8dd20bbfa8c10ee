package dordarex.protocol

/** Thrown when a source has no word-level index. */
public class MissingTranscriptException(public val sourceID: String) :
    Exception("源 $sourceID 没有逐字索引")
