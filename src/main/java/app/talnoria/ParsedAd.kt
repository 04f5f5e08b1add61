/*
 * Holds one ad row for a list: its author, link, text, photos, location, contact flags, button
 * text, title and price, all kept as strings, plus an int type.
 */
package app.talnoria

class ParsedAd {
    var userId = ""
    var username = ""
    var link = ""
    var text = ""
    var insDate = ""
    var photo = ""
    var userPhoto = ""
    var imageCount = ""
    var parsedId = ""
    var city = ""
    var metro = ""
    var district = ""
    var hasPhone = ""
    var hasVK = ""
    var buttonText = ""
    var adText = ""
    var title = ""
    var price = ""
    var currencySymbol = ""
    var type: Int = 0

    /**
     * Copies every argument into the field of the same name, with no value checked or trimmed.
     */
    constructor(
            userId: String,
            username: String,
            link: String,
            text: String,
            insDate: String,
            photo: String,
            userPhoto: String,
            imageCount: String,
            parsedId: String,
            city: String,
            metro: String,
            district: String,
            hasPhone: String,
            hasVK: String,
            buttonText: String,
            adText: String,
            title: String,
            price: String,
            currencySymbol: String,
            type: Int)
    {
        this.userId = userId
        this.username = username
        this.link = link
        this.text = text
        this.insDate = insDate
        this.photo = photo
        this.userPhoto = userPhoto
        this.imageCount = imageCount
        this.parsedId = parsedId
        this.city = city
        this.metro = metro
        this.district = district
        this.hasPhone = hasPhone
        this.hasVK = hasVK
        this.buttonText = buttonText
        this.adText = adText
        this.title = title
        this.price = price
        this.currencySymbol = currencySymbol
        this.type = type
    }

    /**
     * Sets only type and leaves every string field empty.
     */
    constructor(type: Int)
    {
        this.type = type
    }
}
