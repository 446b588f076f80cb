/*
 * Forwards creation, back presses and destruction to an AppManager built in onCreate, which must
 * run before the other callbacks touch it.
 */
package com.custom.theme.moon.night

import android.app.Activity
import android.os.Bundle
import com.custom.theme.AppManager

class LauncherActivity : Activity() {
  private lateinit var manager: AppManager
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    manager = AppManager(this)
    manager.create(savedInstanceState)
  }

  override fun onBackPressed() {
    // True means the manager handled the press; otherwise default back handling runs.
    if (manager.backPressed()) return

    super.onBackPressed()
  }

  override fun onDestroy() {
    manager.destroy()
    super.onDestroy()
  }
}
