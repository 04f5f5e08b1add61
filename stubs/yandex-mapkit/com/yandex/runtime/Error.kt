// Stand-in for Yandex MapKit's runtime Error (com.yandex.runtime): what a failed search reports.
package com.yandex.runtime

interface Error
