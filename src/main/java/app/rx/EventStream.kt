/*
 * Wraps a serialized PublishSubject, so any thread may call emit, and subscribers only receive
 * items emitted after they subscribe.
 */
package app.rx

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class EventStream<T : Any> {
    private val subject: Subject<T> = PublishSubject.create<T>().toSerialized()

    fun emit(item: T) {
        subject.onNext(item)
    }

    fun getObservable(): Observable<T> {
        return subject
    }
}
