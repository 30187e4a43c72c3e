/*
 * Starts analytics, then, when a saved apiKey exists, shows FuelStationDetailFragment over the
 * whole content area, with the launching intent's extras plus that key as its arguments.
 */
package ru.bratanor.alissonpark

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import ru.bratanor.alissonpark.domain.ui.fuel_station_detail.FuelStationDetailFragment

// A placeholder for the app's AppMetrica key.
private const val METRICA_API_KEY = "00000000-0000-0000-0000-000000000000"

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        YandexMetrica.activate(this, YandexMetricaConfig.newConfigBuilder(METRICA_API_KEY).build())
        val apiKey = getSharedPreferences("preferences", MODE_PRIVATE).getString("apiKey", null)
        // A non-null savedInstanceState means the fragment manager restores the fragment itself.
        // Without a key, nothing is shown.
        if (apiKey != null && savedInstanceState == null) {
            intent.putExtra("apiKey", apiKey)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, FuelStationDetailFragment::class.java, intent.extras).commit()
        }
    }
}
