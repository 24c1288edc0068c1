package lv.sollevel.storagelogic.controller

import io.realm.kotlin.UpdatePolicy
import io.realm.kotlin.ext.query
import lv.sollevel.storagelogic.model.RealmBookmark
import lv.sollevel.storagelogic.service.RealmService

/**
 * Bookmarked documents, by identifier, kept in the Realm of RealmService.
 */
class BookmarkStorageController(private val realmService: RealmService) {

    /** Bookmarks [identifier]; bookmarking it again changes nothing. */
    suspend fun addBookmark(identifier: String) {
        realmService.realm.write { copyToRealm(RealmBookmark().apply { this.identifier = identifier }, UpdatePolicy.ALL) }
    }

    /** Removes the bookmark of [identifier], if there is one. */
    suspend fun removeBookmark(identifier: String) {
        realmService.realm.write { delete(query<RealmBookmark>("identifier == $0", identifier).find()) }
    }

    fun isBookmarked(identifier: String): Boolean =
        realmService.realm.query<RealmBookmark>("identifier == $0", identifier).count().find() > 0
}
