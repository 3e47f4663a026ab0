// Stand-in for paging-rxjava2's toObservable, which no registry here serves: hands on to
// paging-runtime's LivePagedListBuilder and gives each new PagedList on the main thread.
package androidx.paging

import androidx.lifecycle.Observer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

fun <Key, Value> DataSource.Factory<Key, Value>.toObservable(pageSize: Int): Observable<PagedList<Value>> {
    val lists = LivePagedListBuilder(this, pageSize).build()
    return Observable.create<PagedList<Value>> { emitter ->
        val observer = Observer<PagedList<Value>> { emitter.onNext(it) }
        lists.observeForever(observer)
        emitter.setCancellable { lists.removeObserver(observer) }
    }.subscribeOn(AndroidSchedulers.mainThread())
}
