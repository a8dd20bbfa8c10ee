package dordarex.footage.session

/** 读不到画面时抛出。 */
class NoPictureException : Exception("读不到画面")
