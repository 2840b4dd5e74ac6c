@file:JvmName("RxSchedulers")

package toolbox.rx

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Does the work on the I/O threads and delivers the results on the main thread. */
fun <T> Observable<T>.withSchedulers(): Observable<T> =
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
