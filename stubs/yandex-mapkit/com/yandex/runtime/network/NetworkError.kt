// Stand-in for Yandex MapKit's NetworkError (com.yandex.runtime.network): the search service could
// not be reached.
package com.yandex.runtime.network

import com.yandex.runtime.Error

interface NetworkError : Error
