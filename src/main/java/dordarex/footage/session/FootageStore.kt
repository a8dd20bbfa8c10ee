/*
 * Loads, saves and deletes a FootageDocument by project ID; load may return null.
 */
package dordarex.footage.session

import dordarex.footage.model.FootageDocument

/** 素材簿持久化。 */
interface FootageStore {
  fun load(projectID: String): FootageDocument?
  fun save(document: FootageDocument)
  fun delete(projectID: String)
}
