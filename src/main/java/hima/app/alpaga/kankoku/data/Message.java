/*
 * Holds one discussion entry read from Firebase, with six final core fields set once. The public
 * type, sound and premium fields can change, and the longer constructors set them after chaining
 * to the six-argument one. Equality and hashing use only the database key, so two objects built
 * from the same snapshot key match. messageFromDatabase turns a snapshot into a Message and
 * returns null when the conversion fails.
 */
package hima.app.alpaga.kankoku.data;

import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;

import java.util.Date;

/**
 * Message for the discussion that get from Firebase
 */
public class Message {

    //attributes
    private final String id;
    private final String user;
    private final String userName;
    private final boolean read;
    private final String message;
    private final Date date;

    /**
     * Public and mutable, unlike the fields above; they stay null or false unless a longer
     * constructor or a caller sets them.
     */
    public String type = null;
    public String sound = null;
    public boolean premium = false;

    //constructors
    public Message(String id, String user, String userName, boolean read, String message, final Date date) {
        this.id = id;
        this.user = user;
        this.userName = userName;
        this.read = read;
        this.message = message;
        this.date = date;
    }

    public Message(String id, String user, String userName, boolean read, String message, final Date date, boolean premium) {
        this(id, user, userName, read, message, date);
        this.premium = premium;
    }

    public Message(String id, String user, String userName, boolean read, String message, final Date date, final String type, final String sound) {
        this(id, user, userName, read, message, date);
        this.type = type;
        this.sound = sound;
    }

    /**
     * Chains through the eight-argument constructor, so type and sound are set before premium.
     */
    public Message(String id, String user, String userName, boolean read, String message, final Date date, final String type, final String sound, final boolean premium) {
        this(id, user, userName, read, message,date, type, sound);
        this.premium = premium;
    }

    //getters
    public String getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isRead() {
        return read;
    }

    public String getMessage() {
        return message;
    }

    public Date getDate() {
        return date;
    }

    //just compare id attribute
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof: a Question never equals a plain Message, even with the
        // same id.
        if (o == null || getClass() != o.getClass()) return false;

        Message message = (Message) o;

        // A null id equals nothing but the object itself, through the identity check above;
        // hashCode returns 0 in that case, which keeps the two consistent.
        return id != null && id.equals(message.id);

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }


    //transform dataSnapshot to Message
    @Nullable
    static Message messageFromDatabase(DataSnapshot dataSnapshot) {
        try {
            Log.d("Database", "messageFromDatabase getValue:" + dataSnapshot);
            String id = dataSnapshot.getKey();
            // The key fills both id and user, and conversationName becomes the user name.
            String user = dataSnapshot.child("conversationName").getValue(String.class);
            String message = dataSnapshot.child("message").getValue(String.class);
            // Stored as "new", so read is its negation, e.g. new=true gives read=false; a missing
            // "new" child leaves null, whose unboxing throws, and the method then returns null.
            Boolean read = dataSnapshot.child("new").getValue(Boolean.class);
            // Defaults to the current time when the snapshot has no "date" child.
            Date date = new Date();


            if (dataSnapshot.hasChild("date")){
                date = new Date(dataSnapshot.child("date").getValue(Long.class));
            }

            // Type and sound are kept only together; a type without a sound falls through to the
            // plain constructor and is dropped.
            if (dataSnapshot.hasChild("type")) {
                String type = dataSnapshot.child("type").getValue(String.class);
                if (dataSnapshot.hasChild("sound")) {
                    String sound = dataSnapshot.child("sound").getValue(String.class);
                    return new Message(id, id, user, !read, message, date, type, sound);
                }
            }
            return new Message(id, id, user, !read, message, date);
        } catch (Exception e) {
            FirebaseCrash.report(new Exception("Get message exception: " + e.getMessage()));
        }
        return null;
    }

}
