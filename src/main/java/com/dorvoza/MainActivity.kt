/*
 * Hosts the navigation graph and listens to the accelerometer only while in the foreground,
 * registering in onResume and unregistering in onPause. A shake can therefore wipe data only while
 * the app is visible.
 */
package com.dorvoza

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import kotlin.math.sqrt

class MainActivity : FragmentActivity(), SensorEventListener {

    private lateinit var repo: ChatRepository
    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lockManager = AppLockManager(this)
        // Assigned here, before onResume registers the sensor listener, so onSensorChanged always
        // finds it initialized.
        repo = ChatRepository(this)
        setContent { DorvoZaNavHost(lockManager, repo) }
    }

    override fun onResume() {
        super.onResume()
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onPause() {
        super.onPause()
        sensorManager.unregisterListener(this)
    }

    /** Emergency destroy: a shake stronger than SHAKE_G times gravity wipes the open database. */
    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        // At rest the magnitude is about 9.81 m/s², a ratio of 1.0. A wipe needs more than 2.7 g,
        // about 26.5 m/s², and runs again for every reading above that.
        if (sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH > SHAKE_G) repo.destroyAllData()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private companion object {
        const val SHAKE_G = 2.7f
    }
}
