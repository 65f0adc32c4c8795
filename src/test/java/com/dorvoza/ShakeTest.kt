/*
 * A Robolectric test of shake-to-wipe. It sends accelerometer readings to the app's sensor
 * listeners and checks that a gentle reading keeps the data while a strong one deletes all
 * contacts and messages. The seeded contact "Bob" and his message are the data being watched.
 */
package com.dorvoza

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ShakeTest {
    @get:Rule val rule = appRule()

    private val sensors get() = shadowOf(context.getSystemService(SensorManager::class.java))
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val bob = "id_" + "b".repeat(32)

    private fun move(x: Float, y: Float, z: Float) {
        // Every event has timestamp 1, so each reading is judged only by its x, y and z values.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, z)).setTimestamp(1).build())
        rule.waitForIdle()
    }

    @Test
    fun strongShakeWipesDatabaseAndGentleMovementDoesNot() {
        // The sensor is added before unlocking so that the app can find an accelerometer to listen
        // to.
        sensors.addSensor(accelerometer)
        EncryptedDatabase(context).use {
            it.upsertContactProfile(bob, "Bob", "")
            it.insertMessage(ChatMessage("m1", bob, MessageDirection.SENT, MessageType.TEXT, "hi", 100, MessageStatus.SENT))
        }
        register()
        rule.unlock()
        // This reading has a magnitude of about 11 m/s², close to gravity, and must leave Bob and
        // his single message in place.
        move(3f, 9.8f, 4f)
        rule.onNodeWithText("Bob").assertExists()
        assertEquals(1, EncryptedDatabase(context).use { it.getMessages(bob).size })

        // This reading has a magnitude of about 40 m/s². The test waits up to 10 s for Bob's row
        // to disappear, then checks that the database is empty.
        move(25f, 30f, 9.8f)
        rule.waitUntil(10_000) { rule.onAllText("Bob").isEmpty() }
        EncryptedDatabase(context).use { assertTrue(it.getAllContacts().isEmpty() && it.getLastMessages().isEmpty()) }
    }
}
