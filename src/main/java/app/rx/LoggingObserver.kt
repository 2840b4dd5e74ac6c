/*
 * An open Observer whose callbacks all do nothing, except onError, which prints the stack trace
 * only when Toolkit.debug is set.
 */
package app.rx

import app.toolkit.Toolkit
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

open class LoggingObserver<T : Any> : Observer<T> {
    override fun onSubscribe(d: Disposable) {}

    override fun onError(e: Throwable) {
        if (Toolkit.debug) e.printStackTrace()
    }

    override fun onComplete() {}

    override fun onNext(t: T) {}
}
