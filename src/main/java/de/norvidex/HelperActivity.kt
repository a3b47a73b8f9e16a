package de.norvidex

import android.app.ActivityManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.greysonparrelli.permiso.Permiso

/**
 * Base of the app's screens. Permiso asks through the current activity and gets the answer from
 * onRequestPermissionsResult, so both are handed to it here.
 */
open class HelperActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Permiso.getInstance().setActivity(this)
    }

    override fun onResume() {
        super.onResume()
        Permiso.getInstance().setActivity(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults)
    }

    fun setToolbar(title: String) {
        supportActionBar?.title = title
    }

    /**
     * The title of this task in the recent apps list.
     */
    fun setTaskTitle(title: String?) {
        setTaskDescription(ActivityManager.TaskDescription(title))
    }
}
