package com.beldenia.start;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * loopj's ResponderHandler holds its response handler only weakly. On a device the main looper takes
 * the answer at once; under Robolectric it waits for the next idle, and a GC in between drops the HTTP
 * callback. This keeps the response handler while its ResponderHandler lives (robolectric.properties).
 */
@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
public class KeepResponder {
    @RealObject
    private Object real;
    private AsyncHttpResponseHandler responder;

    @Implementation
    protected void __constructor__(AsyncHttpResponseHandler responder) {
        this.responder = responder;
        Shadow.invokeConstructor(real.getClass(), real, ClassParameter.from(AsyncHttpResponseHandler.class, responder));
    }
}
