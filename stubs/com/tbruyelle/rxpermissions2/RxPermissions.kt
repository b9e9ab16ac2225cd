// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), because the library is not served by
// the package registries here. Written from the app's calls only: request(vararg) emits whether
// all the permissions are granted, asking the system (through a headless fragment) when not.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import io.reactivex.Observable
import io.reactivex.subjects.AsyncSubject

class RxPermissions private constructor(private val fragmentManager: () -> FragmentManager) {

    constructor(activity: FragmentActivity) : this({ activity.supportFragmentManager })
    constructor(fragment: Fragment) : this({ fragment.childFragmentManager })

    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        val fm = fragmentManager()
        val helper = fm.findFragmentByTag(TAG) as? PermissionsFragment
            ?: PermissionsFragment().also { fm.beginTransaction().add(it, TAG).commitNow() }
        if (permissions.all { helper.isGranted(it) }) {
            Observable.just(true)
        } else {
            helper.ask(arrayOf(*permissions))
        }
    }

    /** Headless fragment that asks the system and receives its answer. */
    class PermissionsFragment : Fragment() {
        private val pending = mutableMapOf<Int, AsyncSubject<Boolean>>()
        private var nextCode = 1

        fun isGranted(permission: String) = ContextCompat.checkSelfPermission(
            requireContext(), permission
        ) == PackageManager.PERMISSION_GRANTED

        fun ask(permissions: Array<String>): Observable<Boolean> {
            val code = nextCode++
            val subject = AsyncSubject.create<Boolean>()
            pending[code] = subject
            return subject.doOnSubscribe { requestPermissions(permissions, code) }
        }

        override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<out String>, grantResults: IntArray
        ) {
            val subject = pending.remove(requestCode) ?: return
            subject.onNext(
                grantResults.isNotEmpty() &&
                    grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            )
            subject.onComplete()
        }
    }

    private companion object {
        const val TAG = "RxPermissionsStandIn"
    }
}
