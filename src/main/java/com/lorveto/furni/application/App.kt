package com.lorveto.furni.application

import android.app.Application
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        val config = YandexMetricaConfig
            .newConfigBuilder("YOUR_APPMETRICA_API_KEY")

        YandexMetrica.activate(applicationContext, config.build())
        // Auto-tracking is registered on this Application after activate has set the library up
        // with the built config.
        YandexMetrica.enableActivityAutoTracking(this)
    }
}
