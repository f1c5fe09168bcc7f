// Stand-in for the absent native core library ("cpa-core_jni") under Robolectric: answers
// DjinniCSIApi.PerformRequest. The native API is not rebuilt, so every request gets 501 (Not
// Implemented) and the app's Kotlin core answers it instead.
package com.talvanix.stubs.nativecore;

import com.talvanix.core.DjinniCSIApi;
import com.talvanix.core.DjinniCSIApiRequest;
import com.talvanix.core.DjinniCSIApiResponse;
import java.util.HashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Ignores the request: every call gets the same 501 answer, whatever was asked.
 */
@Implements(value = DjinniCSIApi.class, isInAndroidSdk = false)
public class ShadowDjinniCSIApi {
    static final int NOT_IMPLEMENTED = 501;

    /** An empty body and a fresh, mutable headers map (callers remove entries from it). */
    @Implementation
    protected static DjinniCSIApiResponse PerformRequest(DjinniCSIApiRequest apiRequest) {
        return new DjinniCSIApiResponse(0, new byte[0], "text/plain", NOT_IMPLEMENTED, new HashMap<>());
    }
}
