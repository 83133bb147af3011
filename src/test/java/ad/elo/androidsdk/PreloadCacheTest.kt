/*
 * The preload cache's rules, on an EloState with its own clock: an ad is served once, expires
 * after five minutes, misses when consent changed, and is released when a newer preload
 * supersedes it.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.internal.EloState
import android.preference.PreferenceManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreloadCacheTest {
    private val app = RuntimeEnvironment.getApplication()
    private var clock = 1_000L
    private val state = EloState(now = { clock })
    // The ad server answers no ad, so each auction goes to the fake adapter's next ad.
    private val server = TestAdServer().apply { adStatus = 204 }
    private val adapter = FakeAdapter("fake") { 1.0 }
    private val a = listOf(ChatMessage(ChatMessage.Role.USER, "a"))
    private val b = listOf(ChatMessage(ChatMessage.Role.USER, "b"))

    init {
        state.configure(app, EloConfiguration(EloNetworkConfiguration("pub", "unit"), baseUrl = server.baseUrl, adapters = listOf(adapter)))
    }

    @After
    fun tearDown() {
        state.shutdown()
        server.shutdown()
    }

    private fun preload(messages: List<ChatMessage>) = runBlocking { state.preloadAd(messages, emptyList(), null)!!.await() }

    private fun load(messages: List<ChatMessage>) =
        (runBlocking { state.loadAd(messages, emptyList(), null) } as AdResult.Loaded).ad.id

    @Test
    fun servedOnceThenExpiredAfterFiveMinutes() {
        preload(a)
        assertEquals(listOf("fake-1", "fake-2"), listOf(load(a), load(a)))
        preload(a)
        clock += 5 * 60 * 1000L
        assertEquals("fake-4", load(a))
        assertEquals(1, adapter.released.get())
    }

    @Test
    fun consentChangeMissesAndANewerPreloadReleasesTheOld() {
        preload(a)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_TCString", "changed").commit()
        assertEquals("fake-2", load(a))
        assertEquals(0, adapter.released.get())
        preload(b)
        assertEquals(1, adapter.released.get())
        assertEquals("fake-3", load(b))
    }
}
