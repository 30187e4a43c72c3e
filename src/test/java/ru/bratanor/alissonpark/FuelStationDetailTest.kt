/*
 * Robolectric tests of the station screen against a loopback stub server fed from
 * stubs/stations.json. open() stores an API key, launches MainActivity with station extras and
 * waits for the prices answer. The tests then click list rows and check colors, progress, the
 * second-stage text and the stub's recorded pings, as well as reload and expired-key behavior.
 */
package ru.bratanor.alissonpark

import android.content.Intent
import android.graphics.*
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import ru.bratanor.alissonpark.R.id.*
import ru.bratanor.alissonpark.domain.ui.fuel_station_detail.*
import stubs.StationApiStub
import java.io.File
import java.net.URL

/**
 * Lazy, so the server starts once, on the first open(). Its port comes from api_base_url, so the
 * app's requests reach it.
 */
private val server by lazy { StationApiStub.start(File("stubs/stations.json"), URL(getApplication().getString(R.string.api_base_url)).port) }

fun open(apiKey: String = "demo-key"): FuelStationDetailFragment {
    server
    val app = getApplication()
    // commit writes synchronously, so the key is stored before MainActivity reads it in onCreate.
    app.getSharedPreferences("preferences", 0).edit().putString("apiKey", apiKey).commit()
    val intent = Intent(app, MainActivity::class.java).putExtra("stationId", "7").putExtra("address", "Lenina").putExtra("service", "app")
    val detail = buildActivity(MainActivity::class.java, intent).setup().get().supportFragmentManager.fragments[0] as FuelStationDetailFragment
    // Waits for the prices answer because the ViewModel posts the structure answer before it.
    waitUntil { detail.viewModel.stationFuelPrices.value != null }
    return detail
}

/**
 * Polls up to 500 times with 20 ms sleeps, about 10 seconds, then fails. The main looper is idled
 * after each check, including the one that succeeds, so posted LiveData values and pending UI work
 * have run on return.
 */
fun waitUntil(condition: () -> Boolean) {
    repeat(500) {
        val done = condition()
        ShadowLooper.idleMainLooper()
        if (done) return
        Thread.sleep(20)
    }
    fail()
}

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        // Saves a picture of the opened screen to target/screen.png; the test fails only if
        // opening fails.
        val decor = open().requireActivity().window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

@RunWith(RobolectricTestRunner::class)
class FuelStationDetailTest {
    private val detail by lazy { open() }
    private val stages get() = detail.childFragmentManager.fragments

    private fun <T : View> find(id: Int) = stages[0].requireView().findViewById<T>(id)!!
    private fun row(id: Int, position: Int) = find<RecyclerView>(id).findViewHolderForAdapterPosition(position)!!.itemView
    /**
     * Clicks until performClick reports that a click listener ran.
     */
    private fun choose(id: Int, position: Int) = waitUntil { row(id, position).performClick() }

    @Test
    fun opensStationWithItsColumnsKeptWhenReloadFails() {
        assertEquals("Lenina", find<TextView>(address).text)
        // Changes stationId in the fragment's own argument bundle to 8, for which the test expects
        // a 404 answer.
        detail.viewModel.loadStation(FuelStationDetailFragmentArgs(detail.requireArguments().apply { putString("stationId", "8") }))
        waitUntil { detail.viewModel.stationStructure.value!!.code == 404 }
        assertEquals("2", (row(column_recycler, 1) as TextView).text)
    }

    @Test
    fun chosenColumnAndFuelLeadToNextStage() {
        choose(column_recycler, 1)
        choose(fuel_recycler, 0)
        choose(column_recycler, 0)
        // After choosing column 1, a fuel, then column 0, the test expects row 1 to lose the white
        // title and the next button to be hidden.
        assertNotEquals(Color.WHITE, (row(column_recycler, 1) as TextView).currentTextColor)
        assertFalse(find<View>(next_button).isShown)
        choose(fuel_recycler, 1)
        assertEquals(Color.WHITE, row(fuel_recycler, 1).findViewById<TextView>(fuel_title)!!.currentTextColor)
        assertEquals(2, detail.binding.firstStageProgress.progress)
        waitUntil { "/stations/7/columns/71/ping?fuel=ai95&key=demo-key&service=app" in StationApiStub.pings }
        find<View>(next_button).performClick()
        waitUntil { stages.getOrNull(1)?.isResumed == true }
        assertEquals("Column 1, AI-95", (stages[1].view as TextView).text)
    }

    @Test
    fun priceRefreshUpdatesPricesAndClearsChoice() {
        choose(column_recycler, 0)
        val answer = detail.viewModel.stationFuelPrices.value
        detail.viewModel.loadStation(detail.args)
        // !== compares identity, so any newly posted answer ends the wait, even one equal in
        // content.
        waitUntil { detail.viewModel.stationFuelPrices.value !== answer }
        assertEquals(listOf("51.70", "56.90", null), detail.columns.flatMap { it.fuels }.map { it.price })
        assertNull(detail.selectedColumn)
        assertFalse(find<View>(fuel_recycler).isShown)
    }

    @Test
    fun expiredLoginRestartsWithoutKey() {
        val activity = open("expired-key").requireActivity()
        assertEquals(activity.getString(R.string.kill_auth_toast), ShadowToast.getTextOfLatestToast())
        assertNull(activity.getSharedPreferences("preferences", 0).getString("apiKey", null))
        assertTrue(activity.isFinishing)
        // With the key removed, MainActivity adds no fragment on the restarted intent.
        assertTrue(buildActivity(MainActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get().supportFragmentManager.fragments.isEmpty())
    }
}
