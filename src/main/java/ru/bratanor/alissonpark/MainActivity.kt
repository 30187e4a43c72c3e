package ru.bratanor.alissonpark

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import ru.bratanor.alissonpark.domain.ui.fuel_station_detail.FuelStationDetailFragment

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        YandexMetrica.activate(this, YandexMetricaConfig.newConfigBuilder(getString(R.string.metrica_api_key)).build())
        // Signing in is not part of this code: with no stored key no station is shown.
        val apiKey = getSharedPreferences("preferences", MODE_PRIVATE).getString("apiKey", null)
        if (apiKey != null && savedInstanceState == null) {
            intent.putExtra("apiKey", apiKey)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, FuelStationDetailFragment::class.java, intent.extras).commit()
        }
    }
}
