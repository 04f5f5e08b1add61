/*
 * Holds one message's id, sender id, text and date.
 */
package app.talnoria

class Message(
    var messageId: String,
    var userFromId: String,
    var messageText: String,
    var messageInsdate: String
)
