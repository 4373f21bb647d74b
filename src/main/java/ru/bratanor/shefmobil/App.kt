/*
 * Starts the YandexMetrica analytics SDK once per process, with the API key taken from the string
 * resources.
 */
package ru.bratanor.shefmobil

import android.app.Application
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        YandexMetrica.activate(this, YandexMetricaConfig.newConfigBuilder(getString(R.string.metrica_api_key)).build())
    }
}
