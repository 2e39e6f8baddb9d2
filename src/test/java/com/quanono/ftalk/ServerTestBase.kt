package com.quanono.ftalk

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import com.google.android.material.tabs.TabLayout
import com.quanono.ftalk.extension.applicationQueueRequest
import com.quanono.ftalk.model.ModelToken
import com.quanono.ftalk.network.request.RequestGetUserInfo
import com.quanono.ftalk.network.service.ServiceExecutionerRequest
import com.quanono.ftalk.storage.TokenStorage
import com.quanono.ftalk.storage.UserStorage
import com.quanono.ftalk.stubs.StubServer
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Each test runs the app against a fresh stand-in server on this machine.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTestBase {

    lateinit var server: StubServer
    val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StubServer()
        server.start()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.quanono.ftalk.com.squareup.picasso")
    }

    @After
    fun stopServer() {
        applicationQueueRequest?.cancelRequests()
        server.shutdown()
    }

    /** Stores a session for a seeded login, with the user and scopes the splash would store. */
    fun login(login: String) {
        val session = server.login(login)
        TokenStorage(context).saveToken(ModelToken(session.accessToken, session.refreshToken))
        ServiceExecutionerRequest(context).init(RequestGetUserInfo()) { response, _ ->
            val user = RequestGetUserInfo.responseRequest(response.data)!!
            UserStorage(context).saveUser(user)
            TokenStorage(context).updateScope(user.scope_name)
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met in 10 s")
    }

    /** Waits until the queue has answered everything and the answers are handled. */
    fun waitQueue() = waitUntil {
        val answered = applicationQueueRequest!!.sizeList == 0
        shadowOf(Looper.getMainLooper()).idle()
        answered && applicationQueueRequest!!.sizeList == 0
    }

    /** Waits for the next activity started and returns its intent. */
    fun nextStarted(): Intent {
        var intent: Intent? = null
        waitUntil { shadowOf(context).nextStartedActivity.also { intent = it } != null }
        return intent!!
    }

    /** The titles of Home's tabs. */
    fun tabs(home: Activity) = home.findViewById<TabLayout>(R.id.homeTabs).let { tabs ->
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    /**
     * Once the screen has asked for the camera's permissions: grants them, takes [photo] with the
     * camera app while the system recreates the screen, and returns the new screen with the result.
     */
    fun <T : Activity> ActivityController<T>.cameraPhotoAcrossRecreation(photo: ByteArray): T {
        val asked = shadowOf(get()).lastRequestedPermission
        val granted = IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogCameraGaleryCamera).performClick()
        val capture = shadowOf(get()).nextStartedActivityForResult
        val target = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        shadowOf(context.contentResolver).registerInputStream(target, photo.inputStream())
        recreate()
        shadowOf(get()).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null)
        return get()
    }

    fun <T : Activity> launch(activity: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(activity, intent).setup().get()
}
