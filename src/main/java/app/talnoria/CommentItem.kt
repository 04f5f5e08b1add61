/*
 * Holds one comment's author name, text, date and photo for display.
 */
package app.talnoria

class CommentItem(var userName: String,
                  var commentDescription: String,
                  var commentDate: String,
                  var userPhoto: String)
{
    var viewType = 1
}
