/*
 * Broadcasts messages, each carrying an enum value, through a serialized PublishSubject; post may
 * run on any thread, and subscribers only see messages posted after subscribing.
 */
package app.rx

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class MessageStream<T : MessageStream.Message<out M>, M : Enum<*>> {
    private val subject: Subject<T> = PublishSubject.create<T>().toSerialized()

    fun post(message: T) {
        subject.onNext(message)
    }

    fun getEvents(): Observable<T> {
        return subject
    }

    abstract class Message<out M : Enum<*>>(val message: M)
}
