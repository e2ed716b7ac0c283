/*
 * A PublishSubject carries the posted events, so a subscriber gets only events posted after it
 * subscribes. ofType also passes subclasses, for example LoginSuccessEvent to a LoginEvent stream.
 */
package com.video.bus;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/** The app's one event bus: each posted event reaches the streams of its type. */
public class RxBus {

    private static final RxBus INSTANCE = new RxBus();

    /**
     * Serialized, so posts from several threads reach subscribers one at a time.
     */
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    public static RxBus getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Observable<T> toObservable(Class<T> eventType) {
        return bus.ofType(eventType);
    }
}
