/*
 * Exercises the Realm-backed storage controllers through Koin. setUp skips the class when Realm's
 * native library can't load, then starts Koin with the business and storage modules. Each test
 * takes controllers from Koin, writes through them and reads the data back. tearDown closes the
 * RealmService before stopping Koin, so the Realm file is released between tests.
 */
package lv.sollevel.storagelogic

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.realm.kotlin.ext.query
import java.io.File
import kotlinx.coroutines.runBlocking
import lv.sollevel.businesslogic.di.BusinessModule
import lv.sollevel.storagelogic.config.StorageConfig
import lv.sollevel.storagelogic.controller.BookmarkStorageController
import lv.sollevel.storagelogic.controller.TransactionStorageController
import lv.sollevel.storagelogic.di.LogicStorageModule
import lv.sollevel.storagelogic.model.RealmTransaction
import lv.sollevel.storagelogic.model.Transaction
import lv.sollevel.storagelogic.service.RealmService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.ksp.generated.getModule
import org.koin.ksp.generated.module
import org.robolectric.RobolectricTestRunner
import testsupport.assumeRealmLoads

@RunWith(RobolectricTestRunner::class)
class StorageControllersTest {

    private lateinit var koin: Koin

    @Before
    fun setUp() {
        assumeRealmLoads()
        koin = startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(BusinessModule().module, LogicStorageModule().getModule())
        }.koin
    }

    @After
    fun tearDown() {
        // When assumeRealmLoads skips a test, setUp throws before startKoin, yet @After still
        // runs; getOrNull and the safe calls make teardown do nothing in that case instead of
        // failing.
        GlobalContext.getOrNull()?.get<RealmService>()?.close()
        stopKoin()
    }

    @Test
    fun transactionsOfADocumentAreStoredListedNewestFirstAndDeleted() = runBlocking {
        val transactions = koin.get<TransactionStorageController>()
        // issued sets no id of its own; presented and other copy it with ids tx-2 and tx-3, and
        // other also moves to doc-2.
        val issued = Transaction(documentId = "doc-1", docType = "eu.europa.ec.eudi.pid.1", nameSpace = "eu.europa.ec.eudi.pid.1",
            timestamp = 1_000L, status = "OK", authority = "PMLP", eventType = "DOCUMENT_ISSUED")
        val presented = issued.copy(id = "tx-2", timestamp = 2_000L, authority = null, eventType = "DOCUMENT_PRESENTED")
        val other = issued.copy(id = "tx-3", documentId = "doc-2")
        listOf(issued, presented, other).forEach { transactions.storeTransaction(it) }

        // Newest first is by timestamp: presented (2000) precedes issued (1000), and other is left
        // out because it belongs to doc-2.
        assertEquals(listOf(presented, issued), transactions.getTransactions("doc-1"))
        val filesDir = ApplicationProvider.getApplicationContext<Context>().filesDir
        // The Realm file must exist under the app's files directory with the configured name, so
        // the data is written to disk and not held only in memory.
        assertTrue(File(filesDir, koin.get<StorageConfig>().realmName).isFile)

        transactions.deleteTransactions("doc-1")
        assertEquals(emptyList<Transaction>(), transactions.getTransactions("doc-1"))
        // Deletion is scoped to one document: doc-2's transaction survives it.
        assertEquals(listOf(other), transactions.getTransactions("doc-2"))
    }

    @Test
    fun bookmarksAreAddedCheckedAndRemoved() = runBlocking {
        val bookmarks = koin.get<BookmarkStorageController>()
        bookmarks.addBookmark("doc-1")
        // Adding the same id twice and then removing it once must leave it unbookmarked, so a
        // repeated add leaves no entry that outlives a single removal.
        bookmarks.addBookmark("doc-1")
        assertTrue(bookmarks.isBookmarked("doc-1"))
        assertFalse(bookmarks.isBookmarked("doc-2"))

        bookmarks.removeBookmark("doc-1")
        assertFalse(bookmarks.isBookmarked("doc-1"))
    }

    @Test
    fun theIdOfAStoredTransactionCannotChange() = runBlocking {
        koin.get<TransactionStorageController>().storeTransaction(Transaction(id = "tx-1", documentId = "doc-1", docType = "mdl", nameSpace = "mdl"))
        koin.get<RealmService>().realm.write {
            val stored = query<RealmTransaction>("id == $0", "tx-1").find().single()
            // Changing id on the managed object throws IllegalArgumentException, while status
            // changes in the same write and is read back below.
            assertThrows(IllegalArgumentException::class.java) { stored.id = "tx-2" }
            stored.status = "REVOKED"
        }
        assertEquals("REVOKED", koin.get<TransactionStorageController>().getTransactions("doc-1").single().status)
    }
}
