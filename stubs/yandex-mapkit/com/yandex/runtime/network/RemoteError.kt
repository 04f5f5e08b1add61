// Stand-in for Yandex MapKit's RemoteError (com.yandex.runtime.network): the search service could
// not answer the request.
package com.yandex.runtime.network

import com.yandex.runtime.Error

interface RemoteError : Error
