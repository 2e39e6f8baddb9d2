// Host of the start command (not a test of the app): runs the launcher activity under Robolectric
// against the stand-in for the app's REST server (a replacement, not the real one) and prints the
// screen reached. With -Dftalk.login=<seeded login> the app starts with that user's session.
package com.quanono.ftalk.stubs

import android.app.Activity
import android.os.Looper
import com.quanono.ftalk.extension.applicationQueueRequest
import com.quanono.ftalk.model.ModelToken
import com.quanono.ftalk.storage.TokenStorage
import com.quanono.ftalk.ui.activity.autenticacao.SplashActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val servidor = StubServer()
        servidor.start()
        try {
            Robolectric.setupContentProvider(PicassoProvider::class.java, "com.quanono.ftalk.com.squareup.picasso")
            System.getProperty("ftalk.login")?.takeIf { it.isNotEmpty() }?.let {
                val sessao = servidor.login(it)
                TokenStorage(RuntimeEnvironment.getApplication()).saveToken(ModelToken(sessao.accessToken, sessao.refreshToken))
            }
            val tela = seguirTelas(Robolectric.buildActivity(SplashActivity::class.java).setup())
            println("Tela alcançada: ${tela.javaClass.simpleName}")
        } finally {
            servidor.shutdown()
        }
    }

    /**
     * Idles the main looper and opens each activity started, until for 20 rounds (2 s of looper
     * time) the queue is empty and none is started; at most 10 s of real time.
     */
    private fun seguirTelas(primeira: ActivityController<out Activity>): Activity {
        var atual = primeira
        var rodadasQuietas = 0
        val limite = Instant.now().plusSeconds(10)
        while (rodadasQuietas < 20 && Instant.now().isBefore(limite)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            if (intent != null) {
                // As on a device: the old one pauses before the new one starts, then stops.
                atual.pause()
                val classe = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
                val proxima = Robolectric.buildActivity(classe, intent).setup()
                atual.stop()
                atual = proxima
                rodadasQuietas = 0
            } else {
                rodadasQuietas = if (applicationQueueRequest?.sizeList == 0) rodadasQuietas + 1 else 0
                Thread.sleep(20)
            }
        }
        return atual.get()
    }
}
