/*
 * Shows the splash layout, waits three seconds and requests the camera permission. It then routes
 * to the main activity if LoginFragment saved a user id, or to the login screen otherwise. The
 * pending chain is held in waiting and disposed in onDestroyView, so it cannot navigate from a
 * destroyed view.
 */
package me.torridor.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class SplashFragment : Fragment() {

    private var waiting: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }


    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The delay emits on a background scheduler. The observeOn that follows moves the work
        // back to the main thread before RxPermissions is created and requests the permission.
        waiting = Observable.just(1)
            .delay(3,TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
            .flatMap {
                return@flatMap RxPermissions(this)
                    .request(Manifest.permission.CAMERA)
                    .subscribeOn(AndroidSchedulers.mainThread())
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // If the camera permission is denied, no navigation happens and the splash screen
                // stays up.
                if(!it) return@subscribe
                // -1 means no saved login. For example, after successUser has stored 42, the check
                // picks the main-activity action.
                val user_id = context?.getSharedPreferences("app", Context.MODE_PRIVATE)!!
                    .getInt("user_id", -1)
                val  option= if(user_id != -1)R.id.action_splashFragment_to_mainActivity
                else R.id.action_splashFragment_to_loginFragment

                Navigation.findNavController(view)
                    .navigate(option)
            }
    }

    override fun onDestroyView() {
        // Disposing cancels a pending delay or permission request, so subscribe never calls
        // navigate after the view is gone.
        waiting?.dispose()
        super.onDestroyView()
    }
}
