/*
 * Holds a user's id, name and photo with one message's text and date.
 */
package app.talnoria

class UserMessage(
    var userId: String,
    var userName: String,
    var userPhoto: String,
    var messageText: String,
    var messageInsdate: String
)
