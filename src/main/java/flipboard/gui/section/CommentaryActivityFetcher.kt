/*
 * Deferred call that, when invoked, requests commentary activity for this single social id, with
 * schedulers applied through withSchedulers.
 */
package flipboard.gui.section

import flipboard.model.CommentaryResult
import flipboard.service.FlipboardManager
import toolbox.rx.withSchedulers

internal class CommentaryActivityFetcher(private val socialId: String) : () -> io.reactivex.Observable<CommentaryResult> {
    override fun invoke(): io.reactivex.Observable<CommentaryResult> {
        return FlipboardManager.instance.api.service.getActivity(listOf(socialId)).withSchedulers()
    }
}
