// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no registry here serves: asks
// for a runtime permission through a fragment and gives the answer as an Observable.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxPermissions(private val fragment: Fragment) {

    /**
     * Asks as soon as it is called, not on subscription as the library does; an answer given
     * before anyone subscribes is dropped by the PublishSubject.
     */
    fun request(permission: String): Observable<Boolean> {
        if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) == PERMISSION_GRANTED) {
            return Observable.just(true)
        }
        val asker = Asker()
        fragment.childFragmentManager.beginTransaction().add(asker, null).commitNow()
        @Suppress("DEPRECATION")
        asker.requestPermissions(arrayOf(permission), 1)
        return asker.answer
    }

    class Asker : Fragment() {
        val answer: PublishSubject<Boolean> = PublishSubject.create()

        @Deprecated("Fragment.onRequestPermissionsResult")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            answer.onNext(grantResults.firstOrNull() == PERMISSION_GRANTED)
            answer.onComplete()
        }
    }
}
