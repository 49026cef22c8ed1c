/*
 * Starts Yandex Metrica analytics when the application process is created: it builds a config from
 * a fixed API key, activates the SDK, then turns on automatic activity tracking.
 */
package com.lorveto.furni.application

import android.app.Application
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        val config = YandexMetricaConfig
            .newConfigBuilder("6f1c2a4e-8d3b-4c7a-9e5f-2b8d1a7c3e90")

        YandexMetrica.activate(applicationContext, config.build())
        YandexMetrica.enableActivityAutoTracking(this)
    }
}
