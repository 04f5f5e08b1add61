/*
 * Holds one city chat message as public final strings, set once by the constructor in the order
 * id, recipient id, sender id, text, insdate, name and photo. insdate stays a string and is not
 * parsed here.
 */
package ru.fenretia.talnoria;

/**
 * One message of the city chat, with its sender's name and photo.
 */
public class CityMessage {
    public final String id;
    public final String userToId;
    public final String userFromId;
    public final String text;
    public final String insdate;
    public final String userName;
    public final String userPhoto;

    public CityMessage(String id, String userToId, String userFromId, String text, String insdate, String userName, String userPhoto) {
        this.id = id;
        this.userToId = userToId;
        this.userFromId = userFromId;
        this.text = text;
        this.insdate = insdate;
        this.userName = userName;
        this.userPhoto = userPhoto;
    }
}
