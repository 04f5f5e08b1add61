/*
 * Holds one rated comment's author, rating, text, date and photo.
 */
package app.talnoria

class RatedComment(
        var userName: String,
        var commentRate: String,
        var commentDescription: String,
        var commentDate: String,
        var userPhoto: String
)
