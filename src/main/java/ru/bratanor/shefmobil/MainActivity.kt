/*
 * Shows the station detail screen full-screen when the launching intent carries a "stationId"
 * extra, and otherwise shows nothing of its own.
 */
package ru.bratanor.shefmobil

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ru.bratanor.shefmobil.domain.ui.fuel_station_detail.FuelStationDetailFragment

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The null check stops a second fragment being added on recreation, when the fragment
        // manager restores the old one; without "stationId" the activity stays empty.
        if (savedInstanceState == null && intent.hasExtra("stationId")) {
            // All intent extras ("address", "stationId", "apiKey", "service") become the
            // fragment's arguments, which FuelStationDetailFragment.Args reads back by the same
            // keys.
            val station = FuelStationDetailFragment().apply { arguments = intent.extras }
            supportFragmentManager.beginTransaction().replace(android.R.id.content, station).commit()
        }
    }
}
