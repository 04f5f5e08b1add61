/*
 * Carries exactly one of a local content URI or a remote URL. The private primary constructor
 * means only the two one-argument constructors can set them.
 */
package app.talnoria

import android.net.Uri

/**
 * One photo to load for a post: either a picked image's content URI or the URL of a photo already
 * on the server. The other field stays null.
 */
class ImageSource private constructor(val uri: Uri?, val url: String?)
{
    constructor(uri: Uri) : this(uri, null)

    constructor(url: String) : this(null, url)
}
