package ru.bratanor.alissonpark

import android.content.Intent
import android.graphics.*
import android.graphics.Color.WHITE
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
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast
import ru.bratanor.alissonpark.R.id.*
import ru.bratanor.alissonpark.domain.ui.fuel_station_detail.*
import stubs.StationApiStub
import java.io.File
import java.net.URL

private val server by lazy { StationApiStub.start(File("stubs/stations.json"), URL(getApplication().getString(R.string.api_base_url)).port) }

fun open(apiKey: String = "demo-key"): FuelStationDetailFragment {
    server
    getApplication().getSharedPreferences("preferences", 0).edit().putString("apiKey", apiKey).commit()
    val intent = Intent(getApplication(), MainActivity::class.java).putExtra("stationId", "7").putExtra("address", "Lenina 1").putExtra("service", "app")
    val detail = buildActivity(MainActivity::class.java, intent).setup().get().supportFragmentManager.fragments[0] as FuelStationDetailFragment
    waitUntil { detail.viewModel.stationFuelPrices.value != null }
    return detail
}

fun waitUntil(condition: () -> Boolean) {
    repeat(500) {
        val done = condition()
        idleMainLooper()
        if (done) return
        Thread.sleep(20)
    }
    fail("timed out")
}

// The start (see README).
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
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
    private fun choose(id: Int, position: Int) = waitUntil { row(id, position).performClick() }

    @Test
    fun opensStationWithItsColumnsKeptWhenReloadFails() {
        assertEquals("Lenina 1", find<TextView>(address).text)
        detail.viewModel.getStationStructure(FuelStationDetailFragmentArgs(detail.requireArguments().apply { putString("stationId", "8") }))
        waitUntil { detail.viewModel.stationStructure.value!!.code == 404 }
        assertEquals("2", (row(column_recycler, 1) as TextView).text)
    }

    @Test
    fun chosenColumnAndFuelLeadToNextStage() {
        choose(column_recycler, 1)
        choose(fuel_recycler, 0)
        choose(column_recycler, 0)
        assertNotEquals(WHITE, (row(column_recycler, 1) as TextView).currentTextColor)
        assertFalse(find<View>(next_button).isShown)
        choose(fuel_recycler, 1)
        assertEquals(WHITE, row(fuel_recycler, 1).findViewById<TextView>(fuel_title)!!.currentTextColor)
        assertEquals(2, detail.binding.firstStageProgress.progress)
        waitUntil { "station=7 column=71 fuel=ai95 service=app" in StationApiStub.pings }
        find<View>(next_button).performClick()
        waitUntil { stages.getOrNull(1)?.isResumed == true }
        assertEquals("Column 1, AI-95, 56.90", (stages[1].view as TextView).text)
    }

    @Test
    fun priceRefreshUpdatesPricesAndClearsChoice() {
        assertEquals(listOf("56.90", null), detail.columns[1].fuels.map { it.price })
        choose(column_recycler, 0)
        detail.viewModel.getStationFuelPrices(detail.args)
        waitUntil { !find<View>(fuel_recycler).isShown }
        assertNull(detail.selectedColumn)
    }

    @Test
    fun expiredLoginRestartsWithoutKey() {
        val activity = open("expired-key").requireActivity()
        assertEquals(activity.getString(R.string.kill_auth_toast), ShadowToast.getTextOfLatestToast())
        assertNull(activity.getSharedPreferences("preferences", 0).getString("apiKey", null))
        assertTrue(activity.isFinishing)
        val restart = buildActivity(MainActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertTrue(restart.supportFragmentManager.fragments.isEmpty())
    }
}
