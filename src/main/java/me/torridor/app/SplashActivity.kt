/*
 * Hosts the splash screen by inflating activity_splash when created. Its onResume adds nothing
 * beyond the base class behaviour.
 */
package me.torridor.app

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }
    @SuppressLint("CheckResult")
    override fun onResume() {
        super.onResume()

    }
}
